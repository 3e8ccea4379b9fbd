/*
 * Retries a background login every 60 seconds while the user account is still unavailable after a
 * data-model configuration ends. The single instance joins the data-model listeners only between
 * startDataModelChecker and stopDataModelChecker. A configurationEnded event schedules a timed
 * check, which either reschedules itself when offline or busy, or logs in on the thread pool. ping
 * fetches the user node off the calling thread.
 */
package com.teldafen.models;

import android.util.Log;

import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.utils.ThreadPool;

import java.util.Timer;
import java.util.TimerTask;

public class AppChecker implements DataModelHelper.Listener,ZaldeDor.Listener {

    public static void startDataModelChecker(){
        instance.start();
    }

    public static void stopDataModelChecker(){
        instance.stop();
    }

    public static void ping(){
        instance._ping();
    }

    /**
     * Created when the class loads. The constructor registers it with ZaldeDor, so there is one such
     * listener per process.
     */
    private static AppChecker instance = new AppChecker();

    private static final String LOG = AppChecker.class.getSimpleName();
    private static final int CHECK_DELAY = 60;
    
    /**
     * Set from the start of a background login until the next configurationEnded; while set, timed
     * checks reschedule instead of starting a second login.
     */
    private boolean isRunning   = false;
    /**
     * Silent-mode setting saved before a login forces silent mode on, put back in
     * configurationEnded.
     */
    private boolean silentModeToRestore;
    private Timer timer;
    private boolean isListening = false;
    
    private AppChecker(){
        ZaldeDor.addListener(this);
    }

    public void dispose(){
        ZaldeDor.removeListener(this);
    }

    @Override
    public void gridServerChanged() {
        Log.d(LOG, "Grid server changed to " + ZaldeDor.getGridServer());
    }

    @Override
    public void mainServerChanged() {
        Log.d(LOG, "Main server changed to " + ZaldeDor.getMainServer());
    }

    private void start(){

        if(!isListening){
            isListening = true;
            DataModelHelper.addListener(this);
        }
    }

    private void stop(){

        if(isListening){
            isListening = false;
            DataModelHelper.removeListener(this);

            // Locks the same monitor as scheduleNextCheck, so cancelling cannot interleave with
            // scheduling.
            synchronized(this){
                if(timer != null){
                    timer.cancel();
                    timer = null;
                }
            }

        }

    }

    /**
     * True only when no account is available, the data model is not initializing and main
     * configuration is done; every other case logs why and returns false.
     */
    private boolean shouldCheckConfig(){

        boolean shouldCheck = false;

        if(ConnectionManager.isUserAccountAvailable()){
            TKLogger.logMsg("AppChecker: Config All Good!", TKLogger.kTRACECONFIGURATION);
        } else if(DataModelHelper.isInitializing()){
            TKLogger.logMsg("AppChecker: Stop (DataModel is " + "initializing)", TKLogger.kTRACECONFIGURATION);
        } else if(!SettingsUtils.isMainConfigDone()){
            TKLogger.logMsg("AppChecker: Stop (Missing Credentials)", TKLogger.kTRACECONFIGURATION);
        } else {
            shouldCheck = true;
        }

        return shouldCheck;
    }

    /**
     * True when the internet is unreachable or a login is in progress, so the caller waits another
     * 60 seconds.
     */
    private boolean shouldRescheduleCheckConfig(){

        boolean reschedule = true;

        if(!StatusHelper.isInternetReachable(null)){
            TKLogger.logMsg("AppChecker: Retry in 60 seconds (no connection)", TKLogger.kTRACECONFIGURATION);
        } else if(isRunning){
            TKLogger.logMsg("AppChecker: Retry in 60 seconds (already running", TKLogger.kTRACECONFIGURATION);
        } else {
            reschedule = false;
        }

        return reschedule;
    }

    /**
     * Cancels any earlier timer, so at most one check is pending; 60 * 1000L gives 60,000 ms.
     */
    private synchronized void scheduleNextCheck(){

        if(timer != null){
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override public void run() {
                checkConfiguration();
            }
        }, CHECK_DELAY * 1000L);

    }

    /**
     * Runs on the timer thread; if the account is available or setup is incomplete it schedules
     * nothing further.
     */
    private void checkConfiguration(){

        if(shouldCheckConfig()){

            if(shouldRescheduleCheckConfig()){
                //Reschedule
                scheduleNextCheck();
            } else {
                TKLogger.logMsg("AppChecker: Check in Background", TKLogger.kTRACECONFIGURATION);
                ThreadPool.execute(new Runnable() {
                    @Override public void run() {
                        doCheckConfiguration();
                    }
                });
            }

        }

    }

    /**
     * Silent mode is restored only by configurationEnded, which checks isRunning first.
     */
    private void doCheckConfiguration(){
        isRunning = true;
        silentModeToRestore = DataModelHelper.isSilent();
        DataModelHelper.setSilentMode(true);
        TKLogger.logMsg("AppChecker: logging " + SettingsUtils.getUserId() + " ...", TKLogger.kTRACECONFIGURATION);
        ConnectionManager.connect();

        if(ConnectionManager.isUserAccountAvailable()){
            TKLogger.logMsg("AppChecker: Login OK", TKLogger.kTRACECONFIGURATION);
            String email = ConnectionManager.retrieveUserEmail();
            if(email != null){
                TKLogger.logMsg("AppChecker: emailRetrieved (" + email + ")", TKLogger.kTRACECONFIGURATION);
            } else {
                TKLogger.logMsg("AppChecker: could not get email", TKLogger.kTRACECONFIGURATION);
            }
            ConnectionManager.ensureServerURL();
        } else {
            TKLogger.logMsg("AppChecker: could not login user", TKLogger.kTRACECONFIGURATION);
        }

    }

    public interface Listener{
        public void configurationEnded();
    }

    @Override
    public void configurationStarted() {
    }

    @Override
    public void configurationEnded() {

        // Restores silent mode only when this class started the login, so other configuration ends
        // keep the current mode.
        if(isRunning){
            DataModelHelper.setSilentMode(silentModeToRestore);
        }

        isRunning = false;
        TKLogger.logMsg("AppChecker: Config ended,  check it", TKLogger.kTRACECONFIGURATION);

        // With the account still unavailable and setup complete, another attempt is timed for 60
        // seconds later.
        if(shouldCheckConfig()){
            TKLogger.logMsg("AppChecker: Config not initialized,  check in 60 seconds", TKLogger.kTRACECONFIGURATION);
            scheduleNextCheck();
        }

    }

    /**
     * Failures fetching the user node are caught and logged on the pool thread rather than
     * reaching the caller.
     */
    private void _ping(){
        ThreadPool.execute(new Runnable() {
            @Override public void run() {
                try {

                    SettingsUtils.getUserNode();

                } catch (Throwable t) {
                    Log.e(LOG, "Error while Ping", t);
                }
            }
        });
    }
}
