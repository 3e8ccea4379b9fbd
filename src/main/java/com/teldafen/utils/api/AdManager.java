/*
 * Keeps banner ad views per activity and swaps them with optional placeholder views. Registering
 * an ad view stores it under its activity, hides it, and loads a keyword-tagged request on the
 * main thread with this manager as the listener. onReceiveAd then shows the ad and hides its
 * placeholder. init must run before get returns an instance, and destroyAds should be called for
 * each activity so its views are destroyed and their entries dropped.
 */
package com.teldafen.utils.api;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.utils.ApplicationHelper;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class AdManager implements AdListener {

	/**
	 * Sent as the keywords of every ad request built in prepareAd.
	 */
	private Set<String> keyWords;
	/**
	 * Lists stay in the table, holding both activity and views, until destroyAds removes them;
	 * registering the same view twice adds it twice.
	 */
	private Hashtable<Activity, ArrayList<AdView>> adViews;
	private boolean mIsDevMode;
	/**
	 * Maps an ad view to the view it hides once an ad arrives; entries exist only for views
	 * registered with a replacement.
	 */
	private Hashtable<AdView, View> mReplacements;

	
	/**
	 * Returns null and logs an error if init has not yet been called.
	 */
	public static AdManager get() {
		if (instance == null) {
			Log.e("Init", "The add manager must be initialized.");
			return null;
		} else {
			return instance;
		}
	}

	/**
	 * Dev mode is the inverse of release mode, so every non-release build adds the test device to
	 * requests.
	 */
	public static void init() {
		instance = new AdManager(!ApplicationHelper.isReleaseMode());
	}

	private static AdManager instance;

	public AdManager(boolean isDevMode) {
		mIsDevMode = isDevMode;
		adViews = new Hashtable<Activity, ArrayList<AdView>>();
		mReplacements = new Hashtable<AdView, View>();
		keyWords = new HashSet<String>();
		keyWords.add("trek");
		keyWords.add("trip");
		keyWords.add("travel");
	}

	public void registerAdView(Activity activity, AdView adView) {
		storeAdView(activity, adView);
		prepareAd(adView);
	}

	/**
	 * The replacement is shown at once while prepareAd hides the ad view, so the placeholder fills
	 * the space until onReceiveAd swaps them.
	 */
	public void registerAdView(Activity activity, AdView adView, View replacement) {
		storeAdView(activity, adView, replacement);
		
		// By default, replacement must be visible and adView hidden
		replacement.setVisibility(View.VISIBLE);
		
		prepareAd(adView);
	}
	
	/**
	 * The ad view stays GONE until onReceiveAd shows it. The request is built and loaded on the main
	 * thread, and in dev mode it adds the test device id from resources.
	 */
	private void prepareAd(final AdView adView) {
		adView.setVisibility(View.GONE);
		UIHelper.runOnMainThread(new Runnable() {
			
			public void run() {
				AdRequest adReq = new AdRequest();
				if (mIsDevMode)
					adReq.addTestDevice(TKApp.getStr(R.string.googleads_test_device_id));
				adReq.setKeywords(keyWords);
				adView.setAdListener(AdManager.this);
				adView.loadAd(adReq);
			}
		});
	}

	/**
	 * An activity that was never registered is ignored; its ad views are destroyed before their
	 * lists are dropped.
	 */
	public void destroyAds(Activity activity) {
		if (adViews.containsKey(activity)) {
			for (AdView adView : adViews.get(activity)) {
				adView.destroy();
				mReplacements.remove(adView);
			}
			adViews.remove(activity);
		}
	}
	
	private void storeAdView(Activity activity, AdView adView) {
		storeAdView(activity, adView, null);
	}
	
	/**
	 * A null replacement adds no mapping, so onReceiveAd only shows the ad for that view.
	 */
	private void storeAdView(Activity activity, AdView adView, View replacement) {
		if (!adViews.containsKey(activity)) {

			adViews.put(activity, new ArrayList<AdView>());
		}
		adViews.get(activity).add(adView);

		if (replacement != null) {
			mReplacements.put(adView, replacement);
		}
	}
	
	public void onDismissScreen(Ad arg0) {
		
	}

	/**
	 * Failures do nothing, so the ad view stays GONE and any replacement stays visible.
	 */
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		
	}

	public void onLeaveApplication(Ad arg0) {
		
	}

	public void onPresentScreen(Ad arg0) {
		
	}

	/**
	 * Only AdView sources are handled, and the visibility change is posted to the main thread.
	 */
	public void onReceiveAd(final Ad ad) {
		final Ad fAd = ad;
		if (ad instanceof AdView) {
			UIHelper.runOnMainThread(new Runnable() {
				
				public void run() {
					((AdView) fAd).setVisibility(View.VISIBLE);
				
					if (mReplacements.containsKey(fAd)) {
						mReplacements.get(fAd).setVisibility(View.GONE);
					}
				}
			});
		}
	}
}
