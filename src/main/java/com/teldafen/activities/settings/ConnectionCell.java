/*
 * Builds and refreshes the settings row that reports connection status. getView inflates the row
 * and stores a ConnectionView holder as its tag. The holder looks up its child views once, wires
 * the retry button to ConnectionManager.connect and the modify button to the setup wizard. Nothing
 * is shown until update() is called; it reads reachability, login state and stored credentials
 * each time. The platform row is visible only in debug mode.
 */
package com.teldafen.activities.settings;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.StatusHelper;
import com.teldafen.ui.activities.setupwizard.SetupWizardActivity;
import com.teldafen.utils.ApplicationHelper;
import com.trekea.androidapp.R;

public class ConnectionCell {

    public static View getView(LayoutInflater inflater) {
        // Inflating with a null root means the layout's own root layout parameters are not
        // resolved against a parent here.
        View convertView = inflater.inflate(R.layout.setup_connection_cell, null);

        ConnectionView view = new ConnectionView(convertView);
        // Callers fetch this holder with getTag() to call update() later.
        convertView.setTag(view);

        return convertView;
    }

    public static class ConnectionView {

        private ImageView         network;
        private ImageView         config;
        private TextView          user;
        private TextView          pwd;
        private TextView          email;
        private TextView          platform;
        private Button            retry;
        private Button            modify;

        public ConnectionView(View cell) {
            network = (ImageView) cell.findViewById(R.id.networkValue);
            config = (ImageView) cell.findViewById(R.id.configValue);
            user = (TextView) cell.findViewById(R.id.userValue);
            pwd = (TextView) cell.findViewById(R.id.pwdValue);
            email = (TextView) cell.findViewById(R.id.emailValue);
            TextView platformTitle = (TextView) cell.findViewById(R.id.platformTitle);
            // Debug mode is read once at construction, so a later change does not show or hide the
            // platform row until a new view is built.
            platformTitle.setVisibility(ApplicationHelper.isDebugMode()? View.VISIBLE : View.GONE);
            platform = (TextView) cell.findViewById(R.id.platformValue);
            platform.setVisibility(ApplicationHelper.isDebugMode()? View.VISIBLE : View.GONE);
            retry = (Button) cell.findViewById(R.id.retryConnectionBtn);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConnectionManager.connect();
                }
            });
            modify = (Button) cell.findViewById(R.id.changeConnectionBtn);
            // Returning true consumes every touch event, so the wizard opens only on ACTION_UP and
            // the button's own click handling never runs.
            modify.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        // The intent is built from, and started by, whatever UIHelper reports as
                        // the current activity at release time, not the activity that inflated the
                        // row.
                        Intent intent = new Intent(UIHelper.getCurrentActivity(), SetupWizardActivity.class);
                        intent.putExtra("skip", true);
                        intent.putExtra("page", 1);
                        UIHelper.getCurrentActivity().startActivity(intent);
                    }
                    return true;
                }
            });
        }


        public void update() {
            network.setImageResource(StatusHelper.isInternetReachable(TKApp.getCtx())? R.drawable.checkmark_ok_green : R.drawable.checkmark_error_red);
            // Connection states are compared numerically: any state at or above
            // CON_STATE_LOGGED_IN shows the green check.
            config.setImageResource(ConnectionManager.getCurrentState() >= ConnectionManager.CON_STATE_LOGGED_IN? R.drawable.checkmark_ok_green : R.drawable.checkmark_error_red);
            user.setText(SettingsUtils.getUserId() == null? "--" : SettingsUtils.getUserId());
            // The password itself is never displayed; only whether one is stored.
            pwd.setText(SettingsUtils.getPwd() == null? "--" : "******");
            email.setText(SettingsUtils.getEmail() == null? "--" : SettingsUtils.getEmail());
            platform.setText(SettingsUtils.getTKServer() == null? "--" : SettingsUtils.getTKServer());
            // Retry appears only while not logged in and after the main configuration is done;
            // INVISIBLE keeps its space in the layout, so the row does not shift.
            retry.setVisibility(ConnectionManager.getCurrentState() < ConnectionManager.CON_STATE_LOGGED_IN && SettingsUtils.isMainConfigDone() ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
