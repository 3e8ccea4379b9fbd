/*
 * Sends a binary channel's points to the server one at a time through ZaldeDor.appendBinary, using
 * only the first channel id given. doSync reads the points after the last synced abscissa and
 * removes points whose binary never appears, along with blog objects marked for delete. It then
 * posts the first remaining binary with this object as callback and returns true. When the answer
 * comes, requestDone moves the stored last synced abscissa just past the sent point and calls
 * currentSyncingEnded(true), which runs doSync again for the next point; a failed answer schedules
 * a later retry instead. lastAbscissaSent carries the point's abscissa from doSync to requestDone.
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

/**
 * Channel Syncer for Binary Data
 * Will send the binaries using the ZaldeDor
 * 
 *
 */
public class BinaryChannelSyncer extends ChannelSyncer {

  /**
   * Abscissa of the point in the request now in flight; requestDone stores it plus 0.0001 as the
   * channel's last synced abscissa.
   */
  private double lastAbscissaSent;
  /**
   * Fetched lazily by doSync before any request is sent, so requestDone can rely on it; cleared by
   * dispose.
   */
  private Channel channel;
  
  /**
   * Only channels[0] is synced here, although ChannelSyncer's constructor registers this syncer as
   * a listener on every id passed.
   */
  public BinaryChannelSyncer(String[] channels) {
    super(channels);
  }

  
  /* (non-Javadoc)
   * @see com.teldafen.syncer.ChannelSyncer#dispose()
   */
  @Override
  public void dispose() {
    // Cleared before super.dispose(), which unregisters the listeners and then nulls channels.
    channel = null;
    
    super.dispose();
  }

