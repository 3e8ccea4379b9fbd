/*
 * Drives one row of the published-trip list. A cell object is created with its inflated layout,
 * stored as the view's tag, and bound to a PublishedTrip through updateView. Binding fills labels,
 * background art, type badge, cover, country flags and category tags from the trip. The cell also
 * registers itself as the trip's listener, so later download, size, blog-count, cover and
 * live-state notices refresh only the parts they affect. Download state controls two visuals that
 * share state: a progress mask over the tile, and a slide of cover and content that uncovers the
 * preview-ready button. Clicks become event codes passed to every registered cell Listener with
 * the current trip.
 */
package com.teldafen.ui.views.published;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.teldafen.android.LTRelativeLayout;
import com.teldafen.models.roulette.DownloadManager;
import com.teldafen.models.roulette.PublishedTrip;
import com.teldafen.ui.utils.formatters.DateFormatter;
import com.teldafen.ui.widgets.TripStatusButton;
import com.teldafen.utils.CountryHelper;
import com.teldafen.utils.FileHelper;
import com.teldafen.utils.ImageHelper;
import com.zaldedor.library.data.roulette.LTTripCategory;
import com.trekea.androidapp.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements PublishedTrip.Listener so the trip it shows can push changes straight into the cell;
 * setTrip moves that registration from the old trip to the new one.
 */
public class PublishedTripCell implements PublishedTrip.Listener {
    /**
     * True while the tile is in its slid position; slideTile and unslideTile check it so each move
     * runs only once per state change.
     */
    private boolean mSlideDone = false;
    /**
     * Margins are read just before a slide and written back by doUnslideTile, so an unslide
     * returns cover and content to exactly where they started.
     */
    private int mCoverLeftMargin;
    private int mContentLeftMargin;
    private int mCoverRightMargin;
    private int mContentRightMargin;

    /**
     * Inflates the cell layout with no parent, builds the cell and stores it as the view's tag so
     * holders of the view can get it back with getTag. No trip is bound here; updateView must
     * follow before the cell shows any data.
     */
    public static View getViewHolder(LayoutInflater inflater, PublishedTrip trip, PublishedTripList tripsList) {
        View blogView = inflater.inflate(R.layout.views_publishedtrip_cell, null);
        PublishedTripCell res = new PublishedTripCell(blogView, tripsList);
        blogView.setTag(res);
        return blogView;
    }

    /**
     * Uses the trip's own type value as the view type that groups cells.
     */
    public static int getItemViewType(PublishedTrip trip) {
        return trip.getType();
    }

    /**
     * The trip shown; null until the first setTrip call.
     */
    private PublishedTrip trip;
    private View view;

    // Listener
    public static interface Listener {
        /**
         * Callbacks for user gestures on the cell, each given the trip the cell held when
         * fireEvent dispatched the gesture.
         */
        void onInfoClicked(PublishedTrip trip);

        void onBackgroundClicked(PublishedTrip trip);

        void onLongClicked(PublishedTrip trip);

        void onStatusClicked(PublishedTrip trip);
    }

    /**
     * Cell-level listeners, guarded by synchronizing on the list itself in addListener,
     * removeListener and fireEvent.
     */
    private ArrayList<Listener> listeners;

    /**
     * Flag and category views are looked up lazily by the getFlagN and getCatN getters, which
     * cache them here.
     */
    private ImageView flag1;
    private ImageView flag2;
    private ImageView flag3;
    private ImageView flag4;
    private ImageView flag5;
    private TextView cat1;
    private TextView cat2;
    private TextView cat3;
    private TextView cat4;
    private LTRelativeLayout mTileCover;
    private LTRelativeLayout mContent;
    private Button mBtnPreviewReady;
    private ImageView mImgBgLeft;
    private ImageView mImgBgCenter;
    private ImageView mImgBgRight;
    private ImageView mImgDate;
    private TextView mTxtDate;
    private ImageView mImgLang;
    private TextView mTxtLang;
    private ImageView mImgRedDot;
    private TextView mTxtLive;
    private TextView mTxtAlias;
    private TextView mTxtSize;
    private TextView mTxtBlogsCount;
    private ImageView mImgType;
    private TripStatusButton mStatusBtn;
    private TextView mTxtProgress;
    private ImageView mImgCover;
    private DownloadMask mDownloadMask;


