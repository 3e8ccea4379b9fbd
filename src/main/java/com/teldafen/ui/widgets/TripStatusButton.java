/*
 * Shows the state of one published trip as a button made of a background image, an icon, a status
 * text and a size text. The button registers itself as a listener of the trip given to setTrip and
 * redraws on status, pause, resume and real-time-end events. setStyle loads a set of six drawables
 * and shows or hides the texts and icon. downloadStatusChanged picks among those drawables on the
 * calling thread and posts the actual view changes to the main thread. The constructor applies the
 * small style, so the drawables exist before any trip is attached.
 */
package com.teldafen.ui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.utils.FileHelper;
import com.trekea.androidapp.R;

public class TripStatusButton extends FrameLayout implements PublishedTrip.Listener {
    
    public static final int STYLE__SMALL = 1;
    public static final int STYLE_BIG = 2;
    
    private int mStyle;
    /**
     * Filled by setStyle; downloadStatusChanged uses the RT variants when the trip is real time
     * and the plain ones otherwise.
     */
    private Drawable mDrawablePlay, mDrawableDownload, mDrawableDownloadRT, mDrawablePause,
        mDrawablePlayRT, mDrawablePauseRT;
    
    private ImageView mImgBackground;
    private TextView mTxtStatus;
    private TextView mTxtSize;
    private PublishedTrip mTrip;
    private ImageView mImgIcn;

    public TripStatusButton(Context context) {
        this(context, null);
    }

