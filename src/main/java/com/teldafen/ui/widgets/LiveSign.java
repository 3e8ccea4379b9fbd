package com.teldafen.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.trekea.androidapp.R;

/**
 * A View telling the user that this view shows a real-time and not something that is
 * already finished.
 */
public class LiveSign extends FrameLayout {

    public void setShowBackground(boolean showBackground) {
        mShowBackground = showBackground;
        refreshBackground();
    }

    private ImageView mImgBackground;
    private boolean mShowBackground;
    private LinearLayout mInnerContainer;

    /**
     * Raw pixels, as setPadding takes them; these are not scaled for screen density.
     */
    private static final int PADDING_LEFT_IF_BACKGROUND = 8;
    private static final int PADDING_TOPBOTTOM_IF_BACKGROUND = 6;
    private static final int PADDING_RIGHT_IF_BACKGROUND = 10;

    public LiveSign(Context context) {
        this(context, null);
    }

    public LiveSign(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Load interface
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.widget__live_sign, this, true);


        // No background by default; refreshBackground below applies this to the freshly inflated
        // views.
        mShowBackground = false;

        // Cache views
        mInnerContainer = (LinearLayout) findViewById(R.id.container);
        mImgBackground = (ImageView) findViewById(R.id.background);

        refreshBackground();
    }

    /**
     * Needs both cached views, so it runs only after inflation. INVISIBLE rather than GONE keeps
     * the background taking part in the frame's measuring.
     */
    private void refreshBackground() {
        // Display background depending on the style
        mImgBackground.setVisibility(mShowBackground ? View.VISIBLE : View.INVISIBLE);

        // Change padding to fit depending on whether or not the background is visible
        if(mShowBackground) {
            mInnerContainer.setPadding(PADDING_LEFT_IF_BACKGROUND, PADDING_TOPBOTTOM_IF_BACKGROUND,
                PADDING_RIGHT_IF_BACKGROUND, PADDING_TOPBOTTOM_IF_BACKGROUND);
        } else {
            mInnerContainer.setPadding(0, 0, 0, 0);
        }
    }
}