    /**
     * Looks up the fixed subviews once, wires the click handlers to fireEvent and creates the
     * download mask.
     */
    private PublishedTripCell(View view, final PublishedTripList list) {
        this.view = view;

        listeners = new ArrayList<Listener>();
        mTileCover = (LTRelativeLayout) view.findViewById(R.id.tripBackground);
        mContent = (LTRelativeLayout) view.findViewById(R.id.content);
        mBtnPreviewReady = (Button) view.findViewById(R.id.btn_previewReady);
        mImgBgLeft = (ImageView) view.findViewById(R.id.bg_left);
        mImgBgCenter = (ImageView) view.findViewById(R.id.bg_center);
        mImgBgRight = (ImageView) view.findViewById(R.id.bg_right);
        mImgDate = (ImageView) view.findViewById(R.id.img_date);
        mTxtDate = (TextView) view.findViewById(R.id.tripDate);
        mImgLang = (ImageView) view.findViewById(R.id.img_lang);
        mTxtLang = (TextView) view.findViewById(R.id.txt_lang);
        mImgRedDot = (ImageView) view.findViewById(R.id.imgRedDot);
        mTxtLive = (TextView) view.findViewById(R.id.txtLive);
        mTxtAlias = (TextView) view.findViewById(R.id.tripAlias);

        mTxtSize = (TextView) view.findViewById(R.id.tripSize);
        mTxtBlogsCount = (TextView) view.findViewById(R.id.blogItemsCount);
        mImgType = (ImageView) view.findViewById(R.id.tripType);


        mStatusBtn = (TripStatusButton) view.findViewById(R.id.tripStatusBtn);
        mTxtProgress = (TextView) view.findViewById(R.id.tripDownloadPercentage);
        mImgCover = (ImageView) view.findViewById(R.id.tripCover);

        // Posted to the view's queue so the touch-delegate action that UIHelper builds for the
        // status button runs later rather than during construction.
        view.post(UIHelper.getTouchDelegateAction(view, mStatusBtn, 50, 50, 50, 50));

        mStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireEvent(EVENT__STATUS_CLICKED);
            }
        });

        ((ImageView) view.findViewById(R.id.btn_info)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireEvent(EVENT__INFO_CLICKED);
            }
        });

        // One click handler is shared by the background and the preview-ready button, so both
        // report a background click.
        View background = view.findViewById(R.id.background);
        View.OnClickListener backgroundClicked = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fireEvent(EVENT__BACKGROUND_CLICKED);
            }

        };

        background.setOnClickListener(backgroundClicked);
        background.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fireEvent(EVENT__LONG_CLICKED);
                // Returning true consumes the long press, so no normal click is delivered for it
                // as well.
                return true;
            }
        });

        mBtnPreviewReady.setOnClickListener(backgroundClicked);
        // Must come after view is assigned, because the DownloadMask constructor finds its views
        // through the outer view field.
        mDownloadMask = new DownloadMask();

        // Init default values
        currentProgress = -1;
        coverApplied = false;
        flagsApplied = false;
    }

    public PublishedTrip getTrip() {
        return trip;
    }

    /**
     * When trip differs from the current one, setTrip already binds, so the bind here runs a
     * second time. For the same trip it is the only bind and refreshes every part.
     */
    public void updateView(PublishedTrip trip) {
        setTrip(trip);
        bind();
    }

    /**
     * Lazy getter: the lookup happens on first use and the result is reused. The other flag and
     * category getters follow the same pattern.
     */
    protected ImageView getFlag1() {
        if (flag1 == null) {
            flag1 = (ImageView) view.findViewById(R.id.tripFlag1);
        }
        return flag1;
    }

    protected ImageView getFlag2() {
        if (flag2 == null) {
            flag2 = (ImageView) view.findViewById(R.id.tripFlag2);
        }
        return flag2;
    }

    protected ImageView getFlag3() {
        if (flag3 == null) {
            flag3 = (ImageView) view.findViewById(R.id.tripFlag3);
        }
        return flag3;
    }

    protected ImageView getFlag4() {
        if (flag4 == null) {
            flag4 = (ImageView) view.findViewById(R.id.tripFlag4);
        }
        return flag4;
    }

    protected ImageView getFlag5() {
        if (flag5 == null) {
            flag5 = (ImageView) view.findViewById(R.id.tripFlag5);
        }
        return flag5;
    }

    /**
     * Maps a 1-based slot to its flag view; any number outside 1 to 5 gives null, which the flag
     * loop logs and skips.
     */
    protected ImageView getFlag(int id) {
        switch (id) {
            case 1:
                return getFlag1();
            case 2:
                return getFlag2();
            case 3:
                return getFlag3();
            case 4:
                return getFlag4();
            case 5:
                return getFlag5();
            default:
                return null;
        }
    }

    protected TextView getCat1() {
        if (cat1 == null) {
            cat1 = (TextView) view.findViewById(R.id.tripTag1);
        }
        return cat1;
    }

    protected TextView getCat2() {
        if (cat2 == null) {
            cat2 = (TextView) view.findViewById(R.id.tripTag2);
        }
        return cat2;
    }

    protected TextView getCat3() {
        if (cat3 == null) {
            cat3 = (TextView) view.findViewById(R.id.tripTag3);
        }
        return cat3;
    }

    protected TextView getCat4() {
        if (cat4 == null) {
            cat4 = (TextView) view.findViewById(R.id.tripTag4);
        }
        return cat4;
    }

    /**
     * Maps a 1-based slot to one of the four category labels; outside 1 to 4 it gives null.
     */
    protected TextView getCat(int id) {
        switch (id) {
            case 1:
                return getCat1();
            case 2:
                return getCat2();
            case 3:
                return getCat3();
            case 4:
                return getCat4();
            default:
                return null;
        }
    }

    /**
     * The identity check means passing the same trip object again does nothing here. The new trip
     * must not be null, since addListener is called on it. Removing the cell from the old trip's
     * listeners stops notices for a trip this reused view no longer shows.
     */
    protected void setTrip(final PublishedTrip trip) {
        if (this.trip != trip) {
            if (this.trip != null) {
                this.trip.removeListener(this);
            }
            this.trip = trip;
            this.trip.addListener(this);

            // All subviews will have to be reloaded
            currentProgress = -1;
            coverApplied = false;
            flagsApplied = false;
            mStatusBtn.setTrip(trip);
            bind();
        }
    }


    /**
     * Refreshes every part from trip in a fixed order: background and live state first, then text,
     * type, download state without animation, cover, flags and categories. Cover and flags skip
     * their work while their applied markers are set.
     */
    protected void bind() {
        setRealTimeDisplay(trip.isRealTime());
        bindLanguage();
        mTxtAlias.setText((trip == null) ? "" : trip.getTitle());
        bindBlogsCount();
        bindSize();
        updateType();
        // false: a bind moves the tile into place at once, and only status notices animate.
        bindDownloadStatus(false);
        updateCover();
        updateFlags();
        updateCategories();
    }

    /**
     * A null or empty language hides both icon and label. Otherwise the code is shown upper-cased
     * with the default locale, so "fr" becomes "FR".
     */
    private void bindLanguage() {
        String language = trip.getLanguage();
        if (language == null || language.length() == 0) {
            mImgLang.setVisibility(View.GONE);
            mTxtLang.setVisibility(View.GONE);
        } else {
            mImgLang.setVisibility(View.VISIBLE);
            mTxtLang.setVisibility(View.VISIBLE);
            mTxtLang.setText(language.toUpperCase());
        }
    }

    private void bindBlogsCount() {
        mTxtBlogsCount.setText((trip == null) ? "0" : String.valueOf(trip.getBlogCount()));
    }

    private void bindSize() {
        // The byte count is formatted by FileHelper; with no trip the label is blank.
        mTxtSize.setText((trip == null) ? "" : FileHelper.getFormattedSize(trip.getNbBytes()));
    }

    /**
     * Live trips get the live background set, the red dot and the live label, and the date is
     * hidden. Other trips get the normal set and show the start abscissa formatted as a date.
     * rtEnded calls this with false to switch a cell in place.
     */
    private void setRealTimeDisplay(boolean realTime) {
        if (realTime) {
            mImgBgLeft.setImageResource(R.drawable.bg_rt_trip_cell_left);
            mImgBgCenter.setImageResource(R.drawable.bg_rt_trip_cell_center);
            mImgBgRight.setImageResource(R.drawable.bg_rt_trip_cell_right);
            mImgRedDot.setVisibility(View.VISIBLE);
            mTxtLive.setVisibility(View.VISIBLE);
            mImgDate.setVisibility(View.GONE);
            mTxtDate.setVisibility(View.GONE);
        } else {
            mImgBgLeft.setImageResource(R.drawable.discover_cell_bg_left);
            mImgBgCenter.setImageResource(R.drawable.discover_cell_bg_center);
            mImgBgRight.setImageResource(R.drawable.discover_cell_bg_right);
            mImgRedDot.setVisibility(View.GONE);
            mTxtLive.setVisibility(View.GONE);
            mImgDate.setVisibility(View.VISIBLE);
            mTxtDate.setVisibility(View.VISIBLE);
            mTxtDate.setText((trip == null) ? "" : DateFormatter.formatSimpleDate(trip.getStartAbscissa()));
        }
    }

    /**
     * Only shared and featured types set a badge, and sponsored featured trips get their own
     * image. Any other type leaves mImgType showing whatever it had before.
     */
    protected void updateType() {
        if (trip != null) {
            UIHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    switch (trip.getType()) {
                        case PublishedTrip.SHARED_TRIP:
                            // Shared trip
                            mImgType.setImageResource(R.drawable.discover_shared_trip_bg);
                            break;
                        case PublishedTrip.FEATURED_TRIP:
                            // Featured trip: update visuals
                            if (trip.isSponsored()) {
                                mImgType.setImageResource(R.drawable.discover_sponsored_trip_bg);
                            } else {
                                mImgType.setImageResource(R.drawable.discover_featured_trip_bg);
                            }
                            break;
                    }
                }
            });
        }
    }

    /**
     * Listener receiving notifications from back-end Must be synced with trip visual
     */

    @Override
    public void downloadStatusChanged(final int status) {
        // The status argument only feeds the log line. The rebind reads the status again from
        // trip, with animation on because this is a live change.
        Log.d("VBES", "Published trip cell - status:" + status + " for trip " + trip.getTitle());
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                bindDownloadStatus(true);

            }
        });
    }

    /**
     * With no trip, status is -1. READY slides the tile, and any other status slides it back.
     * Progress is hidden when the trip is not downloaded, fully downloaded, or a live trip at
     * READY or beyond. Otherwise the percentage is shown, and the mask appears only for a non-live
     * trip that is downloading.
     */
    private void bindDownloadStatus(boolean animate) {
        int status = (trip == null) ? -1 : trip.getDownloadStatus();

        // Check if we should slide
        if (status == PublishedTrip.READY) {
            slideTile(animate);
        } else {
            unslideTile(animate);
        }

        // Case of downloaded / not downloaded but subscribed
        if ((trip == null) || status == PublishedTrip.NOT_DOWNLOADED
              || status == PublishedTrip.FULLY_DOWNLOADED
                || (trip.isRealTime() && (status >= PublishedTrip.READY))) {
            hideProgress();
        }
        // Case of download request / failure (-> keep label)
        else {
            refreshProgress();

            if (trip.isDownloading() && !trip.isRealTime()) {
                mDownloadMask.downloadStarted();
            } else {
                mDownloadMask.notDownloaded();
            }
            mTxtProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paused state is read from DownloadManager rather than the trip; the result is false when
     * there is no trip.
     */
    protected boolean isPaused() {
        return (trip == null) ? false : DownloadManager.isDownloadPaused(trip);
    }

    /**
     * Hides the mask by way of notDownloaded and removes the label from layout.
     */
    protected void hideProgress() {
        mDownloadMask.notDownloaded();
        mTxtProgress.setVisibility(View.GONE);
    }

    protected void refreshProgress() {
        downloadProgressChanged(trip.getDownloadProgress());
    }

    /**
     * Last whole percentage shown. -1 means nothing has been shown yet, so the next progress
     * value, even 0, counts as a change.
     */
    int currentProgress;

    /**
     * Live trips and not-downloaded trips are ignored. The value is rounded up and held at 99
     * until the status reaches FULLY_DOWNLOADED: for example, 99.2 becomes 100 and then 99 while
     * the download continues. Only a change in the whole number redraws, and the mask width
     * follows it while the download is incomplete.
     */
    @Override
    public void downloadProgressChanged(double progress) {
        if (!trip.isRealTime()) {
            if (trip.getDownloadStatus() == PublishedTrip.NOT_DOWNLOADED)
                return;

            int prog = (int) Math.ceil(progress);

            if (prog >= 100 && trip.getDownloadStatus() < PublishedTrip.FULLY_DOWNLOADED)
                prog = 99;

            if (prog != currentProgress) {
                currentProgress = prog;

                if (trip.getDownloadStatus() < PublishedTrip.FULLY_DOWNLOADED) {
                    mDownloadMask.downloadProgress(currentProgress);
                }

                UIHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads currentProgress when the runnable runs, so a change made before
                        // then shows the newer value.
                        mTxtProgress.setText(currentProgress + "%");
                    }
                });
            }
        }
    }

    /**
     * Does nothing when the tile is already slid. A width of zero means the view is not laid out
     * yet, and the slide distance depends on widths, so the slide waits for the next global
     * layout.
     */
    private void slideTile(final boolean animate) {
        if (!mSlideDone) {
            if (view.getWidth() == 0) {
                ViewTreeObserver vto = view.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        // Removed first so this one-shot listener does not run on every later
                        // layout pass; the deprecated method is used, hence the suppression.
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        doSlideTile(animate);
                    }

                });
            } else {
                doSlideTile(animate);
            }
        }
    }

    /**
     * Moves cover and content left so the preview-ready button is uncovered. TranslateAnimation
     * only shifts drawing, so the margins are written when each animation ends. With animate false
     * the duration is 0 and the jump is immediate.
     */
    private void doSlideTile(boolean animate) {
        int duration = 800;
        final ViewGroup.MarginLayoutParams coverLP = (ViewGroup.MarginLayoutParams) mTileCover.getLayoutParams();
        final ViewGroup.MarginLayoutParams contentLP = (ViewGroup.MarginLayoutParams) mContent.getLayoutParams();
        final boolean downloadMaskVisible = (mDownloadMask.getContainer().getVisibility() == View.VISIBLE);

        // The current margins are saved here as the resting place doUnslideTile returns to.
        mCoverLeftMargin = coverLP.leftMargin;
        mContentLeftMargin = contentLP.leftMargin;
        mCoverRightMargin = coverLP.rightMargin;
        mContentRightMargin = contentLP.rightMargin;

        // The shift is the view width minus a sixth of the button width minus the button's left
        // edge, and the result is clamped at 0. Example: width 400, button left 320 and width 60
        // give 400 - 10 - 320 = 70, so a left margin of 100 becomes 30 and one of 50 clamps to 0.
        final int newCoverLeftMargin = Math.max(0, mCoverLeftMargin
                - (view.getWidth() - mBtnPreviewReady.getWidth() / 6 - (mBtnPreviewReady.getLeft()))); // Check max to
                                                                                                       // avoid pushing
                                                                                                       // screen width

        TranslateAnimation coverAnim = new TranslateAnimation(0, newCoverLeftMargin - mCoverLeftMargin, 0, 0);
        coverAnim.setDuration(animate ? duration : 0);
        mTileCover.setAnimationListener(new LTRelativeLayout.AnimationListener() {
            @Override
            public void onAnimationEnd() {
                coverLP.leftMargin = newCoverLeftMargin;
                // The right margin grows by the same amount the left one shrank, 70 in the
                // example, so the sum of the two margins stays what it was before the slide.
                int translationShift = Math.abs(newCoverLeftMargin - mCoverLeftMargin);
                coverLP.rightMargin = mCoverRightMargin + translationShift;
                mTileCover.setLayoutParams(coverLP);

                // The mask was frozen during the slide, so progress notices could not resize it
                // mid-animation; it resumes here.
                if (downloadMaskVisible) {
                    mDownloadMask.unFreeze();
                }
            }
        });

        // mContentLeftMargin was just read from contentLP, so the bracket is 0 and the content
        // ends at the cover's new left margin.
        final int newContentLeftMargin = newCoverLeftMargin + (contentLP.leftMargin - mContentLeftMargin);
        TranslateAnimation contentAnim = new TranslateAnimation(0, newContentLeftMargin - mContentLeftMargin, 0, 0);
        contentAnim.setDuration(animate ? duration : 0);

        mContent.setAnimationListener(new LTRelativeLayout.AnimationListener() {
            @Override
            public void onAnimationEnd() {
                contentLP.leftMargin = newContentLeftMargin;
                contentLP.rightMargin = mContentRightMargin + Math.abs(newContentLeftMargin - mContentLeftMargin);
                mContent.setLayoutParams(contentLP);
            }
        });

        mTileCover.startAnimation(coverAnim);

        if (downloadMaskVisible) {
            mDownloadMask.freeze();
            // The mask runs the same animation object as the cover so it moves with it.
            mDownloadMask.getContainer().startAnimation(coverAnim);
        }

        mContent.startAnimation(contentAnim);
        // Set at once, before the animations end, so a repeated call during the slide is ignored.
        mSlideDone = true;
    }

    /**
     * Mirror of slideTile: it acts only after a slide, and it waits for layout when the view has
     * no width yet.
     */
    private void unslideTile(final boolean animate) {
        if (mSlideDone) {
            if (view.getWidth() == 0) {
                ViewTreeObserver vto = view.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    @SuppressWarnings("deprecation")
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        doUnslideTile(animate);
                    }

                });
            } else {
                doUnslideTile(animate);
            }
        }
    }

    /**
     * Animates from the current margins back to those saved by doSlideTile, and restores them
     * exactly at animation end. The mask is not frozen here, so progress can keep resizing it
     * while it moves.
     */
    private void doUnslideTile(final boolean animate) {
        int duration = 800;
        final ViewGroup.MarginLayoutParams coverLP = (ViewGroup.MarginLayoutParams) mTileCover.getLayoutParams();
        final ViewGroup.MarginLayoutParams contentLP = (ViewGroup.MarginLayoutParams) mContent.getLayoutParams();
        final boolean downloadMaskVisible = (mDownloadMask.getContainer().getVisibility() == View.VISIBLE);
        TranslateAnimation coverAnim = new TranslateAnimation(0, mCoverLeftMargin - coverLP.leftMargin, 0, 0);
        coverAnim.setDuration(animate ? duration : 0);
        mTileCover.setAnimationListener(new LTRelativeLayout.AnimationListener() {
            @Override
            public void onAnimationEnd() {
                coverLP.leftMargin = mCoverLeftMargin;
                coverLP.rightMargin = mCoverRightMargin;
                mTileCover.setLayoutParams(coverLP);
            }
        });

        TranslateAnimation contentAnim = new TranslateAnimation(0, mContentLeftMargin - contentLP.leftMargin, 0, 0);
        contentAnim.setDuration(animate ? duration : 0);
        mContent.setAnimationListener(new LTRelativeLayout.AnimationListener() {
            @Override
            public void onAnimationEnd() {
                contentLP.leftMargin = mContentLeftMargin;
                contentLP.rightMargin = mContentRightMargin;
                mContent.setLayoutParams(contentLP);
            }
        });

        mTileCover.startAnimation(coverAnim);

        if (downloadMaskVisible) {
            mDownloadMask.getContainer().startAnimation(coverAnim);
        }

        mContent.startAnimation(contentAnim);

        // Cleared at once so a later READY status can slide the tile again.
        mSlideDone = false;
    }

    /**
     * Set only after a cover bitmap decodes, so a missing or unreadable file keeps the blank cover
     * and is tried again on the next bind or coverDownloaded notice.
     */
    boolean coverApplied;

    /**
     * Binding the cover goes through the same path as the download notice.
     */
    protected void updateCover() {
        coverDownloaded();
    }

    @Override
    public void downloadPaused() {
        // Pause and resume both rebind download state with animation; the status passed along is
        // only logged.
        downloadStatusChanged(trip.getDownloadStatus());
    }

    @Override
    public void downloadResumed() {
        downloadStatusChanged(trip.getDownloadStatus());
    }

    @Override
    public void rtEnded() {
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                setRealTimeDisplay(false);
            }
        });
    }

    /**
     * Decodes the file on the calling thread, crops it square and rounds its corners with
     * ImageHelper. Only the final setImageBitmap is handed to UIHelper.runOnMainThread.
     */
    @Override
    public void coverDownloaded() {
        if (!coverApplied) {
            final File cover = trip.getCover();
            if (cover == null) {
                applyBlankCover();
            } else {

                Bitmap bmp = BitmapFactory.decodeFile(cover.getPath());

                if (bmp == null) {
                    applyBlankCover();
                } else {
                    coverApplied = true;
                    final Bitmap roundedBmp = ImageHelper.getRoundedCornerBitmap(ImageHelper.getSquareBitmap(bmp), 10);
                    UIHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mImgCover.setImageBitmap(roundedBmp);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void blogCountChanged() {
        // Count and size notices each rebind only their own label.
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                bindBlogsCount();
            }
        });
    }

    @Override
    public void sizeChanged() {
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                bindSize();
            }
        });
    }

    private void applyBlankCover() {
        mImgCover.setImageResource(R.drawable.discover_cell_no_cover);
    }

    /**
     * BOUNDING BOX & FLAGS
     */

    boolean flagsApplied;

    /**
     * Hides all five flags, then fills them in order from the trip's country codes when both
     * bounds and codes exist, and marks the flags applied. With bounds but no codes, it asks the
     * bounding box for codes, stores and saves them on the trip, and calls itself again to draw
     * them. With no bounds nothing is marked, so a later bind tries again.
     */
    protected void updateFlags() {
        if (!flagsApplied) {
            UIHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    getFlag1().setVisibility(View.INVISIBLE);
                    getFlag2().setVisibility(View.INVISIBLE);
                    getFlag3().setVisibility(View.INVISIBLE);
                    getFlag4().setVisibility(View.INVISIBLE);
                    getFlag5().setVisibility(View.INVISIBLE);
                }
            });

            if (trip != null) {
                PublishedTrip.BoundingBox bounds = trip.getBoundingBox();
                final PublishedTrip.CountryCodes countryCodes = trip.getCountryCodes();
                if (bounds != null && countryCodes != null) {
                    UIHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            int currentFlag = 1;
                            // Flags fill slots from 1 upward. From the sixth flag on there is no
                            // slot, so each one is logged and skipped while currentFlag stays at
                            // 6.
                            for (Bitmap flagImg : CountryHelper.getSmallRoundFlagList(countryCodes)) {
                                ImageView flagHolder = null;
                                if ((flagHolder = getFlag(currentFlag)) == null) {
                                    Log.e("ERROR", "Country " + currentFlag + " has no corresponding UI element");
                                    continue;
                                }

                                flagHolder.setVisibility(View.VISIBLE);
                                flagHolder.setImageBitmap(flagImg);

                                currentFlag++;
                            }
                        }
                    });
                    flagsApplied = true;
                } else if (bounds != null) {
                    // Without codes from the server, the reverse geocoder finds them; they are kept
                    // with the trip, and the flags follow.
                    final PublishedTrip boxTrip = trip;
                    // boxTrip pins the trip that asked, so the codes are saved to it even if the
                    // cell has since been given another trip. The updateFlags call that follows
                    // works on whichever trip the cell holds at that moment.
                    bounds.getCountryCodes(new PublishedTrip.BoundingBox.Adapter() {
                        @Override
                        public void countriesFound(String[] codes) {
                            boxTrip.setCountryCodes(new PublishedTrip.CountryCodes(codes));
                            boxTrip.save();
                            updateFlags();
                        }
                    });
                }
            }
        }
    }

    /**
     * CATEGORIES
     */
    public void updateCategories() {
        // Hides all four labels, then shows one per trip category, in order, with its label text.
        // Unlike flags there is no applied marker, so every bind does this again.
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                getCat1().setVisibility(View.INVISIBLE);
                getCat2().setVisibility(View.INVISIBLE);
                getCat3().setVisibility(View.INVISIBLE);
                getCat4().setVisibility(View.INVISIBLE);
            }

        });
        if (trip != null && trip.getCategories() != null) {
            UIHelper.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Look if still valid
                    if (trip != null && trip.getCategories() != null) {
                        // The trip is read again inside the runnable, so the labels match the trip
                        // the cell holds when it runs.
                        int currentCat = 1;
                        for (LTTripCategory cat : trip.getCategories()) {
                            // Beyond four categories getCat gives null; those categories are
                            // logged and skipped.
                            if (getCat(currentCat) == null) {
                                Log.e("ERROR", "Category " + currentCat + " has no corresponding UI element");
                                continue;
                            }

                            getCat(currentCat).setText(cat.getLabel());
                            getCat(currentCat).setVisibility(View.VISIBLE);
                            currentCat++;
                        }

                    }

                }
            });
        }
    }

    /**
     * LISTENER
     */

    private final int EVENT__INFO_CLICKED = 1;
    /**
     * Event codes passed from the click handlers to fireEvent.
     */
    private final int EVENT__BACKGROUND_CLICKED = 2;
    private final int EVENT__LONG_CLICKED = 3;
    private final int EVENT__STATUS_CLICKED = 4;

    /**
     * ArrayList allows duplicates, so a listener added twice is called twice per event.
     */
    public void addListener(Listener l) {
        synchronized (listeners) {
            listeners.add(l);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry.
     */
    public void removeListener(Listener l) {
        synchronized (listeners) {
            listeners.remove(l);
        }
    }

    /**
     * Calls the matching method on each listener in the order they were added, holding the list
     * lock for the whole loop. An unknown code does nothing.
     */
    private void fireEvent(int event) {
        synchronized (listeners) {
            switch (event) {
                case EVENT__INFO_CLICKED:
                    for (Listener l : listeners)
                        l.onInfoClicked(trip);
                    break;
                case EVENT__BACKGROUND_CLICKED:
                    for (Listener l : listeners)
                        l.onBackgroundClicked(trip);
                    break;
                case EVENT__LONG_CLICKED:
                    for (Listener l : listeners)
                        l.onLongClicked(trip);
                    break;
                case EVENT__STATUS_CLICKED:
                    for (Listener l : listeners)
                        l.onStatusClicked(trip);
                    break;
            }
        }
    }

    /**
     * Download mask
     */
    private class DownloadMask {

        /**
         * Three images sit inside one container, and only the center image is resized with
         * progress.
         */
        private RelativeLayout dlMaskContainer;
        private ImageView dlMaskLeft;
        private ImageView dlMaskCenter;
        private ImageView dlMaskRight;
        /**
         * True while the tile slides; downloadProgress ignores updates while it is set.
         */
        private boolean mFrozen;

        public ViewGroup getContainer() {
            return dlMaskContainer;
        }

        public void freeze() {
            mFrozen = true;
        }

        public void unFreeze() {
            mFrozen = false;
        }

        public DownloadMask() {
            dlMaskContainer = (RelativeLayout) view.findViewById(R.id.downloadMask);
            dlMaskLeft = (ImageView) view.findViewById(R.id.dl_mask_left);
            dlMaskCenter = (ImageView) view.findViewById(R.id.dl_mask_center);
            dlMaskRight = (ImageView) view.findViewById(R.id.dl_mask_right);

        }

        /**
         * Not-downloaded and paused both just hide the mask.
         */
        public void notDownloaded() {
            downloadCompleted();
        }

        /**
         * Visibility is checked before posting, so an already visible mask posts nothing.
         */
        public void downloadStarted() {
            if (dlMaskContainer.getVisibility() != View.VISIBLE) {
                UIHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dlMaskContainer.setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        /**
         * Shows the mask and sets the center width to the space between the two outer images,
         * scaled by progress and rounded up. Example: container 300 with outer images of 20 each
         * at progress 50 gives ceil(260 * 50 / 100) = 130. Widths are 0 before layout, which gives
         * 0.
         */
        public void downloadProgress(double progress) {

            if (!mFrozen) {
                downloadStarted();

                int totalWidth = dlMaskContainer.getWidth();
                int leftWidth = dlMaskLeft.getWidth();
                int rightWidth = dlMaskRight.getWidth();
                final int centerWidth = (int) Math.ceil(((double) (totalWidth - leftWidth - rightWidth) * progress)
                        / 100);

                UIHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {

                        ViewGroup.LayoutParams layout = dlMaskCenter.getLayoutParams();
                        layout.width = centerWidth;
                        dlMaskCenter.setLayoutParams(layout);
                    }
                });

            }
        }

        public void downloadPaused() {
            downloadCompleted();
        }

        public void downloadCompleted() {
            // INVISIBLE rather than GONE keeps the container's space in the layout; doSlideTile
            // checks for VISIBLE to decide whether the mask moves with the cover.
            if (dlMaskContainer.getVisibility() != View.INVISIBLE) {
                UIHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        dlMaskContainer.setVisibility(View.INVISIBLE);
                    }
                });
            }
        }
    }
}
