/*
 * Extends RelativeLayout so that, after the framework's own onAnimationEnd runs, one optional
 * listener is notified. A listener is attached with setAnimationListener and receives no
 * arguments.
 */
package com.teldafen.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that reports the end of its animation to a listener.
 */
public class LTRelativeLayout extends RelativeLayout {

    /**
     * Only one listener is held; setting another replaces it, and setting null stops
     * notifications.
     */
    private AnimationListener mAnimListener;

    public void setAnimationListener(AnimationListener l) {
        mAnimListener = l;
    }

    public LTRelativeLayout(Context context) {
        // Delegates with null attributes so both constructors share one path.
        this(context, null);
    }

    public LTRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        if (mAnimListener != null) {
            mAnimListener.onAnimationEnd();
        }
    }

    public static interface AnimationListener {
        public void onAnimationEnd();
    }

}
