package com.teldafen.syncer;

import android.util.Log;

import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.utils.TKLog;
import com.zaldedor.library.utils.ThreadPool;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Parent class to the syncers.
 * One can make a syncer extending this one and setting it
 * in the controller, and when the channel gets points, the syncer will sync if needed.
 * 
 *
 */
public class AbstractSyncer implements Runnable {

  //Status
  private boolean isStopped;
  // Set once the running cycle has armed its next run, so the catch in run() never arms a second.
  private volatile boolean cycleEnded;
  
  //CONSTRUCTORS
  
  protected AbstractSyncer() {
    super();
    
    // Only read at the start of run(). A cycle already under way finishes, and the next scheduled
    // run disposes instead of syncing.
    isStopped = false;
  }
  
  //METHODS
  
  /**
   * Call this method to release the memory used by the syncer when you don't use it anymore
   */
  public void dispose() {
    // DO NOTHING
  }
  
  /**
   * @return false by default by should be overridden in subclasses
   */
  public boolean hasSomethingToSync() {
    Log.w("SYNCER", "hasSomethingToSync should be overriden in " + getClass().getName());
    
    return false;
  }
  
  /**
   * @return true by default if the online mode is enabled
   */
  public boolean shouldRun() {
    return SettingsUtils.isOnlineMode();
  }
  
  /**
   * Subclasses should return a user-defined name to identify this Syncer.
   * 
   * @return the syncer name
   */
  public String getSyncerName() {
    return "AbstractSyncer:" + getClass().getName();
  }
  
  /**
   * Call this method to stop the syncer.<br />
   * The Syncer will be disposed automatically the first time a sync will be called.
   */
  public void stop() {
    TKLog.w("SYNCER", "Syncer " + getSyncerName() + " will stop.");
    
    isStopped = true;
  }
  
  //TEMPLATE METHODS
  
  /**
   * Template method to dispose the syncer. Default implementation calls dispose()
   */
  protected void doStop() {
    dispose();
  }
  
  /**
   * Template method to check if something to sync exists.<br />
   * Subclasses should override this method in subclasses.<br />
   * Default implementation only logs a warning.
   */
  protected void startCheckingSomethingToSync() {
    Log.w("SYNCER", "startCheckingSomethingToSync should be overriden in " + getClass().getName());
  }
  
  /**
   * Template method to call to start the whole sync process.<br />
   * Default implementation send the Sync Runnable to the ThreadPool for running.
   */
  protected void sync() { 
    // The sync runs on a pool thread, so callers return at once, including the Timer task below.
    ThreadPool.execute(this);
  }
  
  /**
   * Template method for running the Syncer.<br />
   * Default implementation calls {@link #doSync()} and calls {@link #currentSyncingEnded(false)} if syncing failed.
   */
  protected void doRun() {
    // false means no request was sent, so no server callback will end this cycle; ending it here
    // schedules the next attempt.
    if(!doSync()) {
      currentSyncingEnded(false);
    }
  }
  
  /**
   * Call this method from subclasses when the syncing is done
   * Schedules a new sync for the same channel.
   * 
   * @param shouldContinue if there are more points to sync
   */
  protected void currentSyncingEnded(boolean shouldContinue) {
    // true chains straight into the next doRun() on the same thread, with no delay and no
    // stopProcessing, so a backlog is drained batch by batch.
    if(shouldContinue) {
      doRun();
    }else {
      cycleEnded = true;
      // The delay is in milliseconds. The logs use integer division, so 60000 shows as 60 and 1500
      // as 1.
      final long delay = SyncerManager.getSyncingDelay();
      
      TKLogger.logMsg("Syncer (" + getSyncerName() + ") will sync again in " + (delay/1000) + " seconds", TKLogger.kTRACESYNCER);
      Log.w("SYNCER", "Syncer (" + getSyncerName() + ") will sync again in " + (delay/1000) + " seconds");
      
      // Each idle cycle arms a one-shot timer. Its task only calls sync(), which hands the work
      // back to the ThreadPool.
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {

        @Override
        public void run() {
          Log.w("SYNCER", "Scheduled sync for " + getSyncerName() + " in " + (delay/1000) + " seconds");
          timer.cancel();
          
          sync();
        }
      }, delay);
      
      SyncerManager.stopProcessing(this);
    }
  }
  
  /**
   * Subclasses should override it to send their data to the server.<br />
   * 
   * @return true if a request was sent
   */
  protected boolean doSync() {
    Log.w("SYNCER", "doSync should be overriden in " + getClass().getName());
    
    return false;
  }
  
  @Override
  public void run() {
    // A stopped syncer disposes and schedules nothing more, which ends the chain of timers.
    if(isStopped) {
      TKLogger.logMsg("Syncer " + getSyncerName() + " stopped", TKLogger.kTRACESYNCER);
      
      doStop();
    }else {
      // Each branch below ends processing: the first two directly, the last through
      // currentSyncingEnded(false) once a cycle ends.
      cycleEnded = false;
      SyncerManager.startProcessing(this);
      
      try {
        if(!shouldRun()) {
          TKLogger.logMsg("Syncer (" + getSyncerName() + ") should not run", TKLogger.kTRACESYNCER);
          Log.w("SYNCER", "Syncer (" + getSyncerName() + ") should not run");
          
          currentSyncingEnded(false);
          SyncerManager.stopProcessing(this);
        }else if(!hasSomethingToSync()) {
          TKLogger.logMsg("Syncer (" + getSyncerName() + ") has nothing to sync", TKLogger.kTRACESYNCER);
          Log.w("SYNCER", "Syncer (" + getSyncerName() + ") has nothing to sync");
          
          // No timer is armed here. startCheckingSomethingToSync() either syncs now or waits for
          // new points.
          startCheckingSomethingToSync();
          SyncerManager.stopProcessing(this);
        }else {
          TKLogger.logMsg("Syncer (" + getSyncerName() + ") run", TKLogger.kTRACESYNCER);
          Log.w("SYNCER", "Syncer (" + getSyncerName() + ") run");
          
          doRun();
        }
      }catch(Throwable t) {
        Log.w("SYNCER", t);
        if(!cycleEnded) {
          currentSyncingEnded(false);
        }
      }
    }
  }
  
}