  /* (non-Javadoc)
   * @see com.teldafen.syncer.ChannelSyncer#doSync()
   */
  @Override
  protected boolean doSync() {
    String channelId = channels[0];
    
    if(channel == null) {
      channel = ChannelManager.getChannel(channelId);
    }
    
    // The stored start is the last sent abscissa plus 0.0001, so this reads only points after the
    // last acknowledged one, up to now.
    double lastAbs = SettingsUtils.getLastSyncedAbscissaForChannel(channelId);
    DataBuffer buf = channel.readPointsFromTo(lastAbs, ZaldeDor.currentAbscissa());
    
    Log.w("BLOG SYNCER", "Read Points to sync in channel " + channelId + " : " + (buf == null ? "null" : (""+buf.getPointsCount())));
    
    if(buf != null && buf.getPointsCount() != 0) {
      // 4 = binary channel
      if(channel.getDefinition().getChannelType() == TKChannel.TK_CHANNEL_BINARY) {
        try {
          
          for(DataPoint pt : buf.getPoints()) {
            
            // Wait up to 10 x 100 ms for the binary to be available
            int tries = 0;
            // The binary may not be attached yet when the point is read, so it is polled at most
            // 10 times with 100 ms sleeps, blocking this thread for up to about one second per
            // point.
            while(pt.getBinary() == null && tries < 10) {
              Thread.sleep(100);
              tries++;
            }
            
            // A binary still missing after the waits is deleted from the channel, and the loop
            // moves on without advancing the synced abscissa.
            if(pt.getBinary() == null) {
              TKLogger.logMsg("ERROR : Found a null Binary in " + channelId + ", deleting it locally", TKLogger.kTRACEERRORS);
              
              channel.deletePointAt(pt.getAbscissa());
              
            }else {
              TKBlogObject blog = BlogObjectManager.getBlogObjectAt(pt.getAbscissa());
            
              // A blog object marked for delete is removed locally instead of being uploaded, and
              // the loop continues with the next point.
              if(blog != null && blog.isMarkedForDelete()) {
                BlogObjectManager.deleteBlogObject(pt.getAbscissa());
                
                TKLogger.logMsg("SUCCESS : 1 Blog Object removed from local DB", TKLogger.kTRACESYNCER);
                Log.w("BLOG SYNCER", "SUCCESS : 1 Blog Object removed from local DB");
                
              }else {
                
                TKLogger.logMsg("Syncer : Sending " + "1 binary point for channel " + channelId, TKLogger.kTRACESYNCER);
                Log.w("BLOG SYNCER", "Sending 1 binary point for channel " + channelId);
                
                // Only one point is posted per call: the method returns true right after, and
                // requestDone's currentSyncingEnded(true) calls doSync again for the next one.
                // Without internet it returns false, so doRun schedules a retry after the syncing
                // delay.
                if(StatusHelper.isInternetReachable(null)) {
                  // Keep the last abscissa sent in memory. If we send the data and there is no error, we will consider that these points are well synced
                  lastAbscissaSent = pt.getAbscissa();
                  
                  // Send the binary through ZaldeDor
                  Log.w("BLOG SYNCER", "Syncing binary in channel " + channelId + " of size " + pt.getBinary().length);
                  // Set before appendBinary so the flag is already true if the callback runs;
                  // onSuccess and onError clear it.
                  setRequestPending(true);
                  ZaldeDor.appendBinary(pt.getBinary(), pt.getAbscissa(), channelId, getFullMimeFor(pt.getMimeType()), this);
                  
                  return true;
                }else {
                  return false;
                }
              }
            }
            
          }// End for each point
          
        }catch(Throwable t) {
          TKLogger.logMsg("ERROR : Could not send binary point (" + t.getMessage() + ")", TKLogger.kTRACEERRORS);
          
          Log.e("BLOG SYNCER", "ERROR : Could not send binary point", t);
        }
        
        
        // Reached when every point was deleted or skipped, or after a caught exception; with
        // somethingToSync false the next run calls startCheckingSomethingToSync instead of doRun.
        somethingToSync = false;
        return false;
      }else {
        // Other channel types send nothing and leave somethingToSync as it is.
        return false;
      }
      
    // 0 point to sync
    }else {
      // A null or empty buffer means the channel is caught up, so no request is made.
      somethingToSync = false;
      return false;
    }
  }

  
  /* (non-Javadoc)
   * @see com.teldafen.syncer.AbstractServerSyncer#requestDone(java.lang.Object)
   */
  @Override
  protected void requestDone(Object o) {
    // Set to false if parsing the answer throws, so the cycle then fails.
    boolean res = true;
    
    try {
      String[] tmp = ZaldeDor.getSendErrorMessages((String)o);
      
      if(tmp[0] == null) {
        
        // Example: a sent abscissa of 1200.5 is stored as 1200.5001, so the next readPointsFromTo
        // starts just after that point.
        double lastAbs = lastAbscissaSent + 0.0001;
        SettingsUtils.setLastSyncedAbscissaForChannel(channel.getDefinition().getChannelId(), lastAbs);
        
        TKLogger.logMsg("SUCCESS : " + "1 binary point sent for channel " + channel.getDefinition().getChannelId(), TKLogger.kTRACESYNCER);
        Log.w("BLOG SYNCER", "SUCCESS : " + "1 binary point sent for channel " + channel.getDefinition().getChannelId());
        
        TKLogger.logMsg("Channel " + channel.getDefinition().getChannelId() + " synced until " + ZaldeDor.abscissaToDate(lastAbs), TKLogger.kTRACESYNCER);
        
      }else if(ZaldeDor.isOutOfBoundsAbscissa(tmp[0])) {
        TKLogger.logMsg("Trying to recover from abscissa out of bounds ...", TKLogger.kTRACESYNCER);
        
        // On an out of bounds answer, the channel's last value is read back from the server and
        // its first numerical value, its abscissa, plus 0.0001 becomes the new sync start.
        TKDataSet ds = ZaldeDor.readLastValue(channel.getDefinition().getChannelId(), null);
        
        if(ds != null && ds.getCount() > 0) {
          TKDataPoint lastPt = (TKDataPoint) ds.getPoints().get(0);
          double abs = lastPt.getNumericalValues()[0];
          
          SettingsUtils.setLastSyncedAbscissaForChannel(channel.getDefinition().getChannelId(), abs + 0.0001);
          TKLogger.logMsg("Recovery successful. Channel " + channel.getDefinition().getChannelId() + " now synced until " + ZaldeDor.abscissaToDate(abs), TKLogger.kTRACESYNCER);
        }else {
          TKLogger.logMsg("Recovery failed", TKLogger.kTRACEERRORS);
          
          res = false;
        }
        
      }else {
        TKLogger.logMsg("ERROR : Unhandled error while sending points (" + tmp[0] + ")", TKLogger.kTRACEERRORS);
        
        res = false;
      }
      
    }catch(Throwable t) {
      Log.w("BLOG SYNCER", t);
      
      res = false;
    }
    
    setRequestPending(false);
    
    // Success continues at once with the next point on this thread; failure schedules a new run
    // after SyncerManager's delay.
    if(res) {
      TKLogger.logMsg("Syncing cycle for channel " + getSyncerName() + " was successful, continue", TKLogger.kTRACESYNCER);
      Log.w("BLOG SYNCER", "Syncing cycle for channel " + getSyncerName() + " was successful, continue");
      
      currentSyncingEnded(true);
    }else {
      TKLogger.logMsg("Syncing cycle for channel " + getSyncerName() + " failed, try again", TKLogger.kTRACESYNCER);
      
      currentSyncingEnded(false);
    }
  }
  
  
  //UTILS
  
  /**
   * Formats the mime type to work with ZaldeDor
   * 
   * @param mime the mime
   * @return the formatted mime
   */
  public static String getFullMimeFor(String mime) {
    // Three known types get an extension prefix, so image/jpeg becomes jpg#image/jpeg; any other
    // value comes back unchanged, and a null mime throws NullPointerException, which doSync's
    // catch logs.
    String res = mime;
    
    if(mime.equals("image/jpeg")) {
      res = "jpg#" + res;
    }else if(mime.equals("audio/x-caf")) {
      res = "caf#" + res;
    }else if(mime.equals("video/mp4")) {
      res = "mp4#" + res;
    }
    
    return res;
  }

}
