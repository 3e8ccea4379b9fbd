/*
 * Tracks the app's link to the remote account service through one eagerly built singleton whose
 * static methods forward to instance methods. The integer connection state climbs from
 * CON_STATE_NOTHING to CON_STATE_LOGGED_IN_WITH_EMAIL, and each real change starts or stops the
 * syncer and notifies Listener objects. ConnectionProcessListener objects receive the step codes
 * of a running connect, disconnect or account creation. initManager and connect hand their work to
 * ThreadPool, while doInitManager, doConnect and _disconnect serialize on the instance lock.
 * conError keeps the result of the last attempt for getConnectionError.
 */
package com.teldafen.models;

import android.content.Intent;
import android.util.Log;

import com.teldafen.activities.UIHelper;
import com.teldafen.activities.settings.SettingsStore;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.rtchat.RTChatModel;
import com.teldafen.syncer.SyncerManager;
import com.teldafen.utils.GAHelper;
import com.teldafen.utils.StringUtils;
import com.teldafen.utils.TKLog;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKAccountStatus;
import com.zaldedor.library.utils.ThreadPool;

import java.util.ArrayList;
import java.util.Locale;

public class ConnectionManager
{
	public static final String TAG = ConnectionManager.class.getSimpleName();
	/**
	 * State codes are compared by size, so their order matters: isUserAccountAvailable and
	 * _setCurrentState treat 4 and 5 as logged in and everything below as not.
	 */
	public static final int CON_STATE_NOTHING = 0;
	public static final int CON_STATE_CRED_PROVIDED = 1;
    public static final int CON_STATE_CRED_INVALID = 2;
    public static final int CON_STATE_CRED_VALID = 3;
    public static final int CON_STATE_LOGGED_IN = 4;
    public static final int CON_STATE_LOGGED_IN_WITH_EMAIL = 5;
    public static final String ACTION__CONNECTION_REFRESH = "com.teldafen.connection_refresh";

    private static final String EMAIL_METADATA = "Email";
	/**
	 * Step codes handed to ConnectionProcessListener.processStep; CONNECTION_FINISHED also closes
	 * account creation and failed connects, not only successful ones.
	 */
	public static final int ACCOUNT_CREATED = 0;
    public static final int CREATING_ACCOUNT = 1;
	public static final int INITIATING_ACCOUNT_CREATION = 2;
	public static final int GETTING_EMAIL = 3;
	public static final int INITIATING_CONNECTION = 4;
	public static final int INITIATING_DISCONNECTION = 5;
	public static final int DISCONNECTION_FINISHED = 6;
	public static final int CONNECTION_FINISHED = 7;

    /**
     * Built at class load, so the static methods always have an instance to forward to.
     */
    private static ConnectionManager instance = new ConnectionManager();
	public static int getCurrentState(){
		return instance.currentState;
	}

	public static void setCurrentState(int val){
		instance._setCurrentState(val);
	}

	public static ConnectionError getConnectionError(){
		return instance.conError;
	}

	private int currentState = CON_STATE_NOTHING;
	private ConnectionError conError = ConnectionError.NOTHING;

	public enum ConnectionError
	{
		NOTHING, USER_ALREADY_EXISTS, USER_NOT_ACTIVATED, CONNECTION, ACTIVATION_MAIL, USER_UNKNOWN
	}

	/**
	 * True for CON_STATE_LOGGED_IN and CON_STATE_LOGGED_IN_WITH_EMAIL only, since they are the two
	 * highest codes.
	 */
	public static boolean isUserAccountAvailable()
	{
		return getCurrentState() >= CON_STATE_LOGGED_IN;
	}

