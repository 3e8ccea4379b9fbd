/*
 * Persists the app's settings as strings in a key-value store reached through PreferencesUtility,
 * with one shared read path (getValue) and one shared write path (setValue). Typed getters parse
 * the stored text and fall back to a per-setting default when nothing usable is stored, and
 * setters turn their argument into text before saving. A few setters also notify other components
 * after saving (TKApp for crash-report settings, TKLog for log sending). Grouped helpers reset the
 * account, the current trip or the current blog draft by writing several keys in turn, and nothing
 * is cached in memory, so each getter reads the store again.
 */
package com.teldafen.models;

import android.graphics.Rect;

import com.teldafen.TKApp;
import com.teldafen.activities.extern.social.LTTwitter;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.PreferencesUtility;
import com.teldafen.utils.StringUtils;
import com.teldafen.utils.TKLog;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKAccountStatus;

import java.util.StringTokenizer;

/**
 * Has only static members and keeps no fields of its own apart from constants, so every value
 * lives in the preference store and is shared by all callers.
 */
public class SettingsUtils {

    /**
     * Default returned by getMapType when no map type has been stored.
     */
    public static final int MAP_DEFAULT_VIEW = 4;

    /**
     * With nothing stored, this returns the current abscissa from ZaldeDor. Every such call yields a
     * fresh value until setApplicationStartedAbscissa is called.
     */
    public static double getApplicationStartedAbscissa() {
        String tmp = getValue(Settings_ApplicationStarted);
        // The stored text is parsed with Double.parseDouble, matching the Double.toString written
        // by setApplicationStartedAbscissa, so a stored value round-trips exactly.
        return tmp != null ? Double.parseDouble(tmp) : ZaldeDor.currentAbscissa();
    }
    public static void setLogEnabledForType(int type, boolean enable) {
        // Each log type gets its own key, built by appending the number to the prefix; for
        // example, type 3 is stored under "LogEnabledForType_3".
        setValue(Settings_LogEnabledForType + type, Boolean.toString(enable));
    }

    public static boolean isLogEnabledForType(int type) {
        String tmp = getValue(Settings_LogEnabledForType + type);
        if (tmp == null) {
            // Defaults when nothing has been stored for this log type
            switch (type) {
                case TKLogger.kTRACECONFIGURATION:
                case TKLogger.kTRACEERRORS:
                    // The two trace types fall through to the same case, so configuration and
                    // error logging are on until they are explicitly switched off.
                    return true;
                case TKLogger.kTRACEUSAGETRACKER:
                    // Usage tracking logging follows the UsageTracked setting, which itself
                    // defaults to true, so it is on when neither key is stored.
                    return usageTracked();
                default:
                    return false;
            }
        } else {
            // Boolean.valueOf is true only for the text "true" in any letter case; any other
            // stored text reads as false rather than falling back to the default.
            return Boolean.valueOf(tmp);
        }
    }

    public static String getValue(String key) {
        // Reads with an empty-string default, and the next step maps an empty result to null, so
        // an absent key and a stored empty string look the same to every getter.
        String value = PreferencesUtility.getForKey(key, "");
        if ("".equals(value)) {
            value = null;
        }
        return value;
    }

    public static int getIntValue(String key, int defaultVal) {
        String tmp = getValue(key);
        // Assumes the stored text is a decimal integer; text that Integer.parseInt rejects throws
        // NumberFormatException instead of returning defaultVal.
        return tmp != null ? Integer.parseInt(tmp) : defaultVal;
    }

    public static double getDoubleValue(String key, double defaultVal) {
        String tmp = getValue(key);
        // As in getIntValue, only a missing or empty value yields defaultVal; unparsable text
        // throws NumberFormatException.
        return tmp != null ? Double.parseDouble(tmp) : defaultVal;
    }

