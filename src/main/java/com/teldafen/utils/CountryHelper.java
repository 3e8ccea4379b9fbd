/*
 * Maps country codes to flag drawable resource ids and turns a trip's country codes into a list of
 * round flag bitmaps. A lazily created singleton holds a cache keyed by lower-cased code, so each
 * code is resolved through the resources only once.
 */
package com.teldafen.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.teldafen.TKApp;
import com.teldafen.models.roulette.PublishedTrip;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CountryHelper {
	private static CountryHelper instance;
	private Map<String, Integer> flagsCache = new HashMap<String, Integer>();

	private static CountryHelper get() {
		if (instance == null) {
			instance = new CountryHelper();
		}
		return instance;
	}

	public static int getFlagForCountry(String countryCode) {
		return get()._getFlagForCountry(countryCode);
	}

	private CountryHelper() {
	}

	/**
	 * Returns -1 for a null code. "FR" becomes a lookup of "flag_fr"; getIdentifier returns 0 when
	 * no such drawable exists, so the world flag is used and cached for that code.
	 */
	private int _getFlagForCountry(String countryCode) {
		int result = -1;
		if (countryCode != null) {
			countryCode = countryCode.toLowerCase();
			Integer resId = flagsCache.get(countryCode);
			if (resId == null) {
				resId = TKApp.getCtx().getResources().getIdentifier("flag_" + countryCode, "drawable", TKApp.getCtx().getPackageName());
				if (resId <= 0) {
					resId = R.drawable.flag_world;
				}
				flagsCache.put(countryCode, resId);
			}
			result = resId;
		}
		return result;
	}

	public static List<Bitmap> getSmallRoundFlagList(PublishedTrip.CountryCodes countryCodes) {
		List<Bitmap> result = new ArrayList<Bitmap>();
		boolean worldAdded = false;
		for (String country : countryCodes.getCodes()) {
			int resId = getFlagForCountry(country);
			if (resId < 0) {
				continue;
			}
			// The world flag is added at most once however many codes fall back to it, and a null
			// decode is skipped.
			if (worldAdded && resId == R.drawable.flag_world) {
				continue;
			}
			if (resId == R.drawable.flag_world) {
				worldAdded = true;
			}

			Bitmap bmp = BitmapFactory.decodeResource(TKApp.getCtx().getResources(), resId);
			if (bmp != null) {
				result.add(ImageHelper.getRoundBitmap(bmp));
			}
		}
		return result;
	}
}