	/**
	 * Returns at once; the state check and any connection run on a pool thread.
	 */
	public static void initManager()
	{
		ThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				instance.doInitManager();
			}
		});
	}

    private ConnectionManager()
    {
    }

	/**
	 * On the first change that finds the internet reachable it unregisters itself and starts a
	 * connect. _disconnect also removes it, so a pending wait cannot reconnect after the user went
	 * offline.
	 */
	private StatusHelper.Listener waitingForNetworkToConnect = new StatusHelper.Listener(){
		@Override
		public void connectivityChanged() {
			if (StatusHelper.isInternetReachable()) {
				StatusHelper.removeListener(waitingForNetworkToConnect);
				_connect();
			}
		}
	};

	public interface Listener
	{
		public void connectionStateChanged();
		public void userEmailRetrieved();
	}

	public interface ConnectionProcessListener
	{
		public void processStep(int step);
	}

	private ArrayList<Listener> listeners = new ArrayList();
	private ArrayList<ConnectionProcessListener> processListeners = new ArrayList();

	public static void addListener(Listener l)
	{
		synchronized(instance.listeners){
			instance.listeners.add(l);
		}
	}
	public static void removeListener(Listener l)
	{
		synchronized(instance.listeners){
			instance.listeners.remove(l);
		}
	}
	public static void addProcessListener(ConnectionProcessListener l)
	{
		synchronized(instance.processListeners){
			instance.processListeners.add(l);
		}
	}
	public static void removeProcessListener(ConnectionProcessListener l)
	{
		synchronized(instance.processListeners){
			instance.processListeners.remove(l);
		}
	}

	/**
	 * Listeners run on the caller's thread while the list lock is held.
	 */
	private void fireConnectionStep(int step){
		synchronized (processListeners){
			for (ConnectionProcessListener l: processListeners){
				l.processStep(step);
			}
		}
	}

	/**
	 * Logs every call but acts only on a real change, so setting the same state twice neither
	 * restarts or stops the syncer nor notifies listeners.
	 */
	private void _setCurrentState(int val)
	{
		TKLog.i(TAG, "Current state set to " + val);
		if (currentState != val) {
            currentState = val;
            if (currentState >= CON_STATE_LOGGED_IN){
                SyncerManager.start();
                TKLogger.logMsg("Configuration validated,  Syncer started", TKLogger.kTRACECONFIGURATION);
                Log.i("ConnectionManager", "Configuration validated,  Syncer started");
            }else{
                SyncerManager.stop();
            }
            // Code 0 maps to connectionStateChanged in fireEvent.
            fireEvent(0);
        }
	}

	/**
	 * Without finished main configuration the state drops to CON_STATE_NOTHING. With it, the state
	 * becomes CON_STATE_CRED_PROVIDED and, in online mode, a connect starts now or waits for the
	 * network.
	 */
	private void doInitManager()
	{
		synchronized(this)
		{
			if(SettingsUtils.isMainConfigDone())
			{
				setCurrentState(CON_STATE_CRED_PROVIDED);
				if(SettingsUtils.isOnlineMode())
				{
					if(StatusHelper.isInternetReachable())
					{
						_connect();
					}
					else
					{
						Log.w(TAG, "Network unavailable, will connect later.");
						StatusHelper.addListener(waitingForNetworkToConnect);
					}
				}
			}
			else
			{
				setCurrentState(CON_STATE_NOTHING);
			}
		}
	}

	public static void connect(){
		instance._connect();
	}
	public static void disconnect(){
		instance._disconnect();
	}
	public static boolean createUser(){
		return instance._createUser();
	}
	public static void ensureServerURL() {
		// Nothing to do -> will be done on connect
	}
	public static void resetUserEmail() {
		SettingsStore.setEmail(null);
		SettingsUtils.setEmail(null);
	}
	/**
	 * Defaults to fromServer true, which clears the stored email first and so forces a metadata
	 * lookup.
	 */
	public static String retrieveUserEmail() {
		return retrieveUserEmail(true);
	}
	public static String retrieveUserEmail(boolean fromServer) {
		return instance._retrieveUserEmail(fromServer);
	}

	/**
	 * Any Throwable from doConnect becomes ConnectionError.CONNECTION plus a CONNECTION_FINISHED
	 * step, so process listeners see an end even on failure.
	 */
	private void _connect()
	{
		ThreadPool.execute(new Runnable(){
			@Override
			public void run() {
				try {
					doConnect();
				}catch(Throwable t){
					conError = ConnectionError.CONNECTION;
					fireConnectionStep(CONNECTION_FINISHED);
					Log.w("ConnectionManager", t);
				}
			}
		});
	}

	private void doConnect() {
        synchronized (this){
            TKLog.i(TAG, "doConnect with state" + currentState);
            // Being already logged in counts as done: only CONNECTION_FINISHED is fired and
            // conError keeps its previous value.
            if (currentState >= CON_STATE_LOGGED_IN) {
                Log.i("ConnectionManager", "App already connected to network");
                fireConnectionStep(CONNECTION_FINISHED);
                return;
            }

            // Cleared at the start of each attempt so getConnectionError reports only this one.
            conError = ConnectionError.NOTHING;
            fireConnectionStep(INITIATING_CONNECTION);

            TKLogger.logMsg("Connecting App to network", TKLogger.kTRACECONFIGURATION);
            Log.i("ConnectionManager", "Connecting App to network");
            ChannelManager.resetFullyQualifiedChannelIDs();
            SettingsUtils.setOnlineMode(true);
            // setPlatform calls resetConnection, which stops the syncer, clears the user and drops
            // the state to CON_STATE_NOTHING before the account status is checked.
            setPlatform(SettingsUtils.getTKServer());

            ZaldeDor.setOnline();
            ZaldeDor.setApiVersionToUse("/api/latest");
            AppChecker.startDataModelChecker();
            // The switch maps status to state and error. UNKNOWN gives CRED_INVALID with
            // USER_UNKNOWN, and NOT_ACTIVATED gives CRED_VALID with USER_NOT_ACTIVATED. ACTIVATED
            // leaves conError as NOTHING, and any other status gives CRED_INVALID with CONNECTION.
            TKAccountStatus status = getOrRefreshAccountValidationStatus(SettingsUtils.getUserId());
            switch (status) {
                case UNKNOWN:
                    setCurrentState(CON_STATE_CRED_INVALID);
                    conError = ConnectionError.USER_UNKNOWN;
                    break;
                case NOT_ACTIVATED:
                    setCurrentState(CON_STATE_CRED_VALID);
                    conError = ConnectionError.USER_NOT_ACTIVATED;
                    break;
                case ACTIVATED:
                    GAHelper.signIn();
                    UserManager.initUserAccount();
                    // The follow-up work runs only if the state is at or above CON_STATE_LOGGED_IN
                    // after initUserAccount; otherwise the connect finishes with no error set.
                    if (isUserAccountAvailable()) {
                        // With no stored email the lookup goes to the server; a found email raises
                        // the state to CON_STATE_LOGGED_IN_WITH_EMAIL.
                        if (StringUtils.isEmptyString(SettingsUtils.getEmail())) {
                            fireConnectionStep(GETTING_EMAIL);
                            retrieveUserEmail();
                        }
                        RTChatModel.updateNickname();
                        ZaldeDor.setUserMetadata("UserLocale", Locale.getDefault().getLanguage(), null);
                        // Sent through the current activity so that receivers of
                        // ACTION__CONNECTION_REFRESH reload.
                        UIHelper.getCurrentActivity().sendBroadcast(new Intent(ACTION__CONNECTION_REFRESH));
                    }
                    break;
                default:
                    setCurrentState(CON_STATE_CRED_INVALID);
                    conError = ConnectionError.CONNECTION;
                    break;
            }
            fireConnectionStep(CONNECTION_FINISHED);
        }
	}



	private void _disconnect()
	{
		synchronized(this)
		{
			// Removed first so a connect waiting for the network is cancelled even when the app is
			// already offline.
			StatusHelper.removeListener(waitingForNetworkToConnect);
			if(!SettingsUtils.isOnlineMode())
			{
				Log.i("ConnectionManager", "App already disconnected from network");
				fireConnectionStep(DISCONNECTION_FINISHED);
				return;
			}
			GAHelper.signOut();
			fireConnectionStep(INITIATING_DISCONNECTION);
			TKLogger.logMsg("Disconnecting App from Network", TKLogger.kTRACECONFIGURATION);
			Log.i("ConnectionManager", "Disconnecting App from network");

			// The state falls back to what doInitManager would set offline. The explicit syncer
			// stop below covers the case where the state already held that value, because
			// setCurrentState then changes nothing.
			if(SettingsUtils.isMainConfigDone())
			{
				setCurrentState(CON_STATE_CRED_PROVIDED);
			}
			else
			{
				setCurrentState(CON_STATE_NOTHING);
			}

			SettingsUtils.setOnlineMode(false);
			SyncerManager.stop();
            AppChecker.stopDataModelChecker();
            ZaldeDor.setOffline();
			fireConnectionStep(DISCONNECTION_FINISHED);
		}
	}

	/**
	 * Code 0 calls connectionStateChanged and 1 calls userEmailRetrieved; any other code is
	 * ignored.
	 */
	private void fireEvent(int event){
		synchronized (listeners){
			for(Listener l: listeners){
				switch(event){
					case 0:
						l.connectionStateChanged();
						break;
					case 1:
						l.userEmailRetrieved();
						break;
				}
			}
        }
    }

	/**
	 * The reset always runs first; only the platform configuration result is returned.
	 */
	private boolean setPlatform(String platform)
	{
		resetConnection();
		return ServerHelper.configureForPlatform(platform);
	}

	/**
	 * Leaves no user or grid node set and the state at CON_STATE_NOTHING, so a later connect must
	 * go through the full status check again.
	 */
	public static void resetConnection()
	{
		SyncerManager.stop();
        ChannelManager.resetFullyQualifiedChannelIDs();
		ZaldeDor.setUserNodeForGridCalls(null);
		ZaldeDor.setUser(null);
		setCurrentState(CON_STATE_NOTHING);
	}


	/**
	 * Runs on the caller's thread, outside the instance lock, blocking on each server call. Each
	 * later stage runs only while conError is still NOTHING, so the first failure decides the
	 * error. A null status gives CONNECTION, an activated user gives USER_ALREADY_EXISTS with
	 * CRED_INVALID, and an unactivated user gives USER_NOT_ACTIVATED. A failed creation gives
	 * CONNECTION and a failed mail gives ACTIVATION_MAIL.
	 */
	private boolean _createUser()
	{
        conError = ConnectionError.NOTHING;
        fireConnectionStep(INITIATING_ACCOUNT_CREATION);
        ZaldeDor.setOnline();
		SyncerManager.stop();
		String userId = SettingsUtils.getUserId();
		String pwd    = SettingsUtils.getPwd();
		String email = SettingsUtils.getEmail();
		String region = ServerHelper.getRegionCode(SettingsUtils.getUserRegion());
		ZaldeDor.setApiVersionToUse("/api/latest");
		ZaldeDor.setUser(userId);
        ZaldeDor.useUserLevelCredentials(pwd);

        // Creation goes ahead only when the status is neither null, ACTIVATED nor NOT_ACTIVATED.
        TKAccountStatus status = ZaldeDor.getAccountActivationStatus(userId);
		if(status==null){
            conError = ConnectionError.CONNECTION;
        } else {
		// Check user not already existing
        // --------------------------------------------------------------------
        switch (status){
            case ACTIVATED:
                setCurrentState(CON_STATE_CRED_INVALID);
                conError = ConnectionError.USER_ALREADY_EXISTS;
                break;
            case NOT_ACTIVATED:// User exists but is not activated
                conError = ConnectionError.USER_NOT_ACTIVATED;
                break;
            default:
                    // The user doesn't exist, let's continue
                    break;
        }
        }
        // --------------------------------------------------------------------

        // Create user
        // --------------------------------------------------------------------
        if (conError == ConnectionError.NOTHING) {
            fireConnectionStep(CREATING_ACCOUNT);
            String res = UserManager.createUser(pwd, email, region);
            if (ZaldeDor.isErrorMessage(res))
                conError = ConnectionError.CONNECTION;
        }
        // --------------------------------------------------------------------

        // Send activation mail
        // --------------------------------------------------------------------
        if (conError == ConnectionError.NOTHING) {
            String res = ZaldeDor.sendAccountActivationMail(email);
            if (ZaldeDor.isErrorMessage(res))
                conError = ConnectionError.ACTIVATION_MAIL;
        }
        // --------------------------------------------------------------------

        if (conError == ConnectionError.NOTHING)
            setCurrentState(CON_STATE_CRED_VALID);

        // Fired on success and failure alike; the return value is true only when no stage set an
        // error.
        fireConnectionStep(CONNECTION_FINISHED);

        return (conError == ConnectionError.NOTHING);
    }

    /**
     * Settings are read first, and the "Email" metadata entry only when they hold nothing; an
     * empty or error reply becomes null. A found email is trimmed, saved to both settings stores
     * and announced through userEmailRetrieved. It upgrades the state to
     * CON_STATE_LOGGED_IN_WITH_EMAIL only when the user is already logged in.
     */
    private String _retrieveUserEmail(boolean fromServer) {
        if (fromServer)
            resetUserEmail();

        String email = SettingsUtils.getEmail();
        boolean retrievedFromSettings = true;
        try {
            if (StringUtils.isEmptyString(email)) {
                email = ZaldeDor.getUserMetaDataForKey(EMAIL_METADATA, null);
                retrievedFromSettings = false;
                if (StringUtils.isEmptyString(email) || ZaldeDor.isErrorMessage(email)) {
                    TKLogger.logMsg("Unable to get User Email: " + ZaldeDor.getErrorMessage(email), TKLogger.kTRACEERRORS);
                    email = null;
                }
            }
            if (!StringUtils.isEmptyString(email)) {
                TKLogger.logMsg("User Email retrieved from " + (retrievedFromSettings ? "settings" : "server") + ": " + email, TKLogger.kTRACECONFIGURATION);
                if (isUserAccountAvailable())
                    _setCurrentState(CON_STATE_LOGGED_IN_WITH_EMAIL);

                email = email.trim();
                SettingsStore.setEmail(email);
                SettingsUtils.setEmail(email);
                fireEvent(1);
            }
        } catch (Throwable t) {
            TKLogger.logMsg("Unable to get User Email: " + t.getMessage(), TKLogger.kTRACEERRORS);
            Log.e("ConnectionManager", "Error getting Email", t);
        }
        // After a caught Throwable this is whatever email held at that moment, such as the value
        // read from settings.
        return email;
    }

    /**
     * Only an ACTIVATED status is reused from settings. Any other cached status triggers a server
     * query whose result replaces the cache, so once activation is seen no further query is made.
     */
    public static TKAccountStatus getOrRefreshAccountValidationStatus(String buyerId)
	{
		TKAccountStatus status = SettingsUtils.getAccountValidationStatus();
		if(status != TKAccountStatus.ACTIVATED)
		{
			status = ZaldeDor.getAccountActivationStatus(buyerId);
			SettingsUtils.setAccountValidationStatus(status);
		}
		return status;
	}

}