    public static boolean getBooleanValue(String key, boolean defaultVal) {
        String tmp = getValue(key);
        // Boolean.parseBoolean never throws; any text other than "true" (ignoring case) gives
        // false, so defaultVal applies only when nothing is stored.
        return tmp != null ? Boolean.parseBoolean(tmp) : defaultVal;
    }

    public static void setValue(String key, String val) {
        // Every typed setter in this class ends here, after turning its value into a String.
        PreferencesUtility.savePreferences(key, val);
    }

    public static final String Settings_AppId = "AppId";
    public static final String Settings_AllowPictureEdition = "PictureEdition";

    public static boolean isAppUsedForTheFirstTime() {
        // Reads true until setAppUsedForTheFirstTime(false) has been stored.
        return getBooleanValue(Settings_AppStartedFirstTime, true);
    }

    public static void setAppUsedForTheFirstTime(boolean b) {
        setValue(Settings_AppStartedFirstTime, Boolean.toString(b));
    }

    public static final String Settings_PictureQuality = "PictureQuality";

    public static int getPictureQuality() {
        // The quality getters default to 3 for pictures, 2 for audio and 1 for video when nothing
        // is stored.
        return getIntValue(Settings_PictureQuality, 3);
    }

    public static void setPictureQuality(int quality) {
        setValue(Settings_PictureQuality, Integer.toString(quality));
    }

    public static final String Settings_AutoSavePicture = "AutoSavePicture";
    public static final String Settings_SaveCroppedPicture = "SaveCroppedPicture";

    public static boolean doSaveCroppedPicturesToPhotoAlbum() {
        return getBooleanValue(Settings_SaveCroppedPicture, false);
    }

    public static void setSaveCroppedPictureToPhotoAlbum(boolean save) {
        setValue(Settings_SaveCroppedPicture, Boolean.toString(save));
    }

    public static final String Settings_VideoSizeLimitMessage = "VideoSizeLimitMessage";
    public static final String Settings_UseNativeVideoRecorder = "UseNativeVideoRecorde";

    public static boolean showVideoSizeLimit() {
        return getBooleanValue(Settings_VideoSizeLimitMessage, true);
    }

    public static void setShowVideoSizeLimit(boolean show) {
        setValue(Settings_VideoSizeLimitMessage, Boolean.toString(show));
    }

    public static boolean useNativeVideoRecorder() {
        return getBooleanValue(Settings_UseNativeVideoRecorder, false);
    }

    public static void setUseNativeVideoRecorder(boolean use) {
        setValue(Settings_UseNativeVideoRecorder, Boolean.toString(use));
    }

    public static final String Settings_AudioSizeLimitMessage = "AudioSizeLimitMessage";

    public static boolean showAudioSizeLimit() {
        return getBooleanValue(Settings_AudioSizeLimitMessage, true);
    }

    public static void setShowAudioSizeLimit(boolean show) {
        setValue(Settings_AudioSizeLimitMessage, Boolean.toString(show));
    }

    public static final String Settings_AudioQuality = "AudioQuality";

    public static int getAudioQuality() {
        return getIntValue(Settings_AudioQuality, 2);
    }

    public static void setAudioQuality(int val) {
        setValue(Settings_AudioQuality, Integer.toString(val));
    }

    public static final String Settings_VideoQuality = "VideoQuality";

    public static int getVideoQuality() {
        return getIntValue(Settings_VideoQuality, 1);
    }

    public static void setVideoQuality(int val) {
        setValue(Settings_VideoQuality, Integer.toString(val));
    }

    public static boolean autoSavePicture() {
        return getBooleanValue(Settings_AutoSavePicture, true);
    }

    public static void setAutoSavePicture(boolean saveImage) {
        setValue(Settings_AutoSavePicture, Boolean.toString(saveImage));
    }

    public static boolean allowPictureEdition() {
        return getBooleanValue(Settings_AllowPictureEdition, true);
    }
    public static void setAllowPictureEdition(boolean allow) {
        setValue(Settings_AllowPictureEdition, Boolean.toString(allow));
    }

