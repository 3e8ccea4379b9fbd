/*
 * Configures the ZaldeDor client for the stored user and makes sure the user's required server
 * channels exist. initUserAccount reads the credentials from settings and hands them to useTKUser.
 * useTKUser sets the user, password and node, and refreshes the node when the stored request time
 * is an hour old or more. It then validates the credentials with one retry after re-requesting the
 * node, creates any missing channels in one batch, and marks the connection as logged in. Each
 * failure path calls displayError and clears the initializing flag before returning. A timer may
 * re-run useTKUser later with credentials kept in static fields.
 */
package com.teldafen.models;

import android.util.Log;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKChannelCreaterData;
import com.trekea.androidapp.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class takes care of user setup.
 * It mainly creates the required channels
 */
public class UserManager {

    /************************************************************/
    /* User and password setup */

    private static String USER_ID = null;
    /**
     * Copies kept for the timer task in startCheckTimer, which has no other way to reach them;
     * they are set just before that timer starts.
     */
    private static String USER_PWD = null;

    /************************************************************/
    /* Initialize the user account */

    public static void initUserAccount() {

        // The flag stays true for the whole setup; useTKUser also clears it on its own early
        // returns.
        DataModelHelper.setIsInitializing(true);

        String userId = SettingsUtils.getUserId();
        String pwd = SettingsUtils.getPwd();

        // Both the id and the password must be present; if either is missing, nothing is
        // configured and no alert is shown.
        if (userId == null || pwd == null) {

            TKLogger.logMsg("No customer defined in settings", TKLogger.kTRACECONFIGURATION);
        } else {

            TKLogger.logMsg("Found customer " + userId + " in Settings",TKLogger.kTRACECONFIGURATION);
            useTKUser(userId, pwd);
        }

        DataModelHelper.setIsInitializing(false);
    }

