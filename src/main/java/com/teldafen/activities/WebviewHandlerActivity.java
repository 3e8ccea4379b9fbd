/*
 * Shows a bundled HTML page chosen by the "ressource" intent extra: the help page, the user
 * agreement or the privacy policy. The page is in French or English depending on the current
 * locale, and JavaScript is enabled. Only the agreement shows the agree button and the top panel.
 * Pressing agree records the agreement as accepted, finishes this screen and moves on to the next
 * activity. Any other extra value loads no page.
 */
package com.teldafen.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.teldafen.init.UIInitializer;
import com.teldafen.models.SettingsUtils;
import com.teldafen.ui.activities.TKActivity;
import com.teldafen.utils.LocaleUtils;
import com.trekea.androidapp.R;

public class WebviewHandlerActivity extends TKActivity {

    private WebView webView;
    private View view;
    private Button agree;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webviewhandler);

        Intent intent = getIntent();
        String res = intent.getStringExtra("ressource");
        webView = (WebView) findViewById(R.id.helpwebview);
        agree = (Button) findViewById(R.id.button_agree);
        view = (View) findViewById(R.id.top_black_panel);
        webView.getSettings().setJavaScriptEnabled(true);
        if (res.equals("help")){
            // INVISIBLE hides the button and the panel but keeps their space in the layout.
            agree.setVisibility(View.INVISIBLE);
            view.setVisibility(View.INVISIBLE);
            // New RelativeLayout params fill the parent in both directions and carry none of the
            // layout file's positioning rules.
            webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT));
            if (LocaleUtils.isFrench()){
                webView.loadUrl("file:///android_asset/HTML/help/help_fr.html");
            } else {
                webView.loadUrl("file:///android_asset/HTML/help/help_en.html");
            }
        } else if (res.equals("agreement")) {
            agree.setVisibility(View.VISIBLE);
            view.setVisibility(View.VISIBLE);
            if(LocaleUtils.isFrench())
                webView.loadUrl("file:///android_asset/HTML/legal/user_agreement_fr.html");
            else
                webView.loadUrl("file:///android_asset/HTML/legal/user_agreement_en.html");


            // Only the agreement screen listens for the agree button.
            agree.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            accept();
                        }
                    }
            );

        } else if (res.equals("policy")) {
            agree.setVisibility(View.INVISIBLE);
            view.setVisibility(View.INVISIBLE);
            webView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if (LocaleUtils.isFrench())
                webView.loadUrl("file:///android_asset/HTML/legal/privacy_policy_fr.html");
            else
                webView.loadUrl("file:///android_asset/HTML/legal/privacy_policy_en.html");
        }
    }

    /**
     * Both settings are written before this screen finishes and before the next activity is
     * requested.
     */
    private void accept() {
        SettingsUtils.setEulaAccepted(true);
        SettingsUtils.setEulaShowing(false);
        finish();
        UIInitializer.showNextActivity();
    }


}