    public static final String Settings_GPSFilteringHeuristic = "GPSFilteringHeuristic";

    /**
     * This getter and the next three have no setter in this class; their values change only
     * through setValue with the matching key constant.
     */
    public static boolean useGPSFilteringHeuristics() {
        return getBooleanValue(Settings_GPSFilteringHeuristic, true);
    }

    public static final String Settings_BackgroundAcquisition = "BackgroundAcquisition";

    public static boolean acqInBackground() {
        return getBooleanValue(Settings_BackgroundAcquisition, true);
    }

    public static final String Settings_SleepMode = "SleepMode";

    public static boolean getSleepMode() {
        return getBooleanValue(Settings_SleepMode, true);
    }

    public static final String Settings_UsageTracked = "UsageTracked";

    public static boolean usageTracked() {
        return getBooleanValue(Settings_UsageTracked, true);
    }

    public static final String Settings_UseMagneticNorth = "UseMagneticNorth";

    public static boolean useMagneticNorth() {
        return getBooleanValue(Settings_UseMagneticNorth, false);
    }

    /**
     * Key names in the preference store. Changing a string here makes the getter stop seeing
     * values saved under the old name, and two constants with the same string would share one
     * stored value.
     */
    public static final String Settings_AppStartedFirstTime = "AppStartedFirstTime";
    public static final String Settings_CustomerId = "CustomerId";
    public static final String Settings_Pwd = "Pwd";
    public static final String Settings_OnlineMode = "OnlineMode";
    public static final String Settings_TKServerName = "TKServerName";
    public static final String Settings_TKServerURL = "TKServerURL";
    public static final String Settings_TKCustomerServerURL = "TKCustomerServerURL";
    public static final String Settings_AccountStatus = "AccountStatus";
    public static final String Settings_TKUserNode = "TKUserNode";
    public static final String Settings_Email = "Email";
    public static final String Settings_UserRegion = "UserRegion";
    public static final String Settings_PublishedTripLastRefresh = "PublishedTripLastRefresh";
    public static final String Settings_BlogHistoryLength = "BlogHistoryLength";
    public static final String Settings_TKSyncerDelay = "TKSyncerDelay";
    /**
     * Prefix keys: this one, LogEnabledForType_ and TabShownFirstTime_ get an id or number
     * appended to form one key per item.
     */
    public static final String Settings_LastSyncedAbs = "LastSyncedAbs_";
    public static final String Settings_AcquisitionDelay = "AcquisitionDelay";
    public static final String Settings_AcquisitionStarted = "AcquisitionStarted";
    public static final String Settings_ApplicationStarted = "ApplicationStarted";
    public static final String Settings_CurrentTripStart = "CurrentTripStart";
    public static final String Settings_CurrentTripEnd = "CurrentTripEnd";
    public static final String Settings_CurrentTripAlias = "CurrentTripAlias";
    public static final String Settings_CurrentTripID = "CurrentTripID";
    public static final String Settings_CurrentTripRank = "CurrentTripRank";
    public static final String Settings_CurrentTabIndex = "CurrentTabIndex";
    public static final String Settings_MapType = "MapType";
    public static final String Settings_MapRotationMode = "MapRotationMode";
    public static final String Settings_MapAutoZoom = "MapAutoZoom";
    public static final String Settings_ShowMapUserHeading = "ShowMapUserHeading";
    public static final String Settings_UnitsType = "UnitsType";
    public static final String Settings_EulaAccepted = "EulaAccepted";
    public static final String Settings_EulaShowing = "EulaShowing";
    public static final String Settings_CurrentBlogText = "CurrentBlogText";
    public static final String Settings_CurrentBlogPictureCrop = "CurrentBlogPictureCrop";
    public static final String Settings_CurrentBlogPicture = "CurrentBlogPicture";
    public static final String Settings_CurrentBlogPictureMaxSize = "CurrentBlogPictureMaxSize";
    public static final String Settings_CurrentBlogVideo = "CurrentBlogVideo";
	public static final String Settings_CurrentBlogVideoProperties = "CurrentBlogVideoLength";
    public static final String Settings_CurrentBlogAudio = "CurrentBlogAudio";
    public static final String Settings_CurrentBlogAudioLength = "CurrentBlogAudioLength";
    public static final String Settings_ViewedTrip = "ViewedTrip";
    public static final String Settings_OpenTrip = "OpenTrip";
    public static final String Settings_DownloadPaused = "DownloadPaused";
    public static final String Settings_RTRefreshDelay = "RtRefreshDelay";

