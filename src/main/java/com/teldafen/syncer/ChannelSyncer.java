/*
 * Sends new points from one or more channels to the server in batches, one append operation per
 * channel, through ZaldeDor.sendValues. The syncer registers as a listener on each channel, so
 * newly added points set somethingToSync and restart it if it had gone idle. On each run, doSync
 * builds a message from the points after each channel's last synced abscissa. requestDone pairs
 * the server's answer with the message's operations entry by entry, advances each successful
 * channel's stored abscissa, and calls currentSyncingEnded(true) to send the next batch at once.
 * When nothing is left, or a send or answer fails, currentSyncingEnded(false) schedules the next
 * run after the syncing delay.
 */
package com.teldafen.syncer;

import android.util.Log;

import com.teldafen.models.DataBuffer;
import com.teldafen.models.DataPoint;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.StatusHelper;
import com.teldafen.models.TKLogger;
import com.teldafen.models.acq.Channel;
import com.teldafen.models.acq.ChannelManager;
import com.teldafen.models.blog.BlogObjectManager;
import com.teldafen.models.blog.TKBlogObject;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKChannel;
import com.zaldedor.library.data.TKDataPoint;
import com.zaldedor.library.data.TKDataSet;
import com.zaldedor.library.data.TKValueOperation;
import com.zaldedor.library.data.TKValuesMessage;

import java.util.ArrayList;

/**
 * Base Syncer that will sync Data to channel with the ZaldeDor
 * 
 *
 */
public class ChannelSyncer extends AbstractServerSyncer implements Channel.Listener {

  
  //Status
  protected String[] channels;
  
  //Whether there are points waiting to be synced
  protected boolean somethingToSync;
  
  //Points that are currently being sent (before knowing if they are successfully received by the server)
  protected TKValuesMessage currentMessage;
  
  //Set when the syncer went idle and has to be restarted once new points are acquired
  protected boolean needToRestartSyncer;
  
  //CONSTRUCTOR
  
  public ChannelSyncer(String[] channels) {
    super();
    
    this.channels = channels;
    
    somethingToSync = false;
    needToRestartSyncer = false;
    
    // Each id must resolve to a channel in ChannelManager, since addListener is called on the
    // result directly.
    for(String chId : this.channels) {
      Channel ch = ChannelManager.getChannel(chId);
      ch.addListener(this);
    }
  }

  
  /* (non-Javadoc)
   * @see com.teldafen.syncer.AbstractSyncer#dispose()
   */
  @Override
  public void dispose() {
    // Unregisters from the same channels the constructor registered on; channels is nulled last
    // because this loop reads it.
    for(String chId : this.channels) {
      Channel ch = ChannelManager.getChannel(chId);
      ch.removeListener(this);
    }
    
    currentMessage = null;
    
    super.dispose();
    
    channels = null;
  }
  
  @Override
  public String getSyncerName() {
    // Only the first channel appears in the name, even when several are synced.
    return "ChannelSyncer for " + channels[0];
  }
  
  // HELPER
  
  /**
   * @return if there are points to sync in the channel
   */
  @Override
  public boolean hasSomethingToSync() {
    // Read by run() to choose between doRun and startCheckingSomethingToSync.
    return somethingToSync;
  }
  
  /**
   * Looks for unsynced points in the channels and starts a sync if some are found,
   * otherwise waits for new points to restart the syncer.
   */
  @Override
  protected void startCheckingSomethingToSync() {
    // Channels are checked in order, and the first one with points since its last synced abscissa
    // starts a new run through sync(), which hands this Runnable to the thread pool.
    for(String chId : this.channels) {
      Channel ch = ChannelManager.getChannel(chId);
      
      // Check for Points
      double abs = SettingsUtils.getLastSyncedAbscissaForChannel(chId);
      DataBuffer buf = ch.readPointsFromTo(abs, ZaldeDor.currentAbscissa());
      
      if(buf != null && buf.getPointsCount() > 0) {
        somethingToSync = true;
        sync();
        
        return;
      }
    }
    
    // No channel had pending points, so the syncer stays idle until newPointsAcquired sees this
    // flag and calls sync().
    needToRestartSyncer = true;
  }
  
  /**
   * Method to use in subclasss to handle new points to sync
   */
  protected void newPointsAcquired() {
    somethingToSync = true;
    
    // sync() is called only when the syncer had gone idle; otherwise setting somethingToSync is
    // enough for the next run to pick the points up.
    if(needToRestartSyncer) {
      needToRestartSyncer = false;
      
      sync();
    }
  }
  
  
  // METHODS TO SUBCLASSES CAN OVERRIDE
  
