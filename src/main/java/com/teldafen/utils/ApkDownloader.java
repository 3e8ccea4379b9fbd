/*
 * Downloads an APK from a URL into the temporary folder and opens the system installer when the
 * download ends without cancellation. The constructor builds a cancelable horizontal progress
 * dialog, and both its cancel callback and its negative button call cancelDownload. run is meant
 * to run off the main thread: every dialog change, toast and listener callback is posted through
 * UIHelper.runOnMainThread, while the copy loop polls the shared mCancelled flag. Call setListener
 * before run so the end callback reaches the caller.
 */
package com.teldafen.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.TKConstants;
import com.trekea.androidapp.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Class used to download an apk file, as a thread with a modal progress dialog. <br/>
 * The apk file will be downloaded in a temporary folder, even if cancelled.
 * @see #run()
 */
public class ApkDownloader implements Runnable {

    /**
     * Callbacks posted to the main thread once run ends without an exception: onCancel if the
     * cancel flag was set, otherwise onFinished after the installer has been started.
     */
    public interface Listener {
        public void onCancel();
        public void onFinished();
    }

    //attributes
    private String directory = TKConstants.TMP_FOLDER + "/";  //the default directory to save the files

    private Listener mListener;                          //the current listener of our loader
    private Activity mOwner;                                     //the activity to which the progress dialog is associated
    private String apkURL;

    private ProgressDialog mProgressDialog;
    /**
     * Written by the dialog callbacks on the main thread and polled by the copy loop, so a cancel
     * takes effect once the current read returns.
     */
    private boolean mCancelled;

    /**
     * Also read by the progress runnables posted to the main thread, so the dialog may show a
     * count newer than the one at posting time.
     */
    private int mBytesWritten;
    private int mLastPercent;

    //used to generate unique  names for files
    private int downloadCount = 0;

    //constructor
    public ApkDownloader(Activity owner, String url) {
        mOwner = owner;
        apkURL = url;
        mProgressDialog = new ProgressDialog(owner);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                cancelDownload();
            }
        });
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, TKApp.getCtx().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelDownload();
            }
        });
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    protected void cancelDownload() {
        mCancelled = true;
    }

    /**
     * Method used to download the url passed to the constructor.<br/>
     * The downloaded file will be saved in the directory TMP_FOLDER, as in a .apk file
     */
    public void run() {

        // Resetting here lets the same instance run again after a cancelled download.
        mCancelled = false;
        mLastPercent = 0;
        
        UIHelper.runOnMainThread(new Runnable() {
            public void run() {
                mProgressDialog.setMessage(TKApp.getCtx().getString(R.string.msg__downloading_google_play_services));
                mProgressDialog.show();
            }
        });

        InputStream is = null;
        OutputStream os = null;
        try {

            mBytesWritten = 0;

            URL fileUrl = new URL(apkURL);
            URLConnection URLConn = fileUrl.openConnection();
            is = URLConn.getInputStream();
            int totalByte = URLConn.getContentLength();
            mProgressDialog.setMax(totalByte);
            // The per-instance counter gives each run a new name (0_apkfile.apk, then
            // 1_apkfile.apk), so an earlier file is never overwritten.
            String apkFilePath = directory + (downloadCount++) + "_apkfile.apk";
            File apkFile = new File(apkFilePath);
            apkFile.createNewFile();

            os = new BufferedOutputStream(new FileOutputStream(apkFilePath));

            byte buf[] = new byte[51200];
            Log.d("Init", "Will start the download of the apk (url:" + apkURL + ", size:" + totalByte + ")");
            while(!mCancelled) {
                int bytesRead = is.read(buf);
                if (bytesRead == -1) {
                    break;
                }

                os.write(buf, 0, bytesRead);
                mBytesWritten += bytesRead;

                // The long cast keeps bytes*100 from overflowing int on large files: 30,000,000
                // bytes would give 3,000,000,000. With 25,600 of 51,200 bytes the result is 50.
                int newPercent = (int) (((long) mBytesWritten * 100) / totalByte);
                // Logs only when the whole percent rises, so at most about a hundred progress
                // lines are written however many reads occur.
                if(newPercent > mLastPercent){
                	Log.d("Init", newPercent+"% ("+mBytesWritten+"/"+totalByte+" Bytes)");
                	mLastPercent = newPercent;
                }
                
                UIHelper.runOnMainThread(new Runnable() {
                    public void run() {
                        mProgressDialog.setProgress(mBytesWritten);
                    }
                });
            }

            // cleanup
            is.close();
            os.flush();
            os.close();

            UIHelper.runOnMainThread(new Runnable() {
                public void run() {
                    mProgressDialog.dismiss();
                }
            });
            
            //launch the installer
            if(!mCancelled){
	            // Waits 200 ms after the dismiss is posted before the installer activity starts.
	            Thread.sleep(200);
	            Intent intent = new Intent(Intent.ACTION_VIEW);
	            intent.setDataAndType(Uri.fromFile(new File(apkFilePath)), "application/vnd.android.package-archive");
	            mOwner.startActivity(intent);
	        }

            // Copied into final locals so the posted runnable reads the values as they are at this
            // moment.
            final Listener listener = mListener;
            final boolean cancelled = mCancelled;
            if (listener != null) {
                UIHelper.runOnMainThread(new Runnable() {
                    public void run() {
                        if (cancelled) {
                            listener.onCancel();
                        } else {
                            listener.onFinished();
                        }
                    }
                });
            }

        } catch (Exception e) {
        	// Any failure, including an interrupted sleep, ends here with a toast and the dialog
        	// dismissed; the listener receives neither callback on this path.
        	e.printStackTrace();
        	
            UIHelper.runOnMainThread(new Runnable() {
                public void run() {
                	Toast.makeText(mOwner, R.string.msg__download_failed, Toast.LENGTH_LONG).show();
                    mProgressDialog.dismiss();
                }
            });
        	
        } finally {
            // The streams were already closed on the success path; closing them again here only
            // matters after an exception, and errors from the second close are swallowed.
            try { if (is != null) is.close(); } catch (Exception e) { }
            try { if (os != null) os.close(); } catch (Exception e) { }
        }

    }
}