    public static final String Settings_WizardCurrentPage = "WizardCurrentPage";
    public static final String Settings_WizardMode = "WizardMode";
    public static final String Settings_GPSAcqWasRunning = "GPSAcqWasRunning";
    public static final String Settings_LastUsageCheckTime = "LastUsageCheckTime";
    public static final String Settings_LastAccountCheckTime = "LastAccountCheckTime";
    public static final String Settings_AppVersionCode = "AppVersionCode";
    public static final String Settings_LogEnabledForType = "LogEnabledForType_";
    public static final String Settings_FacebookSharingTrip = "FacebookSharingTrip";
    public static final String Settings_FacebookUserName = "FacebookUserName";
    public static final String Settings_TwitterSharingTrip = "TwitterSharingTrip";
    public static final String Settings_TwitterAccessKey = "TwitterAccessToken";
    public static final String Settings_TwitterAccessSecret = "TwitterAccessSecret";

    public static final String Settings_SendLog = "SendLog";
    public static final String Settings_ShareTripUrlUpdateDone = "ShareTripUrlUpdateDone";
    public static final String Settings_LastDiscoverStackRefresh = "LastDiscoverStackRefresh";
    public static final String Settings_LastDiscoverCatalogueRefresh = "LastDiscoverCatalogueRefresh";
    public static final String Settings_TabShownFirstTime = "TabShownFirstTime_";
	public static final String Settings_TwitterUserName = "TwitterUserName";
	
	public static final String Settings_Nickname = "Nickname";
    public static final String Settings_ChatSoundOn = "ChatSoundOn";
    public static final String Settings_InitialTabForced = "InitialTabForced";

    public static boolean isMainConfigDone() {
        // True only when both the user id and the password are stored and non-empty; the account
        // node and validation status are not checked.
        return !StringUtils.isEmptyString(getUserId()) && !StringUtils.isEmptyString(getPwd());
    }

    public static boolean isAccountValidated() {
        // Depends only on a stored user node; the stored TKAccountStatus is not consulted.
        return getUserNode() != null;
    }

    public static TKAccountStatus getAccountValidationStatus() {
        String name = getValue(Settings_AccountStatus);
        // Stored as the status's name() and rebuilt with valueOf, so renaming a status constant
        // breaks reading a status saved under its old name.
        return name == null ? null:  TKAccountStatus.valueOf(name);
    }


    public static void setAccountValidationStatus(TKAccountStatus status) {
        // A null status passes null to setValue, and resetAccount relies on this to clear the
        // status.
        setValue(Settings_AccountStatus, status == null ? null: status.name());
    }

    public static void setOnlineMode(boolean online) {
        // The flag is saved first and then passed to TKApp.enableACRA, so crash reporting is
        // switched in the same call.
        setValue(Settings_OnlineMode, Boolean.toString(online));
        TKApp.enableACRA(online);
    }

    public static boolean isOnlineMode() {
        return getBooleanValue(Settings_OnlineMode, false);
    }

    public static String getTKServer() {
        String tmp = getValue(Settings_TKServerName);
        // With no stored server name, "Prod" is returned.
        if (tmp == null || tmp.length() == 0) {
            tmp = "Prod";
        }

        return tmp;
    }

