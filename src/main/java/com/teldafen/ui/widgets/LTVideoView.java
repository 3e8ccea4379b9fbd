/*
 * Wraps the platform video view so that each start() and stopPlayback() call is logged and then
 * reported to an optional listener.
 */
package com.teldafen.ui.widgets;

import android.content.Context;
import android.util.Log;
import android.widget.VideoView;

public class LTVideoView extends VideoView {

    private VideoListener    videoListener;

    public interface VideoListener {
        public void             onStart();
        public void             onStop();
    }

    public LTVideoView(Context context) {
        super(context);
    }

    public void setVideoListener(VideoListener listener) {
        this.videoListener = listener;
    }

    /**
     * The listener hears about the call only after the superclass has handled it; with no listener
     * set, only the log line is written.
     */
    @Override
    public void start() {
        super.start();
        Log.d("Video", "Video Started");
        if (videoListener != null) {
            videoListener.onStart();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        Log.d("Video", "Video Stopped");
        if (videoListener != null) {
            videoListener.onStop();
        }
    }


}