    public TripStatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.widget__trip_status_button, this, true);
        
        mImgBackground = (ImageView) findViewById(R.id.img_background);
        //The background receives the clicks of the button
        mImgBackground.setClickable(true);
        mTxtStatus = (TextView) findViewById(R.id.txt_status);
        mTxtSize = (TextView) findViewById(R.id.txt_size);
        mImgIcn = (ImageView) findViewById(R.id.img_icn);
        
        // Gives every drawable field a value before a trip can be set, since downloadStatusChanged
        // reads them.
        setStyle(STYLE__SMALL);
    }

    /**
     * Only reloads drawables and toggles visibility; the images already on screen stay until the
     * next status callback. A style value matching neither case keeps the previous drawables and
     * visibilities.
     */
    public void setStyle(int style) {
        Context ctx = TKApp.getCtx();
        
        mStyle = style;
        switch(mStyle) {
        case STYLE__SMALL:
            mTxtStatus.setVisibility(GONE);
            mTxtSize.setVisibility(GONE);
            
            mDrawablePlay = ctx.getResources().getDrawable(R.drawable.discover_play_btn);
            mDrawableDownload = ctx.getResources().getDrawable(R.drawable.discover_download_btn);
            mDrawablePlayRT = ctx.getResources().getDrawable(R.drawable.ic_rt_red_trekker);
            mDrawableDownloadRT = ctx.getResources().getDrawable(R.drawable.ic_rt_red_trekker);
            mDrawablePause = ctx.getResources().getDrawable(R.drawable.discover_pause_btn);
            mDrawablePauseRT = ctx.getResources().getDrawable(R.drawable.discover_pause_btn);

            mImgIcn.setVisibility(GONE);
            break;
            
        case STYLE_BIG:
            mTxtStatus.setVisibility(VISIBLE);
            mTxtSize.setVisibility(VISIBLE);
            
            mDrawablePlay = ctx.getResources().getDrawable(R.drawable.trip_info_view_btn_big);
            mDrawableDownload = ctx.getResources().getDrawable(R.drawable.trip_info_download_btn_big);
            // In the big style the three real-time drawables are one and the same, so a real-time
            // trip gets the same background whether it would show play, pause or download.
            mDrawableDownloadRT = mDrawablePlayRT = mDrawablePauseRT 
                = ctx.getResources().getDrawable(R.drawable.trip_info_rt_btn_big);
            mDrawablePause = ctx.getResources().getDrawable(R.drawable.trip_info_download_btn_big);

            mImgIcn.setVisibility(VISIBLE);
            break;
        }
    }

    /**
     * Moves this listener from the previous trip to the new one, then refreshes status and size at
     * once instead of waiting for an event. The new trip must not be null, because addListener is
     * called on it.
     */
    public void setTrip(PublishedTrip trip) {
        if (mTrip != null) {
            mTrip.removeListener(this);
        }
        
        mTrip = trip; 
        
        mTrip.addListener(this);
        downloadStatusChanged(mTrip.getDownloadStatus());
        sizeChanged();
    }
    
    /**
     * Only detaches the listener; mTrip keeps its value.
     */
    public void dispose() {
        if (mTrip != null) {
            mTrip.removeListener(this);
        }
    }

    @Override
    public void downloadStatusChanged(int status) {
        Log.d("VBES", "status:"+status+" for trip "+mTrip.getTitle());
        
        // The drawables and icon ids are fixed here from the current style and real-time flag, so
        // a setStyle call made before the runnable runs does not change what it applies.
        final Drawable capturedDownload, capturedPlay, capturedPause;
        final int capturedViewIcon, capturedDownloadIcon;
        
        capturedDownload = 
            mTrip.isRealTime() ? mDrawableDownloadRT : mDrawableDownload;
        capturedPlay = 
            mTrip.isRealTime() ? mDrawablePlayRT : mDrawablePlay;
        capturedPause = 
            mTrip.isRealTime() ? mDrawablePauseRT : mDrawablePause;
        
        capturedViewIcon = 
            mTrip.isRealTime() ? R.drawable.img_trip_info_rt_btn_big_trekker : R.drawable.img_trip_info_view_btn_big_arrow;
        capturedDownloadIcon =
            mTrip.isRealTime() ? R.drawable.img_trip_info_rt_btn_big_trekker : R.drawable.img_trip_info_download_btn_big_arrow;
        
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mTrip == null) {
                    mImgIcn.setImageResource(R.drawable.img_trip_info_download_btn_big_arrow);
                    mImgBackground.setImageDrawable(capturedDownload);
                    mTxtStatus.setText(R.string.DownloadThisTrip);
                } else {
                    // The status is read again when the runnable runs, so the button reflects the
                    // trip at that moment rather than the value passed in.
                    int status = mTrip.getDownloadStatus();
                    Log.d("VBES", "RUN status:"+status+" for trip "+mTrip.getTitle()+" - mTrip.isDownloading()="+mTrip.isDownloading());
                    // Traced through the checks below: a fully downloaded trip, or one not
                    // downloading with status at least READY, gets the play image; one downloading
                    // with status other than NOT_DOWNLOADED gets pause; every other case gets
                    // download.
                    if (status == PublishedTrip.FULLY_DOWNLOADED || (!mTrip.isDownloading() && status >= PublishedTrip.READY)) {
                        //If the video is completely downloaded
                        //or if is neither downloading nor empty, it is at least partially downloaded
                        mImgIcn.setImageResource(capturedViewIcon);
                        mImgBackground.setImageDrawable(capturedPlay);
                    } else {
                        if (mTrip.isDownloading() && status != PublishedTrip.NOT_DOWNLOADED) {
                            //Currently downloading a non empty video
                            mImgIcn.setImageResource(capturedViewIcon);
                            mImgBackground.setImageDrawable(capturedPause);
                        } else {
                            //Not downloading at all
                            mImgIcn.setImageResource(capturedDownloadIcon);
                            mImgBackground.setImageDrawable(capturedDownload);
                        }
                    }
                    
                    // The text follows its own rule: real-time trips always say follow, and
                    // otherwise only a full download says view.
                    if (mTrip.isRealTime()) {
                        mTxtStatus.setText(R.string.FollowThisTrip);
                    } else {
                        if (status == PublishedTrip.FULLY_DOWNLOADED) {
                            mTxtStatus.setText(R.string.ViewThisTrip);
                        } else {
                            mTxtStatus.setText(R.string.DownloadThisTrip);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void downloadProgressChanged(double progress) {
        // Nothing to do on that event
    }
    
    @Override
    public void coverDownloaded() {
        // Nothing to do on that event
    }

    /**
     * Resume, pause and end of real time all redraw through the status path, using the trip's
     * current status.
     */
    @Override
    public void downloadResumed() {
        downloadStatusChanged(mTrip.getDownloadStatus());
    }

    @Override
    public void downloadPaused() {
        downloadStatusChanged(mTrip.getDownloadStatus());
    }

    @Override
    public void blogCountChanged() {
        // Nothing to do on that event
    }
    
    @Override
    public void sizeChanged() {
        // Runs on the calling thread, unlike the status update, which is posted to the main
        // thread.
        mTxtSize.setText(FileHelper.getFormattedSize(mTrip.getNbBytes()));
    }
    
    /**
     * Clicks are routed to the background image, made clickable in the constructor, instead of to
     * this frame.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        mImgBackground.setOnClickListener(l);
    }

    @Override
    public void rtEnded() {
        downloadStatusChanged(mTrip.getDownloadStatus());
    }
}