    public static void setTKServer(String customerId) {
        setValue(Settings_TKServerName, customerId);
    }

    public static String getUserNode() {
        return getValue(Settings_TKUserNode);
    }

    public static void setUserNode(String userCode) {
        setValue(Settings_TKUserNode, userCode);
    }
    public static String getEmail() {
        return getValue(Settings_Email);
    }
    public static void setEmail(String email) {
        setValue(Settings_Email, email);
        // TKApp.resetACRACustomFields runs after the new email is saved, as setUserId does for the
        // user id.
        TKApp.resetACRACustomFields();
    }
    public static int getUserRegion() {
        return getIntValue(Settings_UserRegion, 0);
    }
    public static void setUserRegion(int userRegion) {
        setValue(Settings_UserRegion, Integer.toString(userRegion));
    }

    public static void resetAccount() {
        // The region is cleared with setValue directly because setUserRegion takes an int.
        // setEmail and setUserId each call TKApp.resetACRACustomFields, so a reset triggers it
        // twice. Trip, blog and other settings are untouched.
        setValue(Settings_UserRegion, null);
        setEmail(null);
        setUserNode(null);
        setUserId(null);
        setPwd(null);
        setAccountValidationStatus(null);
    }

    public static String getUserId() {
        return getValue(Settings_CustomerId);
    }

    public static void setUserId(String customerId) {
        setValue(Settings_CustomerId, customerId);
        TKApp.resetACRACustomFields();
    }

    public static String getPwd() {
        return getValue(Settings_Pwd);
    }

    public static void setPwd(String password) {
        setValue(Settings_Pwd, password);
    }


    public static long getLastPublishedTripsRefresh() {
        // Read as a double and truncated to long, while setLastPublishedTripsRefresh writes
        // Long.toString; for example, "12345" parses to 12345.0 and casts back to 12345. With
        // nothing stored the result is -1.
        return (long)getDoubleValue(Settings_PublishedTripLastRefresh, -1);
    }

    public static void setLastPublishedTripsRefresh(long lastRefresh) {
        setValue(Settings_PublishedTripLastRefresh, Long.toString(lastRefresh));
    }


    public static int getBlogHistoryLength() {
        return getIntValue(Settings_BlogHistoryLength, 0);
    }

    public static void setBlogHistoryLength(int historyLenght) {
        setValue(Settings_BlogHistoryLength,Integer.toString(historyLenght));
    }

    public static long getSyncerDelay() {
        // Defaults to 60000 when nothing is stored.
        return getIntValue(Settings_TKSyncerDelay, 60000);
    }
    public static void setSyncerDelay(long syncerDelay) {
        setValue(Settings_TKSyncerDelay, Long.toString(syncerDelay));
    }

    public static double getLastSyncedAbscissaForChannel(String channelId) {
        // Each channel has its own key; channel "abc" uses "LastSyncedAbs_abc", and a never-synced
        // channel reads 0.
        return getDoubleValue(Settings_LastSyncedAbs + channelId, 0);
    }

    public static void setLastSyncedAbscissaForChannel(String channelId, double abs) {
        setValue(Settings_LastSyncedAbs + channelId, Double.toString(abs));
    }

    public static long getAcquisitionDelay() {
        // Defaults to 5 when nothing is stored.
        return getIntValue(Settings_AcquisitionDelay, 5);
    }

    public static void setAcquisitionDelay(long acquisitionDelay) {
        setValue(Settings_AcquisitionDelay, Long.toString(acquisitionDelay));
    }    

    public static void setAcquisitionStartedAbscissa(double currentAbscissa) {
        setValue(Settings_AcquisitionStarted, String.valueOf(currentAbscissa));
    }
    public static double getAcquisitionStartedAbscissa() {
        // Returns -1 when no acquisition start has been stored.
        return getDoubleValue(Settings_AcquisitionStarted, -1);
    }

