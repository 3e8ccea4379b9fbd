package com.teldafen.syncer;

import android.util.Log;

import com.teldafen.models.StatusHelper;
import com.teldafen.models.TKLogger;
import com.zaldedor.library.ZaldeDor;

import org.apache.http.client.methods.HttpPost;

/**
 * Base class for a Syncer which will make requests to a server
 * 
 *
 */
public class AbstractServerSyncer extends AbstractSyncer implements ZaldeDor.Callback {

  //Status
  private boolean requestPending;
  
  //CONSTRUCTOR
  
  protected AbstractServerSyncer() {
    super();
    
    requestPending = false;
  }

  
  //GETTERS / SETTERS
  
  /**
   * @return the requestPending
   */
  public boolean isRequestPending() {
    return requestPending;
  }

  /**
   * @param requestPending the requestPending to set
   */
  public void setRequestPending(boolean requestPending) {
    this.requestPending = requestPending;
  }

  
  //LOGIC
  
  @Override
  public boolean shouldRun() {
    // Online mode alone is not enough: without a reachable network, run() ends the cycle and
    // reschedules instead of sending.
    return super.shouldRun() && StatusHelper.isInternetReachable(null);
  }
  
  /**
   * Template method that subclasses may overload to act when a request is done.
   * 
   * @param serverAnswer the server answer
   */
  protected void requestDone(Object serverAnswer) {
    // DO NOTHING BY DEFAULT
  }
  
  /**
   * Allows to process an error returned by the Server
   * Default implementation logs the error.
   * 
   * @param error the error
   * @param showError whether the error should be shown
   */
  protected void processServerError(String error, boolean showError) {
    TKLogger.logMsg("ERROR : Server Error (" + ZaldeDor.getErrorMessage(error) + ")", TKLogger.kTRACEERRORS);
  }
  
  // ZaldeDor.Callback METHODS
  
  /* (non-Javadoc)
   * @see com.zaldedor.library.ZaldeDor.Callback#onError(java.lang.String)
   */
  @Override
  public void onError(String s) {
    try {
      // Cleared before the hook, because the hook may start the next request and set the flag
      // again; clearing it afterwards would wipe that out.
      requestPending = false;
      
      processServerError(s, true);
    }catch(Throwable t) {
      // Failures in the hook are only logged, so this callback never throws back into ZaldeDor.
      TKLogger.logMsg("ERROR : could not process server error (" + t.getMessage() + ")", TKLogger.kTRACEERRORS);
      Log.w("SYNCER", t);
    }
  }

  /* (non-Javadoc)
   * @see com.zaldedor.library.ZaldeDor.Callback#onSuccess(java.lang.Object)
   */
  @Override
  public void onSuccess(Object o) {
    try {
      // Cleared before requestDone() for the same reason as in onError(): the hook may chain
      // straight into a new request.
      requestPending = false;
      
      requestDone(o);
    }catch(Throwable t) {
      TKLogger.logMsg("ERROR : could not process server answer (" + t.getMessage() + ")", TKLogger.kTRACEERRORS);
      Log.w("SYNCER", t);
    }
  }
  
  /* (non-Javadoc)
   * @see com.zaldedor.library.ZaldeDor.Callback#postingRequest(org.apache.http.client.methods.HttpPost)
   */
  @Override
  public void postingRequest(HttpPost p) {
    // Default : Do nothing by default
  }
  
}
