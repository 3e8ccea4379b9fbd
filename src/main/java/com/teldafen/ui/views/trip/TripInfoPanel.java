/*
 * Shows one trip's details in a panel built by inflating a layout into this RelativeLayout: cover
 * picture, country flags, title, a tab-joined information line, description, category tags, media
 * and comment counts, and two status buttons. Callers can use the individual setters or call
 * setTrip, which clears the three appendable lists (flags, information, categories) and refills
 * everything, but only when the trip is a PublishedTrip. Flags and categories each keep a
 * first-item boolean so spacing goes only between items, and each reset clears it again. The close
 * image and both status buttons hide the panel by setting it GONE, and dispose forwards to the two
 * status buttons.
 */
package com.teldafen.ui.views.trip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.models.trip.ITrip;
import com.teldafen.ui.widgets.TripStatusButton;
import com.teldafen.utils.CountryHelper;
import com.teldafen.utils.ImageHelper;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.roulette.LTTripCategory;
import com.trekea.androidapp.R;

import java.text.DateFormat;
import java.util.Locale;

public class TripInfoPanel extends RelativeLayout {

    // =========================
    // CONSTANTS
    // =========================

    public final static int FLAG_SIZE_DP = 28;

    // =========================
    // FIELDS
    // =========================

    private boolean oneFlagAdded = false;
    /**
     * Both first-item booleans (this one and oneFlagAdded) stay false until the first category or
     * flag is added, and only the matching reset method sets them back, so later additions get a
     * left margin and the first one does not.
     */
    private boolean oneCategoryAdded = false;

    // =========================
    // VIEWS
    // =========================

    private LayoutInflater mInflater;
    private ImageView mImgCoverPicture;
    private TextView mTxtTitle;
    private TextView mTxtDesc;
    private TextView mTxtPictureCount;
    private TextView mTxtAudioCount;
    private TextView mTxtVideoCount;
    private TextView mTxtCommentCount;
    private TextView mInfos;
    private LinearLayout mViewFlagList;
    private LinearLayout mViewCategories;
    private TripStatusButton mBtnTripStatus;
    private TripStatusButton mBtnSmallTripStatus;

    // =========================
    // CONSTRUCTORS
    // =========================

    public TripInfoPanel(Context context) {
        // Delegates with null attributes so all inflation and view lookup happen in the
        // two-argument constructor.
        this(context, null);
    }

    public TripInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates with attachToRoot true, so the layout's views become children of this panel and
        // the findViewById calls below can find them.
        mInflater.inflate(R.layout.view_trip_info_panel, this, true);
        mImgCoverPicture = (ImageView) findViewById(R.id.img_cover_picture);
        mViewFlagList = (LinearLayout) findViewById(R.id.list_flags);
        mTxtTitle = (TextView) findViewById(R.id.txt_title);
        mInfos = (TextView) findViewById(R.id.list_infos);
        mTxtDesc = (TextView) findViewById(R.id.txt_description);
        mViewCategories = (LinearLayout) findViewById(R.id.list_categories);
        mTxtPictureCount = (TextView) findViewById(R.id.txt_photo_count);
        mTxtAudioCount = (TextView) findViewById(R.id.txt_audio_count);
        mTxtVideoCount = (TextView) findViewById(R.id.txt_video_count);
        mTxtCommentCount = (TextView) findViewById(R.id.txt_comment_count);
        mBtnTripStatus = (TripStatusButton) findViewById(R.id.btn_status);
        // Only the large button gets STYLE_BIG; the small one is not styled here.
        mBtnTripStatus.setStyle(TripStatusButton.STYLE_BIG);
        mBtnSmallTripStatus = (TripStatusButton) findViewById(R.id.btn_status_small);
        ScrollView scrollview = ((ScrollView) findViewById(R.id.scrollview));
        // Passing false lets ancestors keep intercepting touch events that start in the scroll
        // view.
        scrollview.requestDisallowInterceptTouchEvent(false);

