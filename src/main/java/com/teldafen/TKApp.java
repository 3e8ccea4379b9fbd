package com.teldafen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.teldafen.activities.TraceActivity;
import com.teldafen.init.UIInitializer;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.DataModelHelper;
import com.teldafen.models.ServerHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.StatusHelper;
import com.teldafen.models.roulette.SharedStackManager;
import com.teldafen.models.roulette.TKSharedStackManager;
import com.teldafen.models.trip.AutoTripManager;
import com.teldafen.ui.activities.PublishedTripActivity;
import com.teldafen.utils.GAHelper;
import com.teldafen.utils.api.AdManager;
import com.zaldedor.library.ServerConfig;
import com.trekea.androidapp.R;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The application, used only through its statics. The context is set in attachBaseContext, before
 * any other class loads, since several of them read it in their static initialisers. onCreate sets
 * up what every process needs; initFromSettings adds what the main UI needs.
 * Crash reports have no server here (no formKey, formUri or mailTo), so ACRA gets no sender.
 */
@ReportsCrashes(formKey = "")
public class TKApp extends Application {

	private static Context ctx;

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ctx = this;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		enableACRA(SettingsUtils.isOnlineMode());
		resetACRACustomFields();
		TraceActivity.initLogging();

		ServerHelper.setConfig(new TKServerConfig());
		ServerHelper.initServer();
		DataModelHelper.initModel();
		AdManager.init();
		GAHelper.startSession();
	}

	public static Context getCtx() {
		return ctx;
	}

	public static String getStr(int resId) {
		return ctx.getString(resId);
	}

	/**
	 * Called by the launcher once the UI is started: connectivity is followed for it, then the
	 * stored account connects and the automatic trips start listening.
	 */
	public static void initFromSettings(Activity act) {
		StatusHelper.init(act);
		ConnectionManager.initManager();
		AutoTripManager.init();
	}

	/**
	 * The trip viewers run in their own process, where the launcher never ran.
	 */
	public static void ensureMainActivity(Activity act) {
		if (UIInitializer.getMainActivity() == null) {
			UIInitializer.setMainActivity(act);
		}
	}

	public static void setWifiNeverSleepPolicy() {
		Settings.System.putInt(ctx.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY,
				Settings.System.WIFI_SLEEP_POLICY_NEVER);
	}

	/**
	 * New versions come through Google Play; this build has no other update source, so nothing
	 * is checked.
	 */
	public static void checkForNewVersion(Activity act, int delayMs) {
	}

	/**
	 * Shows Play services' error dialog and returns false when they are not usable.
	 */
	public static boolean checkGooglePlayServices(Activity act, int requestCode) {
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		if (status != ConnectionResult.SUCCESS) {
			GooglePlayServicesUtil.getErrorDialog(status, act, requestCode).show();
			return false;
		}
		return true;
	}

	public static Class<? extends Fragment> getSharedActivity() {
		return PublishedTripActivity.class;
	}

	public static SharedStackManager buildSharedStackManager() {
		return new TKSharedStackManager();
	}

	public static String getGATrackerID() {
		return ctx.getString(R.string.ga_tracker_id);
	}

	public static String getEnglishNameForTab(String tabId) {
		if ("Public".equals(tabId)) {
			return "Explore";
		} else if ("Trip".equals(tabId)) {
			return "Trips";
		} else if ("Setup".equals(tabId)) {
			return "Settings";
		}
		return tabId; // Tracker, Blog and Trace already are
	}

	public static boolean isKilledOnFinish() {
		return false;
	}

	public static boolean hasDiscover() {
		return true;
	}

	public static void enableACRA(boolean enabled) {
		ACRA.getErrorReporter().setEnabled(enabled);
	}

	public static void resetACRACustomFields() {
		ACRA.getErrorReporter().putCustomData("email", SettingsUtils.getEmail());
		ACRA.getErrorReporter().putCustomData("userId", SettingsUtils.getUserId());
	}

	/**
	 * The servers, customers and app ids of the three platforms, from the string resources.
	 */
	static class TKServerConfig implements ServerConfig {
		public String getQAServer() { return ctx.getString(R.string.server_qa); }
		public String getTestServer() { return ctx.getString(R.string.server_test); }
		public String getProdServer() { return ctx.getString(R.string.server_prod); }
		public String getProdCustomer() { return ctx.getString(R.string.customer_prod); }
		public String getQACustomer() { return ctx.getString(R.string.customer_qa); }
		public String getTestCustomer() { return ctx.getString(R.string.customer_test); }
		public String getProdAppID() { return ctx.getString(R.string.app_id_prod); }
		public String getQAAppID() { return ctx.getString(R.string.app_id_qa); }
		public String getTestAppID() { return ctx.getString(R.string.app_id_test); }
	}
}
