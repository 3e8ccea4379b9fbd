package com.teldafen.ui.widgets;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

public class LTMediaController extends MediaController {

    public static interface OnPresenceChangeListener {
        public void         onHere();
        public void         onNotHere();
    }

    private OnPresenceChangeListener        mOnPresenceChangeListener;
    private boolean                         mNeverAutoHide              = false;

    public LTMediaController(Context context) {
        super(context);
    }

    public void setOnPresenceChangeListener(OnPresenceChangeListener listener) {
        mOnPresenceChangeListener = listener;
    }

    /**
     * Set this controller to be permanent. It is not hidden by the usual hide() calls; only doHide()
     * or the back key hide it.
     */
    public void setNeverAutoHide(boolean neverAutoHide) {
        mNeverAutoHide = neverAutoHide;
    }

    /**
     * The listener hears onHere when the window attaches and onNotHere when it detaches.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mOnPresenceChangeListener != null) {
            mOnPresenceChangeListener.onHere();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mOnPresenceChangeListener != null) {
            mOnPresenceChangeListener.onNotHere();
        }
    }

    @Override
    public void hide() {
        // MediaController calls hide() itself after its show timeout; with never-auto-hide set,
        // those calls are dropped here.
        if (!mNeverAutoHide) {
            super.hide();
        }
    }

    /**
     * Skips the never-auto-hide check.
     */
    public void doHide() {
        super.hide();
    }

    /**
     * With never-auto-hide set, releasing back hides the controller via super.hide(), bypassing
     * the override below, then forwards back to the activity. The context must be an Activity or
     * the cast throws. The event is reported as consumed.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean    performDefaultBehavior;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mNeverAutoHide) {
            //The user pressed the back button. This is forbidden for the never auto hide controller. But instead
            //it backs up the activity
            super.hide(); //Hide the controller
            ((Activity)getContext()).onBackPressed(); //and backs the activity
            performDefaultBehavior = true;
        } else {
            performDefaultBehavior = super.dispatchKeyEvent(event);
        }
        return performDefaultBehavior;
    }

}