        // mClickClose is a field initializer, which Java runs before this constructor body, so it
        // is already set here even though it is declared at the bottom.
        findViewById(R.id.img_close).setOnClickListener(mClickClose);
    }

    // =========================
    // PUBLIC API
    // =========================

    public void setOnStatusClickedListener(final OnClickListener listener) {
        // One wrapper is shared by both buttons: it first hides the panel through mClickClose,
        // then calls the caller's listener with the clicked button.
        OnClickListener clickOnStatus = new OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickClose.onClick(v);
                listener.onClick(v);
            }
        };
        mBtnTripStatus.setOnClickListener(clickOnStatus);
        mBtnSmallTripStatus.setOnClickListener(clickOnStatus);
    }

    public void setCoverPictureSource(final String src) {
        // Decoding, square cropping and corner rounding happen on the calling thread; only
        // setImageBitmap is posted to the main thread, so this can be called from a worker thread.
        Bitmap b = BitmapFactory.decodeFile(src);
        // If the file cannot be decoded, decodeFile returns null and the previously shown image
        // stays in place.
        if (b != null) {
            final Bitmap roundedBmp = ImageHelper.getRoundedCornerBitmap(ImageHelper.getSquareBitmap(b), 10);
            UIHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    mImgCoverPicture.setImageBitmap(roundedBmp);
                }
            });
        }
    }

    public void resetFlags() {
        mViewFlagList.removeAllViews();
        oneFlagAdded = false;
    }

    public void addFlag(Bitmap roundBmp) {
        ImageView flag = new ImageView(getContext());
        // FLAG_SIZE_DP is converted to pixels for the device density, and each flag is a square of
        // that size.
        int dp = UIHelper.dpToPixel(getContext(), FLAG_SIZE_DP);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp, dp);
        // The first flag gets no margin and each later one an 8-pixel left margin, so three flags
        // give two gaps.
        if (oneFlagAdded) {
            lp.leftMargin = 8;
        } else {
            oneFlagAdded = true;
        }
        flag.setLayoutParams(lp);
        flag.setImageBitmap(roundBmp);
        mViewFlagList.addView(flag);
    }

    public void setTitle(String s) {
        mTxtTitle.setText(s);
    }

    public void resetInformations() {
        mInfos.setText("");
    }

    public void addInformation(String s) {
        // Items are joined with a tab: adding "A" then "B" gives "A\tB". After resetInformations
        // the text is empty again, so the next item starts without a leading tab.
        if (mInfos.getText().length() > 0) {
            mInfos.append("\t" + s);
        } else {
            mInfos.setText(s);
        }
    }

    public void setDescription(String s) {
        mTxtDesc.setText(s);
    }

    public void resetCategories() {
        mViewCategories.removeAllViews();
        oneCategoryAdded = false;
    }

    public void addCategory(String cat) {
        // Inflated without a parent, so the layout root's own params are not applied; explicit
        // WRAP_CONTENT params are set below instead.
        TextView tv = (TextView) mInflater.inflate(R.layout.widget_tag_dark, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same spacing rule as flags, with a 4-pixel gap between tags.
        if (oneCategoryAdded) {
            lp.leftMargin = 4;
        } else {
            oneCategoryAdded = true;
        }
        tv.setLayoutParams(lp);
        tv.setText(cat);
        // setTextSize with a single argument uses scaled pixels, so tag text is 14sp.
        tv.setTextSize(14);
        mViewCategories.addView(tv);
    }

    public void setPictureCount(int c) {
        mTxtPictureCount.setText(String.valueOf(c));
    }

    public void setAudioCount(int c) {
        mTxtAudioCount.setText(String.valueOf(c));
    }

    public void setVideoCount(int c) {
        mTxtVideoCount.setText(String.valueOf(c));
    }

    public void setCommentCount(int c) {
        mTxtCommentCount.setText(String.valueOf(c));
    }

    public void setTrip(ITrip iTrip) {
        // The resets run before the type check, so a trip that is not a PublishedTrip leaves
        // flags, information and categories empty while title, description, counts and cover keep
        // their old values.
        resetFlags();
        resetInformations();
        resetCategories();
        if (iTrip instanceof PublishedTrip) {
            PublishedTrip publishedTrip = (PublishedTrip) iTrip;
            setCoverPictureSource(publishedTrip.getCover().getPath());
            PublishedTrip.CountryCodes countryCodes = publishedTrip.getCountryCodes();
            // Null country codes, like null categories below, simply leave that list empty.
            if (countryCodes != null) {
                for (Bitmap flagImg : CountryHelper.getSmallRoundFlagList(countryCodes)) {
                    addFlag(flagImg);
                }
            }
            setTitle(publishedTrip.getTitle());
            DateFormat df = android.text.format.DateFormat.getLongDateFormat(getContext());
            // The start abscissa is turned into a Date by ZaldeDor.abscissaToDate, formatted with
            // the device's long date format, and substituted for the __DATE__ placeholder of the
            // localized string.
            addInformation(TKApp.getCtx().getString(R.string.info_Date).replace("__DATE__", df.format(ZaldeDor.abscissaToDate(publishedTrip.getStartAbscissa()))));
            // A null language becomes an empty string; otherwise the code is wrapped in a Locale
            // and shown by its display name in the default locale, e.g. "fr" as "French" on an
            // English device.
            addInformation(TKApp.getCtx().getString(R.string.info_Language).replace("__LANGUAGE__", publishedTrip.getLanguage() == null ? "" : new Locale(publishedTrip.getLanguage()).getDisplayName()));
            setDescription(publishedTrip.getDescription());
            if (publishedTrip.getCategories() != null) {
                for (LTTripCategory cat : publishedTrip.getCategories()) {
                    addCategory(cat.getLabel());
                }
            }
            setPictureCount(publishedTrip.getPictureCount());
            setAudioCount(publishedTrip.getAudioCount());
            setVideoCount(publishedTrip.getVideoCount());
            setCommentCount(publishedTrip.getCommentCount());
            // Both status buttons receive the trip so their state matches the rest of the panel.
            mBtnTripStatus.setTrip(publishedTrip);
            mBtnSmallTripStatus.setTrip(publishedTrip);
        }
    }

    public void setStatusBtnVisibility(int visibility) {
        mBtnTripStatus.setVisibility(visibility);
        mBtnSmallTripStatus.setVisibility(visibility);
    }

    public void dispose() {
        mBtnTripStatus.dispose();
        mBtnSmallTripStatus.dispose();
    }

    // =========================
    // INTERNALS
    // =========================

    private OnClickListener mClickClose = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // GONE rather than INVISIBLE, so the hidden panel takes no layout space until a caller
            // makes it visible again.
            TripInfoPanel.this.setVisibility(View.GONE);
        }
    };

}