    public static void setApplicationStartedAbscissa(double applicationStartedAbscissa) {
        setValue(Settings_ApplicationStarted, Double.toString(applicationStartedAbscissa));
    }
    public static double getCurrentTripStart() {
        return getDoubleValue(Settings_CurrentTripStart, 0);
    }

    public static void setCurrentTripStart(double abs) {
        // Only positive values are stored; 0, negatives and NaN pass null instead, so
        // getCurrentTripStart then reads its default 0. For example, setCurrentTripStart(-5) later
        // reads back as 0.
        setValue(Settings_CurrentTripStart, abs > 0 ? String.valueOf(abs) : null);
    }

    public static double getCurrentTripEnd() {
        return getDoubleValue(Settings_CurrentTripEnd, 0);
    }

    public static void setCurrentTripEnd(double abs) {
        // Same rule as setCurrentTripStart: a value that is not positive is written as null and
        // reads back as 0.
        setValue(Settings_CurrentTripEnd, abs > 0 ? String.valueOf(abs) : null);
    }


    public static String getCurrentTripAlias() {
        return getValue(Settings_CurrentTripAlias);
    }

    public static void setCurrentTripAlias(String alias) {
        setValue(Settings_CurrentTripAlias, alias);
    }

    public static int getCurrentTripRank() {
        return getIntValue(Settings_CurrentTripRank, 0);
    }

    public static void setCurrentTripRank(int rank) {
        setValue(Settings_CurrentTripRank, String.valueOf(rank));
    }
    public static String getCurrentTripId() {
        return getValue(Settings_CurrentTripID);
    }

    public static void setCurrentTripId(String tripId) {
        setValue(Settings_CurrentTripID, tripId);
    }

    public static void resetCurrentTrip() {
        // Start and end become 0 through their setters, the alias becomes null and the rank 0. The
        // trip id keeps its stored value.
        setCurrentTripStart(0);
        setCurrentTripEnd(0);
        setCurrentTripAlias(null);
        setCurrentTripRank(0);
    }

    public static String getCurrentTabIndex() {
        return getValue(Settings_CurrentTabIndex);
    }

    public static void setCurrentTabIndex(String tab) {
        setValue(Settings_CurrentTabIndex, tab);
    }

    public static int getMapRotationMode() {
        return getIntValue(Settings_MapRotationMode, 0);
    }

    public static void setMapRotationMode(int mapType) {
        setValue(Settings_MapRotationMode, Integer.toString(mapType));
    }


    public static boolean isMapAutoZoom() {
        return getBooleanValue(Settings_MapAutoZoom, false);
    }

    public static void setMapAutoZoom(boolean autoZoom) {
        setValue(Settings_MapAutoZoom, Boolean.toString(autoZoom));
    }

    public static boolean showHeading() {
        return getBooleanValue(Settings_ShowMapUserHeading, false);
    }

    public static void setShowHeading(boolean showHeading) {
        setValue(Settings_ShowMapUserHeading, Boolean.toString(showHeading));
    }

    public static int getMapType() {
        // With nothing stored, MAP_DEFAULT_VIEW is returned.
        return getIntValue(Settings_MapType, MAP_DEFAULT_VIEW);
    }

    public static void setMapType(int mapType) {
        setValue(Settings_MapType, Integer.toString(mapType));
    }

    public static int getUnitsType() {
        return getIntValue(Settings_UnitsType, 0);
    }

    public static void setUnitsType(int unitsType) {
        setValue(Settings_UnitsType, Integer.toString(unitsType));
    }

    public static boolean isEulaAccepted() {
        return getBooleanValue(Settings_EulaAccepted, false);
    }

    public static void setEulaAccepted(boolean accepted) {
        setValue(Settings_EulaAccepted, Boolean.toString(accepted));
    }

    public static boolean isEulaShowing() {
        return getBooleanValue(Settings_EulaShowing, false);
    }

