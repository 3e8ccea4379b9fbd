// Stand-in for the legacy AdMob SDK (jar download, not on Maven Central): no ad service; each load is answered with the view itself as a plain placeholder ad.
package com.google.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The placeholder ad: a solid banner 50dp high. */
public class AdView extends RelativeLayout implements Ad {

	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.rgb(255, 200, 40));
		setMinimumHeight(Math.round(50 * context.getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** May be called from a worker thread: the listener receives this view as the ad on the main thread. */
	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (listener != null) listener.onReceiveAd(AdView.this);
			}
		});
	}

	public void destroy() {
	}
}