  /**
   * For each one of the channels, new points to sync will be searched and sent
   */
  @Override
  protected boolean doSync() {
    // The previous message is dropped, so requestDone pairs the answer with the operations of the
    // latest send only.
    currentMessage = null;
    
    int nbPtsToSend = 0;
    
    for(String chId : channels) {
      TKValueOperation op = syncChannel(chId);
      if(op != null) {
        if(currentMessage == null) {
          currentMessage = TKValuesMessage.emptyMessage();
        }
        
        currentMessage.addOperation(op);
        // Points are counted as values divided by the channel's point size, so 6 values with a
        // point size of 2 count as 3 points.
        nbPtsToSend += op.getNumericalValues().length/(ChannelManager.getChannel(chId).getDefinition().getPointSize());
      }
    }
    
    if(currentMessage == null) {
      // 0 point to sync
      TKLogger.logMsg("Syncer : Nothing to send in Channels", TKLogger.kTRACESYNCER);
      
      return false;
    }else {
      TKLogger.logMsg("Syncer : Sending " + nbPtsToSend + " point" + (nbPtsToSend > 1 ? "s ..." : "..."), TKLogger.kTRACESYNCER);
      Log.w("CHANNEL SYNCER", "Sending " + nbPtsToSend + " point" + (nbPtsToSend > 1 ? "s ..." : "..."));
      
      try {
        // Without internet the method returns false and doRun schedules a retry; the pending flag
        // is set before sendValues so it is already true when the callback runs.
        if(StatusHelper.isInternetReachable(null)) {
          setRequestPending(true);
          ZaldeDor.sendValues(currentMessage, this);
        }else {
          return false;
        }
        
      }catch(Throwable t) {
        // An error occured while sending data.
        Log.e("SYNCER", "Error while sending values:", t);
        TKLogger.logMsg("ERROR : Could not send points (" + t.getMessage() + ")", TKLogger.kTRACESYNCER);
      }
      
      return true;
    }
  }
  
  /**
   * @param channelId the ChannelId
   * @return Returns null if there is not any point to send in the channel.<br />
   * Else will return the TKValueOperation to send to the server.
   */
  protected TKValueOperation syncChannel(String channelId) {
    Channel ch = ChannelManager.getChannel(channelId);
    
    // Check for Points
    double lastAbs = SettingsUtils.getLastSyncedAbscissaForChannel(channelId);
    DataBuffer buf = ch.readPointsFromTo(lastAbs, ZaldeDor.currentAbscissa());
    
    Log.w("CHANNEL SYNCER", "Read Points to sync in channel " + channelId + " : " + (buf == null ? "null" : (""+buf.getPointsCount())));
    
    TKValueOperation res = null;
    
    if(buf == null || buf.getPointsCount() == 0) {
      // 0 point to sync
      
    }else {
      // There is some points
      // 1 load the points
      res = TKValueOperation.buildAppendOperationForChannel(channelId);
      
      ArrayList<DataPoint> pts = buf.getPoints();
      
      // Points are added until the operation reports it is full; the rest stay after the new
      // synced abscissa and go out in the next batch, which requestDone starts at once after a
      // success.
      for(int index = 0; index < pts.size() && !res.isFull(); index++) {
        DataPoint pt = pts.get(index);
        
        switch(ch.getDefinition().getChannelType()) {
          // numeric channel
          case TKChannel.TK_CHANNEL_NUMERICAL : {
            res.addNumericalValues(pt.getValues());
            break;
          }
          // blog text channels
          case TKChannel.TK_CHANNEL_TEXTUAL :
          case TKChannel.TK_CHANNEL_LARGE_TEXT : {
            TKBlogObject obj = BlogObjectManager.getBlogObjectAt(pt.getAbscissa());
            
            // Blog objects marked for delete are removed locally and left out of the operation
            // instead of being sent.
            if(obj != null && obj.isMarkedForDelete()) {
              BlogObjectManager.deleteBlogObject(pt.getAbscissa());
              
              TKLogger.logMsg("Syncer : 1 Blog object removed from local DB", TKLogger.kTRACESYNCER);
              Log.w("BLOG SYNCER", "1 Blog object removed from local DB");
              
            }else {
              res.addTextualPointAtAbscissa(pt.getText(), pt.getAbscissa());
            }
            
            break;
          }
          // Other channel types add nothing to the operation here.
          default: {
            // DO NOTHING FOR OTHER CHANNEL TYPES
          }
        }
      }
      
      // An operation with no numerical values becomes null, so doSync leaves that channel out of
      // the message.
      if(res.getNumericalValues().length == 0) {
        res = null;
        
      }else {
        Log.w("CHANNEL SYNCER", "Operation to sync in channel " + channelId + " : " + res.toXML());
      }
    }
    
    return res;
  }
  
  
  // ZaldeDor.Callback METHODS
  
