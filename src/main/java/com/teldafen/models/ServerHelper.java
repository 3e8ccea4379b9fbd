/*
 * Selects the backend platform (Prod, QA or Test) and pushes the matching customer and application
 * ids into ZaldeDor, and maps region indexes to names and codes. A ServerConfig must be supplied
 * through setConfig before any platform is chosen, since the use*Server methods and the id getters
 * read it. configureForPlatform is the entry point: it coerces release builds to the default
 * platform, rejects unsupported names, persists the choice and then switches. The choice is kept
 * in the static currentPlatform, which getCustomerId, getAppId and getTripRouletteServer read
 * later.
 */
package com.teldafen.models;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.activities.settings.SettingsStore;
import com.teldafen.utils.ApplicationHelper;
import com.zaldedor.library.PlatformHelper;
import com.zaldedor.library.ServerConfig;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

public class ServerHelper {
    /**
     * Value of currentPlatform until a use*Server method runs; the id getters return null while it
     * holds.
     */
    public static final int UNKNOWN_PLATFORM = -1;
    public static final int PROD_PLATFORM = 0;
    public static final int QA_PLATFORM = 1;
    public static final int TEST_PLATFORM = 2;

    /**
     * Region indexes accepted by getRegionName and getRegionCode.
     */
    public static final int AMERICAS = 0;
    public static final int EUROPE = 1;
    public static final int SINGAPORE = 2;
    public static final int TOKYO = 3;

    /**
     * Shared by all platform methods and null until setConfig is called; the use*Server methods
     * and id getters dereference it.
     */
    private static ServerConfig mConfig;
    private static int currentPlatform = UNKNOWN_PLATFORM;

    public static void setConfig(ServerConfig config) {
        mConfig = config;
    }

    /**
     * Re-applies the platform name last saved in settings, going through the same checks as any
     * other choice.
     */
    public static void initServer() {
        String platform = SettingsUtils.getTKServer();
        ServerHelper.configureForPlatform(platform);
    }

    public static void useProdServer() {
        // Recorded before configuring the library, so getCustomerId and getAppId afterwards return
        // the same ids handed to ZaldeDor.
        currentPlatform = PROD_PLATFORM;

        PlatformHelper.useProd(mConfig);
        ZaldeDor.setCustomerId(mConfig.getProdCustomer());
        ZaldeDor.setApplicationId(mConfig.getProdAppID());

    }

    public static void useQAServer() {
        currentPlatform = QA_PLATFORM;

        PlatformHelper.useQA(mConfig);
        ZaldeDor.setCustomerId(mConfig.getQACustomer());
        ZaldeDor.setApplicationId(mConfig.getQAAppID());


    }

    public static void useTestServer() {
        currentPlatform = TEST_PLATFORM;

        PlatformHelper.useTest(mConfig);
        ZaldeDor.setCustomerId(mConfig.getTestCustomer());
        ZaldeDor.setApplicationId(mConfig.getTestAppID());

    }

    /**
     * Returns null while no platform has been applied, for example after configureForPlatform
     * refused every name so far.
     */
    public static String getCustomerId() {
        switch (currentPlatform) {
            case PROD_PLATFORM:
                return mConfig.getProdCustomer();
            case QA_PLATFORM:
                return mConfig.getQACustomer();
            case TEST_PLATFORM:
                return mConfig.getTestCustomer();
            default:
                return null;
        }
    }

    public static String getAppId() {
        switch (currentPlatform) {
            case PROD_PLATFORM:
                return mConfig.getProdAppID();
            case QA_PLATFORM:
                return mConfig.getQAAppID();
            case TEST_PLATFORM:
                return mConfig.getTestAppID();
            default:
                return null;
        }
    }

    /**
     * Only "QA" and "Prod" pass, with case-sensitive matching; "Test", null and any other name
     * give false.
     */
    public static boolean isPlatformSupported(String platform) {
        if ("QA".equals(platform) || "Prod".equals(platform)) {
            return true;
        } else if ("Test".equals(platform)) {
            return false;
        }

        return false;
    }

    /**
     * Because isPlatformSupported rejects "Test", a debug build resolves to "QA" and a release
     * build to "Prod".
     */
    public static String getDefaultPlatform() {
        if (ApplicationHelper.isDebugMode()) {
            if (ServerHelper.isPlatformSupported("Test")) {
                return "Test";
            } else if (ServerHelper.isPlatformSupported("QA")) {
                return "QA";
            } else
                return "Prod";
        }

        return "Prod";
    }

    /**
     * Returns false, after showing an alert, when the name is rejected, and true otherwise.
     * Example: a release build asked for "QA" is switched to "Prod" before the check, so it still
     * returns true.
     */
    public static boolean configureForPlatform(String platform) {

        boolean res = true;

        // Release builds are always forced onto the default platform
        if (!ApplicationHelper.isDebugMode() && !ServerHelper.getDefaultPlatform().equals(platform))
            platform = ServerHelper.getDefaultPlatform();

        // Rejected names leave currentPlatform and the ZaldeDor ids unchanged. The caller only learns
        // of it through the false result and the alert.
        if (!ServerHelper.isPlatformSupported(platform)) {
            UIHelper.showAlert("Unsupported platform", "Platform " + platform + " not supported yet");
            res = false;
        } else {
            // Saved so initServer picks the same platform next time; SettingsStore receives it
            // only once it is initialized.
            SettingsUtils.setTKServer(platform);

            if (SettingsStore.isInitialized())
                SettingsStore.setServerName(platform);

            if ("Prod".equals(platform))
                ServerHelper.useProdServer();
            else if ("QA".equals(platform))
                ServerHelper.useQAServer();
            else if ("Test".equals(platform))
                ServerHelper.useTestServer();


        }
        return res;
    }

    /**
     * Any region other than the four constants keeps the initial AMERICAS string.
     */
    public static String getRegionName(int region)
    {
        String res = TKApp.getCtx().getResources().getString(R.string.server_region_0);
         switch (region) {

            case AMERICAS: {
                res = TKApp.getCtx().getResources().getString(R.string.server_region_0);
            }
            break;
            case EUROPE: {
                res = TKApp.getCtx().getResources().getString(R.string.server_region_1);
            }
            break;
            case SINGAPORE: {
                res = TKApp.getCtx().getResources().getString(R.string.server_region_2);
            }
            break;
            case TOKYO: {
                res = TKApp.getCtx().getResources().getString(R.string.server_region_3);
            }
            break;

        }
        return res;
    }

    /**
     * Unknown region numbers fall back to the AMERICAS code.
     */
    public static String getRegionCode(int region)
    {
        String res = "us-east-1";
        switch (region) {

            case AMERICAS: {
                res = "us-east-1";
            }
            break;
            case EUROPE: {
                res = "eu-west-1";
            }
            break;
            case SINGAPORE: {
                res = "ap-southeast-1";
            }
            break;
            case TOKYO: {
                res = "ap-northeast-1";
            }
            break;

        }
        return res;
    }

    /**
     * An unset platform falls through with PROD to the production address.
     */
    public static String getTripRouletteServer() {
        switch (currentPlatform) {
            case QA_PLATFORM:
                return "http://qa-server.example/TripRoulette";
            case TEST_PLATFORM:
                return "https://test-server.example/TripRoulette";
            case PROD_PLATFORM:
            default:
                return "https://www.app-server.example/TripRoulette";
        }
    }
}
