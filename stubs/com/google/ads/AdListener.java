// Stand-in for the legacy AdMob SDK (jar download, not on Maven Central): no ad service; each load is answered with the view itself as a plain placeholder ad.
package com.google.ads;

public interface AdListener {
	void onReceiveAd(Ad ad);

	void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode error);

	void onPresentScreen(Ad ad);

	void onDismissScreen(Ad ad);

	void onLeaveApplication(Ad ad);
}