  /* (non-Javadoc)
   * @see com.teldafen.syncer.AbstractServerSyncer#requestDone(java.lang.Object)
   */
  @Override
  protected void requestDone(Object o) {
    boolean res = true;
    
    try {
      
      String[] tmp = ZaldeDor.getSendErrorMessages((String)o);
      
      // tmp[i] is the server's result for operation i of currentMessage, so results must come in
      // the order the operations were added; a null entry means success.
      for(int i = 0; i < tmp.length; i++) {
        
        if(tmp[i] == null) {
          //SUCCESS
          TKValueOperation op = (TKValueOperation) currentMessage.getOperations().get(i);
          
          Channel ch = ChannelManager.getChannel(op.getChannelId());
          
          int nbPts = op.getNumericalValues().length/(ch.getDefinition().getPointSize());
          
          TKLogger.logMsg("SUCCESS : " + nbPts + " point" + (nbPts > 1 ? "s" : "") + " sent for channel " + op.getChannelId(), TKLogger.kTRACESYNCER);
          Log.w("CHANNEL SYNCER", "SUCCESS : " + nbPts + " point" + (nbPts > 1 ? "s" : "") + " sent for channel " + op.getChannelId());
          
          // 0 = append operation
          if(op.getOperation() == ZaldeDor.TK_APPEND) {
            // The first value of the last point is its abscissa: with values [10, 1.5, 20, 2.5]
            // and a point size of 2, the index is 4 - 2 = 2, giving 20, stored as 20.0001.
            double lastAbs = op.getNumericalValues()[op.getNumericalValues().length - ch.getDefinition().getPointSize()] + 0.0001;
            SettingsUtils.setLastSyncedAbscissaForChannel(op.getChannelId(), lastAbs);
            
            TKLogger.logMsg("Channel " + op.getChannelId() + " synced until " + ZaldeDor.abscissaToDate(lastAbs), TKLogger.kTRACESYNCER);
            Log.w("CHANNEL SYNCER", "Channel " + op.getChannelId() + " synced until " + lastAbs);
          }
          
        }else if(ZaldeDor.isOutOfBoundsAbscissa(tmp[i])) {
          
          TKValueOperation op = (TKValueOperation) currentMessage.getOperations().get(i);
          Channel ch = ChannelManager.getChannel(op.getChannelId());
          
          TKLogger.logMsg("Trying to recover from abscissa out of bounds ...", TKLogger.kTRACESYNCER);
          
          // On an out of bounds answer, the channel's last value is read from the server and
          // syncing restarts just past its abscissa, the first numerical value plus 0.0001.
          TKDataSet ds = ZaldeDor.readLastValue(ch.getDefinition().getChannelId(), null);
          
          if(ds != null && ds.getPoints().size() > 0) {
            TKDataPoint lastPt = (TKDataPoint) ds.getPoints().get(0);
            double abs = lastPt.getNumericalValues()[0] + 0.0001;
            
            SettingsUtils.setLastSyncedAbscissaForChannel(ch.getDefinition().getChannelId(), abs);
            TKLogger.logMsg("Recovery successful. Channel " + ch.getDefinition().getChannelId() + " now synced until " + ZaldeDor.abscissaToDate(abs), TKLogger.kTRACESYNCER);
          }else {
            TKLogger.logMsg("Recovery failed", TKLogger.kTRACEERRORS);
            
            res = false;
          }
          
        }else {
          // ERROR
          TKLogger.logMsg("ERROR : Unhandled error while sending points (" + tmp[i] + ")", TKLogger.kTRACEERRORS);
          
          // One failed operation marks the whole cycle failed, but each operation that succeeded
          // still keeps its advanced abscissa.
          res = false;
        }
      }
      
    }catch(Throwable t) {
      // A parse failure, or an answer with more entries than currentMessage has operations, ends
      // up here and fails the cycle.
      TKLogger.logMsg("ERROR : could not parse if the request was successful or not : " + t.getMessage(), TKLogger.kTRACEERRORS);
      Log.w("CHANNEL SYNCER", t);
      res = false;
    }
    
    // The base implementation does nothing.
    super.requestDone(o);
    
    if(res) {
      TKLogger.logMsg("Syncing cycle for channel " + getSyncerName() + " was successful, continue", TKLogger.kTRACESYNCER);
      Log.w("CHANNEL SYNCER", "Syncing cycle for channel " + getSyncerName() + " was successful, continue");
      
      // The next doSync reads whatever points remain; when none are left it returns false, so
      // doRun schedules the next run.
      somethingToSync = false;
      
      currentSyncingEnded(true);
    }else {
      TKLogger.logMsg("Syncing cycle for channel " + getSyncerName() + " failed, try again", TKLogger.kTRACESYNCER);
      Log.w("CHANNEL SYNCER", "Syncing cycle for channel " + getSyncerName() + " failed, try again");
      
      // Channels that failed keep their stored abscissa, so the scheduled run sends those points
      // again.
      currentSyncingEnded(false);
    }
  }
  
  
  /* (non-Javadoc)
   * @see com.teldafen.syncer.AbstractServerSyncer#processServerError(java.lang.String, boolean)
   */
  @Override
  protected void processServerError(String error, boolean showError) {
    super.processServerError(error, showError);
    
    // Called from onError after the pending flag is cleared; ending the cycle with false schedules
    // a retry after SyncerManager's delay, and BinaryChannelSyncer inherits this.
    currentSyncingEnded(false);
  }

  
  // CHANNEL LISTENER

  @Override
  public void newPointsAdded() {
    // Every channel this syncer listens to triggers the same handling, whichever one received the
    // points.
    newPointsAcquired();
  }


  /**
   * Deletions change neither somethingToSync nor the restart flag.
   */
  @Override
  public void pointsDeleted() {
  }
  
}
