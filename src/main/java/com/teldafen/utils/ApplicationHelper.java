package com.teldafen.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.teldafen.TKApp;
import com.trekea.androidapp.R;

import java.util.List;

public class ApplicationHelper {

    private static String internalVersion;

    /**
     * Gets the SDK version of the device
     */
    public static int getSDKVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Tells if the application is in debugging mode
     */
    public static boolean isDebugMode() {
        boolean isDebug = false;
        // The debuggable flag is only read from the package info on devices lower than API 17; otherwise false is returned
        if(getSDKVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                PackageManager pm = TKApp.getCtx().getPackageManager();
                PackageInfo pi = pm.getPackageInfo(TKApp.getCtx().getPackageName(), 0);
                isDebug = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            }
            catch (PackageManager.NameNotFoundException e) {
            }
        }
        return isDebug;
    }

    /**
     * Tells if the application is in release mode
     */
    public static boolean isReleaseMode() {
        return !isDebugMode();
    }

    /**
     * Gets the full version of the application, including some debugging / release informations
     */
    public static String getFullVersion() {
        String str = TKApp.getCtx().getString(R.string.version_about);
        return str.replaceAll("__VERSION__", getInternalVersion());
    }

    /**
     * Gets the version of the application, formatted with the version string resource
     */
    public static String getVersion() {
        String str = TKApp.getCtx().getString(R.string.version);
        return str.replaceAll("__VERSION__", getInternalVersion());
    }

    private static String getInternalVersion() {
        if (internalVersion == null) {
            try {
                PackageInfo pInfo = TKApp.getCtx().getPackageManager().getPackageInfo("com.teldafen", 0);
                internalVersion = pInfo.versionName + "." + pInfo.versionCode + " (" + (isDebugMode() ? "debug" : "store") + ")";
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return internalVersion;
    }

    // The package name of the Google Play Store app
    public static String PACKAGE_NAME_GOOGLE_PLAY = "com.android.vending";


    public static boolean hasGooglePlay() {
        PackageManager  packageManager = TKApp.getCtx().getPackageManager();
        List<PackageInfo> packages = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packages) {
            if(packageInfo.packageName.equals(PACKAGE_NAME_GOOGLE_PLAY))
                return true;
        }
        return false;
    }
}
