package com.teldafen.activities.extern.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.MalformedURLException;
import java.net.URL;

public class UniqueWebPageViewActivity extends Activity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {

            // An unparsable extra jumps to the outer catch, so no WebView is created or shown.
            final URL pageUrl = new URL(getIntent().getStringExtra(EXTRA__URL));

            mWebView = new WebView(this);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageStarted(WebView view, String strUrl, Bitmap favicon) {
                    // in the event the web page will go to our registered scheme, then end this activity
                    if (strUrl.startsWith("teldafen://")) {
                        finishWithUrl(strUrl);
                    } else if (!strUrl.startsWith("/")) {
                        try {
                            URL newUrl = new URL(strUrl);
                            Log.d(LOG, String.format("testing %s against new %s", pageUrl.getHost(), newUrl.getHost()));
                            if (!pageUrl.getHost().equals(newUrl.getHost())) {
                                // leaving the original host ends this activity
                                finishWithUrl(strUrl);
                            }
                        } catch (MalformedURLException e) {
                            Log.e(LOG, "Error on parsing new URL.", e);
                            // This path finishes without calling setResult, unlike the host and
                            // scheme exits.
                            finish();
                        }
                    }
                }
            });

            setContentView(mWebView);

            mWebView.loadUrl(pageUrl.toString());

        } catch (MalformedURLException e) {
            Log.e(LOG,
                  "Must give a correct url to the activity.",
                  e);
            this.finish();
        }
    }

    protected void finishWithUrl(String url) {
        Intent i = new Intent();
        i.putExtra(EXTRA__URL, url);
        // The result code is RESULT_CANCELED even though a URL is returned, so callers must read
        // the extra rather than rely on the code.
        setResult(RESULT_CANCELED, i);
        finish();
    }

    public static final String LOG = UniqueWebPageViewActivity.class.getSimpleName();

    /**
     * Used both as the incoming extra holding the start page and as the outgoing result extra
     * holding the URL that ended the activity.
     */
    public static final String EXTRA__URL = "url";
}
