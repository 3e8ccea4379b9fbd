/*
 * Builds the about screen as a sub-fragment: it inflates the about layout, fills the version label
 * with ApplicationHelper's full version string, and makes the privacy button open the web view
 * activity.
 */
package com.teldafen.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.ui.activities.LTSubFragment;
import com.teldafen.utils.ApplicationHelper;
import com.trekea.androidapp.R;

public class AboutActivity extends LTSubFragment {

	@Override
	protected View getMyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.activity_about, container, false);
		
		TextView v = (TextView) view.findViewById(R.id.version);
		v.setText(ApplicationHelper.getFullVersion());
		
		Button previousButton = (Button) view.findViewById(R.id.privacyButton);
		previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// The intent carries ressource=policy as its only extra, so keep this exact key
            	// spelling if the receiving activity reads it.
            	Intent myIntent = new Intent(getActivity(), WebviewHandlerActivity.class);
            	myIntent.putExtra("ressource", "policy");
            	startActivity(myIntent);
            }
        });
		
		return view;
	}

}