    /**
     * Also runs on the check timer's thread, where initUserAccount has not set the initializing
     * flag.
     */
    public static void useTKUser(String userId, String pwd) {

        TKLogger.logMsg("Setting App for user " + userId,TKLogger.kTRACECONFIGURATION);

        String val;

        // The user, credentials and node are set before any server call below, so those calls use
        // this user.
        ZaldeDor.setUser(userId);
        ZaldeDor.useUserLevelCredentials(pwd);
        ZaldeDor.setUserNodeForGridCalls(SettingsUtils.getUserNode());

        /* Validate the user node endpoint */
        val = SettingsUtils.getValue("UserNodeRequestTime");
        // The setting holds a time value in the same units as ZaldeDor.currentAbscissa; an absent
        // or empty value skips the freshness check entirely.
        if (val != null && !val.isEmpty()) {

            double abs = Double.parseDouble(val);
            // For example, a stored 1000 and a current 4700 differ by 3700, so a new node is
            // requested; a stored 1000 and a current 3000 differ by 2000, so the timer path is
            // taken.
            if ((ZaldeDor.currentAbscissa() - abs) >= 3600) {

                /* Older than 1 hour?  Request an update. */
                String response = ZaldeDor.getUserNode(true);
                if (response == null || ZaldeDor.isErrorMessage(response)) {

                    displayError(TKApp.getCtx().getString(R.string.error_getting_user_node),
                            response == null ? TKApp.getCtx().getString(R.string.unknown_error) : ZaldeDor.getErrorMessage(response));
                    TKLogger.logMsg("ERROR: Could not get User Node", TKLogger.kTRACEERRORS);
                    DataModelHelper.setIsInitializing(false);
                    return;
                }
                SettingsUtils.setUserNode(response);
                // With the time cleared, later calls skip the freshness check until a new time is
                // stored.
                SettingsUtils.setValue("UserNodeRequestTime", null); // reset

            } else {

                /* Less than 1 hour? Set a timer to update when required. */
                USER_ID = userId;
                USER_PWD = pwd;
                startCheckTimer();
            }
        }

        // Validation is tried only when a grid server is set; otherwise valid stays false and the
        // retry below runs.
        boolean valid = false;
        try {
            if (ZaldeDor.getGridServer() != null) {

                valid = ZaldeDor.areCredentialsOK();
            }
        } catch (Throwable t) {

            TKLogger.logMsg("ERROR: could not validate credentials: " + t.getMessage(), TKLogger.kTRACEERRORS);
            Log.e("UserManager", "Could not validate credentials", t);
        }

        // One retry: request the node again and validate again. If that still fails, the alert
        // shows the exception message or "Invalid Credentials".
        if (!valid) {

            String response = ZaldeDor.getUserNode(true);
            String error = null;
            try {

                valid = ZaldeDor.areCredentialsOK();
                if (!valid) error = "Invalid Credentials";

            } catch (Throwable t) {
                TKLogger.logMsg("ERROR: could not validate credentials: " + t.getMessage(), TKLogger.kTRACEERRORS);
                Log.e("UserManager", "Could not validate credentials", t);
                error = t.getMessage();
            }

            if (!valid) {

                displayError(TKApp.getCtx().getString(R.string.error_configuring_user), error);
                TKLogger.logMsg("ERROR: Invalid credentials set", TKLogger.kTRACEERRORS);
                DataModelHelper.setIsInitializing(false);
                return;
            }

            // The node from the retry is stored only after validation succeeds and only if the
            // response is not an error.
            if (response != null && !ZaldeDor.isErrorMessage(response)) SettingsUtils.setUserNode(response);
        }

        TKLogger.logMsg("Credentials validated. User Node:" + ZaldeDor.getGridServer(),TKLogger.kTRACECONFIGURATION);
        TKLogger.logMsg("Checking Channels",TKLogger.kTRACECONFIGURATION);

        //1. Get the list of Channels we have
        TKChannelCreaterData existingChannels = ZaldeDor.getChannelsWithProps(false, null);

        //2. Check which required channels are missing on the server
        TKChannelCreaterData toCreate = null;
        // A null channel list means none are known, so every required name is queued. Each of the
        // twelve blocks adds one definition to a batch that is created on first need, so toCreate
        // stays null when nothing is missing.
        if (existingChannels == null || existingChannels.getChannel("GPS") == null) {
            Channel ch = ChannelManager.getChannel("GPS");
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel("RAWGPS") == null) {
            Channel ch = ChannelManager.getChannel("RAWGPS");
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel("RAWGPSEXTRA") == null) {
            Channel ch = ChannelManager.getChannel("RAWGPSEXTRA");
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel(TKConstants.META_BLOG) == null) {
            Channel ch = ChannelManager.getChannel(TKConstants.META_BLOG);
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel(TKConstants.COMMENTS) == null) {
            Channel ch = ChannelManager.getChannel(TKConstants.COMMENTS);
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel(TKConstants.PICTURES) == null) {
            Channel ch = ChannelManager.getChannel(TKConstants.PICTURES);
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel(TKConstants.AUDIOS) == null) {
            Channel ch = ChannelManager.getChannel(TKConstants.AUDIOS);
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel(TKConstants.VIDEOS) == null) {
            Channel ch = ChannelManager.getChannel(TKConstants.VIDEOS);
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel(TKConstants.TH_PICTURES) == null) {
            Channel ch = ChannelManager.getChannel(TKConstants.TH_PICTURES);
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel(TKConstants.TH_VIDEOS) == null) {
            Channel ch = ChannelManager.getChannel(TKConstants.TH_VIDEOS);
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel(TKConstants.HEADINGS) == null) {
            Channel ch = ChannelManager.getChannel(TKConstants.HEADINGS);
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        if (existingChannels == null || existingChannels.getChannel("LOG") == null) {
            Channel ch = ChannelManager.getChannel("LOG");
            if (toCreate == null) toCreate = new TKChannelCreaterData();
            toCreate.addChannel(ch.getDefinition());
        }

        //3. If we have channels to create, do it now
        if (toCreate != null) {
            // All missing channels go in one request; a null or error response ends setup before
            // the logged-in state is set.
            String response = ZaldeDor.createChannels(toCreate, null);
            if (response == null || ZaldeDor.isErrorMessage(response)) {
                displayError(TKApp.getCtx().getString(R.string.error_creating_channels),
                        response == null ? TKApp.getCtx().getString(R.string.unknown_error) : ZaldeDor.getErrorMessage(response));
                DataModelHelper.setIsInitializing(false);
                return;
            }
        }

        DataModelHelper.setIsInitializing(false);

        // Reached only after the credentials were validated and no channel creation failed.
        ConnectionManager.setCurrentState(ConnectionManager.CON_STATE_LOGGED_IN);

    }

    /**
     * Requires UserNodeRequestTime to hold a number, as checked in useTKUser. For example, an
     * elapsed 2000 leaves 1600, giving a delay of (1 + 1600) * 1000 = 1,601,000 ms. If more than
     * 3600 has elapsed, the remaining time is forced to 1, giving 2,000 ms.
     */
    private static void startCheckTimer() {
        String val = SettingsUtils.getValue("UserNodeRequestTime");
        double abs = Double.parseDouble(val);
        double dif = ZaldeDor.currentAbscissa() - abs;
        dif = 3600 - dif; // 1 Hour - dif = time remaining
        if (dif < 0) {
            dif = 1; // negative remaining time: wait one second
        }

        // A daemon timer does not keep the process alive. The task cancels its own timer after one
        // run, and useTKUser then runs on the timer thread.
        final Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
           @Override
            public void run() {
            timer.cancel();
            useTKUser(USER_ID, USER_PWD);
           }
        }, (long)((1 +dif) * 1000) ) ;
    }

    /************************************************************/
    /* Create a user account */
    public static String createUser(String pwd, String email, String region) {
        // The device's default language code is sent along with the new account.
        return ZaldeDor.createUser(pwd, email, region, Locale.getDefault().getLanguage(),null);
    }

    /************************************************************/
    /*   Display message if required */
    public static void displayError(String title, String msg) {
        // In silent mode the alert is skipped entirely; nothing else is done with the title or
        // message here.
        if (!DataModelHelper.isSilent()) {
            UIHelper.showAlert(title, msg);
        }
    }

    /************************************************************/
    /* Account activation */

    public static void sendAccountActivationMail() {
        ZaldeDor.sendAccountActivationMail(SettingsUtils.getUserId());
    }

    /************************************************************/
    /* User registration utilities */

    public static String getDNSAlias() {
        String userNode = SettingsUtils.getUserNode();
        // A missing node is fetched with the false flag and stored, even when the fetch returns
        // null.
        if (userNode == null) { // ask user node
            userNode = ZaldeDor.getUserNode(false);
            SettingsUtils.setUserNode(userNode);
        }
        return userNode == null ? null : userNode.split("//")[1].split("\\.")[0];
    }
}