    public static void setEulaShowing(boolean showing) {
        setValue(Settings_EulaShowing, Boolean.toString(showing));
    }

    public static String getCurrentBlogText() {
        return getValue(Settings_CurrentBlogText);
    }

    public static void setCurrentBlogText(String text) {
        setValue(Settings_CurrentBlogText, text);
    }

    public static String getCurrentBlogPicture() {
        return getValue(Settings_CurrentBlogPicture);
    }

    public static void setCurrentBlogPicture(String picturePath) {
        setValue(Settings_CurrentBlogPicture, picturePath);
    }

    public static Rect getCurrentBlogPictureCrop() {
        // The crop is stored as "left;top;right;bottom" by setCurrentBlogPictureCrop.
        String tmp = getValue(Settings_CurrentBlogPictureCrop);
        if (tmp == null) {
            return null;
        } else {
            StringTokenizer tok = new StringTokenizer(tmp, ";");
            // Tokens are consumed in left, top, right, bottom order, matching the Rect
            // constructor; for example, "10;20;110;220" gives Rect(10, 20, 110, 220). Fewer than
            // four tokens throw NoSuchElementException, and a non-integer token throws
            // NumberFormatException.
            return new Rect(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()));
        }
    }

    public static void setCurrentBlogPictureCrop(Rect rect) {
        // Joins the four edges with semicolons in the order the getter reads them; a null rect
        // passes null, and the getter then returns null.
        setValue(Settings_CurrentBlogPictureCrop, rect == null ? null : rect.left + ";" + rect.top + ";" + rect.right + ";" + rect.bottom);
    }

    public static int getCurrentBlogPictureMaxSize() {
        // Returns -1 when no maximum size has been stored.
        return getIntValue(Settings_CurrentBlogPictureMaxSize, -1);
    }

    public static void setCurrentBlogPictureMaxSize(int maxsize) {
        setValue(Settings_CurrentBlogPictureMaxSize, Integer.toString(maxsize));
    }

    public static String getCurrentBlogVideo() {
        return getValue(Settings_CurrentBlogVideo);
    }

    public static void setCurrentBlogVideo(String picturePath) {
        setValue(Settings_CurrentBlogVideo, picturePath);
    }

	public static String getCurrentBlogVideoProperties() {
        return getValue(Settings_CurrentBlogVideoProperties);
    }

	public static void setCurrentBlogVideoProperties(String properties) {
        setValue(Settings_CurrentBlogVideoProperties, properties);
    }

    public static String getCurrentBlogAudio() {
        return getValue(Settings_CurrentBlogAudio);
    }

    public static void setCurrentBlogAudio(String picturePath) {
        setValue(Settings_CurrentBlogAudio, picturePath);
    }

    public static int getCurrentBlogAudioLength() {
        // Returns -1 when nothing is stored, the same value clearCurrentBlog writes.
        return getIntValue(Settings_CurrentBlogAudioLength, -1);
    }

    public static void setCurrentBlogAudioLength(int seconds) {
        setValue(Settings_CurrentBlogAudioLength, Integer.toString(seconds));
    }

    public static void clearCurrentBlog() {
        // Clears the text, picture, video, video properties and audio, and sets the audio length
        // to -1. The picture crop and picture max size keep their stored values.
        setCurrentBlogText(null);
        setCurrentBlogPicture(null);
        setCurrentBlogVideo(null);
		setCurrentBlogVideoProperties(null);
        setCurrentBlogAudio(null);
        setCurrentBlogAudioLength(-1);
    }

    public static void setViewedTrip(String tripId) {
        setValue(Settings_ViewedTrip, tripId);
    }
    public static String getViewedTrip() {
        return getValue(Settings_ViewedTrip);
    }
    public static boolean isDownloadPaused() {
        return getBooleanValue(Settings_DownloadPaused, false);
    }
    public static void setDownloadPaused(boolean paused) {
        setValue(Settings_DownloadPaused, Boolean.toString(paused));
    }

    public static int getRTRefreshDelay() {
        String tmp = getValue(Settings_RTRefreshDelay);
        // A stored value wins. Otherwise the delay is 10 when ApplicationHelper reports debug mode
        // and 60 in other cases.
        return tmp == null ? ApplicationHelper.isDebugMode() ? 10 : 60 : Integer.parseInt(tmp);
    }
    public static void setRTRefreshDelay(int rtRefreshDelay) {
        setValue(Settings_RTRefreshDelay, Integer.toString(rtRefreshDelay));
    }


    public static void setAppVersionCode(int versionCode) {
        setValue(Settings_AppVersionCode, Integer.toString(versionCode));
    }

    public static int getAppVersionCode() {
        // Returns -1 when no version code has been stored.
        return getIntValue(Settings_AppVersionCode, -1);
    }

    public static LTTwitter.AccessTokenInfo getTwitterAccessToken() {
        String accessToken = getValue(Settings_TwitterAccessKey);
        String accessSecret = getValue(Settings_TwitterAccessSecret);
        // Both halves must be present; if only the key or only the secret is stored, the result is
        // null, as it is when neither is stored.
        if (accessToken != null && accessSecret != null) {
            return new LTTwitter.AccessTokenInfo(accessToken, accessSecret);
        } else {
            return null;
        }
    }

    public static void setTwitterAccessToken(LTTwitter.AccessTokenInfo accessToken) {
        // Writes the key and the secret one after the other; a null accessToken throws
        // NullPointerException before anything is saved.
        setValue(Settings_TwitterAccessKey, accessToken.getKey());
        setValue(Settings_TwitterAccessSecret, accessToken.getSecret());
    }

    public static void setSendLog(Boolean val) {
        // val is unboxed through toString, so a null Boolean throws NullPointerException before
        // saving; once the flag is saved, it is passed to TKLog.willSendLog.
        setValue(Settings_SendLog, val.toString());
        TKLog.willSendLog(val);
    }

    public static boolean getSendLog() {
        return getBooleanValue(Settings_SendLog, false);
    }

    public static boolean shareTripUrlUpdateDone()
    {
        return getBooleanValue(Settings_ShareTripUrlUpdateDone, false);
    }

    public static void setShareTripUrlUpdateDone(boolean value)
    {
        setValue(Settings_ShareTripUrlUpdateDone, Boolean.toString(value));
    }

    public static double getLastDiscoverStackRefresh() {
        // Defaults to -1 when nothing is stored, unlike the catalogue refresh below, which
        // defaults to 0.
        return getDoubleValue(Settings_LastDiscoverStackRefresh, -1);
    }

    public static void setLastDiscoverStackRefresh(double lastDiscoverStackRefresh) {
        setValue(Settings_LastDiscoverStackRefresh, Double.toString(lastDiscoverStackRefresh));
    }

    public static double getLastDiscoverCatalogRefresh() {
        // Defaults to 0 when nothing is stored; the value is written by
        // setLastDiscoverCatalogueRefresh.
        return getDoubleValue(Settings_LastDiscoverCatalogueRefresh, 0);
    }

    public static void setLastDiscoverCatalogueRefresh(double lastDiscoverCatalogueRefresh) {
        setValue(Settings_LastDiscoverCatalogueRefresh, Double.toString(lastDiscoverCatalogueRefresh));
    }

    public static String getNickname() {
        return getValue(Settings_Nickname);
    }

    public static void setNickname(String nickname)
    {
        setValue(Settings_Nickname, nickname);
    }

    public static void setChatSoundOn(boolean ChatSoundOn) {
        setValue(Settings_ChatSoundOn, Boolean.toString(ChatSoundOn));
    }

    public static boolean getChatSoundOn() {
        // Chat sound is on until false is stored through setChatSoundOn.
        return getBooleanValue(Settings_ChatSoundOn, true);
    }
}
