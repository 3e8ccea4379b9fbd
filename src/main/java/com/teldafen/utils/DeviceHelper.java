/*
 * Reports the device manufacturer and model from android.os.Build.
 */
package com.teldafen.utils;

import android.os.Build;

public class DeviceHelper {
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getPlatformString() {
		return Build.MODEL;
	}

}
