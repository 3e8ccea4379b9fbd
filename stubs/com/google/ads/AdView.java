// Stand-in for the legacy AdMob SDK (jar download, not on Maven Central): no ad service, so no ad is ever received.
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The listener is never called: no ad arrives. */
	public void setAdListener(AdListener listener) {
	}

	/** Called from a worker thread; requests nothing and touches no view. */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
