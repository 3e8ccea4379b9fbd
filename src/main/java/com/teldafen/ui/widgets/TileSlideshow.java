package com.teldafen.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.teldafen.activities.UIHelper;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TileSlideshow extends HorizontalScrollView implements FullscreenCallback {

    public static final int EVENT__VIEW_INITIALIZED = 1;
    public static final int EVENT__TILE_SELECTED = 2;
    public static final int EVENT__SLIDESHOW_SCROLLING = 3;
    public static final int EVENT__TILES_COUNT_CHANGED = 4;


    public static final int PADDING_CONTENT = 16;


    private int selectedTile = 0;
    private boolean                     mViewInitialized = false;

    private LinearLayout                mSlideShow;
    private FrameLayout.LayoutParams    mDefaultTileLayoutParams;
    private LinearLayout.LayoutParams   mTileContainerLayoutParams;

    // Pause scroll
    private Timer                       mScrollEndWaiter;
    private GestureDetector             gestureDetector;
    private ViewGroup                   mFullscreenHolder;
    private TileDefinition              mToBeDisposed;


    public interface TileDefinition {
        int STYLE__NORMAL = 1;
        int STYLE__BLUE = 2;

        void prepare();
        View getView();

        /**
         * Return an array of all the views that must be added in the fullscreen
         * holder! No need to return the full media view itself!
         */
        View[] getFullscreenWidgets();

        int getTileStyle();
        void onShow();
        void onHide();
        void setFullscreenCallback(FullscreenCallback callback);
        void onFullscreenStarted();
        void onFullscreenEnded();
        boolean isFullMediaReady();

        /**
         * Displays the wait view.
         */
        void showWait();

        /**
         * Hides the wait view
         */
        void hideWait();

        void setWait(View waitView);

        /**
         * Called when the tile is removed from the slideshow (deferred until the fullscreen
         * is closed if the tile is shown in fullscreen).
         */
        void dispose();

        /**
         * When tile is tapped.
         * @return false if the tap was not recognized, true otherwise
         */
        boolean onTap();
    }

    public interface Listener {

        void onViewInitialized();
        void onTileSelected(int index);
        void onSlideshowScroll(float absolutePos, int nearestTileIndex);
    }

    private boolean                     mIsTouching = false;
    private boolean                     mWaitForTouchUp = false;
    private boolean                     mScrollHappenedWhileWaiting = false;

    private ArrayList<Listener>         listeners = new ArrayList<>();
    private ArrayList<TileDefinition>   tiles = new ArrayList<>();


    public TileSlideshow(Context context) {
        this(context, null);
    }

    public TileSlideshow(Context context, AttributeSet attrs) {
        super(context, attrs);

        mSlideShow = new LinearLayout(context);
        mSlideShow.setOrientation(LinearLayout.HORIZONTAL);
        // Tiles cannot take focus, so a focus change inside a tile cannot make the scroll view
        // scroll to it.
        mSlideShow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        addView(mSlideShow);

        // Create default layout params
        mDefaultTileLayoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mDefaultTileLayoutParams.gravity = Gravity.CENTER;

        mTileContainerLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);


        // Create gesture detector
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps go to the selected tile, so at least one tile must exist.
                return TileSlideshow.this.onTap();

            }
        });

        setFadingEdgeLength(0);

        ViewTreeObserver vto = getViewTreeObserver();
        // One-shot: the size is known only after the first layout. The listener removes itself, so
        // later layouts keep this size.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                mViewInitialized = true;

                TileSlideshow.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Tile size is the view size minus its padding. Until this runs the shared params
                // hold MATCH_PARENT, so getContentWidth/Height do not return pixels yet.
                TileSlideshow.this.mTileContainerLayoutParams.width = 
                        TileSlideshow.this.getWidth() - TileSlideshow.this.getPaddingLeft() - TileSlideshow.this.getPaddingRight();
                TileSlideshow.this.mTileContainerLayoutParams.height = 
                        TileSlideshow.this.getHeight() - TileSlideshow.this.getPaddingTop() - TileSlideshow.this.getPaddingBottom();

                // Fire event to all listeners
                fireEvent(EVENT__VIEW_INITIALIZED);

                // Update all content layers
                // (The first time, it is necessary to set again the layout params of all content views
                //  because the size of the container was previously unknown)
                for(int i = 0; i < mSlideShow.getChildCount(); i++) {
                    View tile = mSlideShow.getChildAt(i);
                    // Earlier tiles share this params object; mutating it requests no new layout,
                    // setting it again does.
                    tile.setLayoutParams(mTileContainerLayoutParams);
                }
            }
        });
    }

    public boolean isViewInitialized() {
        return mViewInitialized;
    }

    public int getContentWidth() {
        return mTileContainerLayoutParams.width;
    }

    public int getContentHeight() {
        return mTileContainerLayoutParams.height;
    }

    public void setFullscreenHolder(ViewGroup holder) {
        this.mFullscreenHolder = holder;
        
        // Set empty listener above the fullscreen layer to intercept click events and swipe events
        // that occur when the fullscreen is shown. They would otherwise pass through the fullscreen 
        // layer and be applied to the VideoView under it.
        this.mFullscreenHolder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Do nothing
            }
        });
    }

    public int getSelectedTileIndex() {
        return this.selectedTile;
    }

    public void selectTile(int tileIndex) {
        if(tileIndex != this.selectedTile) {
            // Inform current tile
            this.willChangeTile();

            // Apply changes
            this.selectedTile = tileIndex;

            // Update UI
            this.newTileSelected(false);
        }
    }

    /**
     * selectTile passes false, so a programmatic selection fires no EVENT__TILE_SELECTED.
     */
    private void newTileSelected(boolean fireEvent) {
        // Display new selected tile
        this.scrollTo(selectedTile * this.mTileContainerLayoutParams.width, 0);

        // Notify new tile (must be after change has been made)
        tiles.get(selectedTile).onShow();

        // Fire event
        if(fireEvent) {
            this.fireEvent(EVENT__TILE_SELECTED);
        }
    }

    private void willChangeTile() {
        // Notify that we are about to change tiles (must be before change has been made)
        tiles.get(selectedTile).onHide();
    }

    protected boolean onTap() {
        return tiles.get(selectedTile).onTap();

    }

    /**
     * Add a tile at the specifies index. To append at beginning, pass 0, to append at end,
     * pass - 1.
     */
    public void addTile(TileDefinition tile, int index) {
        // Negative indices count from the end. With 3 tiles, -1 gives 3 (append) and -2 gives 2.
        if(index < 0) {
            index += tiles.size() + 1;
        }

        tile.setFullscreenCallback(this);

        tiles.add(index, tile);
        mSlideShow.addView(createTile(tile), index);

        // Inserting at or before the selection shifts it so it still refers to the same tile; the
        // scroll position is not adjusted.
        if(index <= selectedTile) {
            selectedTile++;
        }
    }

    /**
     * Appending never moves the selection.
     */
    public void addTile(TileDefinition tile) {
        tile.setFullscreenCallback(this);

        tiles.add(tile);
        mSlideShow.addView(createTile(tile));
    }

    /**
     * setFullscreenHolder must have been called first. The view goes at once, but disposing the
     * selected tile waits while the fullscreen holder is visible, since its widgets are still
     * shown there.
     */
    public void removeTile(int index) {
        mSlideShow.removeViewAt(index);
        
        if(index == selectedTile && mFullscreenHolder.getVisibility() == View.VISIBLE) {
            mToBeDisposed = tiles.get(index); //will be disposed on quitFullscreen
        } else {
            tiles.get(index).dispose();
        }
        tiles.remove(index);

        if(index <= selectedTile) {
            selectedTile--;
        }
    }

    private View createTile(TileDefinition tileDef) {
        // Create content view
        View wholeTile = tileDef.getView();

        // Check if the content view has an inner view having the id widget_tile
        // which would contain all the data of the tile and would not be the tile itself
        View inlineTile = wholeTile.findViewById(R.id.widget_tile);
        if(inlineTile == null) {
            inlineTile = wholeTile;
        }

        // Set background depending on tile style
        inlineTile.setBackgroundResource(getBackgroundFromStyle(tileDef.getTileStyle()));

        // Set padding on the inner view
        inlineTile.setPadding(PADDING_CONTENT, PADDING_CONTENT, PADDING_CONTENT, PADDING_CONTENT);



        // If the view doesn't have layout params, give it the default ones
        if(inlineTile.getLayoutParams() == null) {
            // Only views without params get the shared default, which fills the frame and centers.
            inlineTile.setLayoutParams(mDefaultTileLayoutParams);
        }

        // Create tileContainer (on top of which the loading wheel will be overlaid)
        FrameLayout tileContainer = new FrameLayout(getContext());
        // Every container shares this one params object, which the first global layout resizes.
        tileContainer.setLayoutParams(mTileContainerLayoutParams);

        // Add content view to tileContainer
        tileContainer.addView(wholeTile);

        // Add loading wheel
        View loadingWheel = createLoadingWheelView();
        // Added after the content so the wheel draws on top. It stays GONE until the tile calls
        // showWait.
        tileContainer.addView(loadingWheel);
        loadingWheel.setVisibility(GONE);

        // Associate loading wheel with tile
        tileDef.setWait(loadingWheel);

        return tileContainer;
    }

    private int getBackgroundFromStyle(int style) {
        int backgroundRes;

        switch(style) {
            case TileDefinition.STYLE__BLUE:
                backgroundRes = R.drawable.rt_bg_end_tile;
                break;

            case TileDefinition.STYLE__NORMAL:
            default:
                backgroundRes = R.drawable.blog_grey_bg;
                break;
        }

        return backgroundRes;
    }

    private View createLoadingWheelView() {
        ProgressBar progressBar = new ProgressBar(getContext());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);

        progressBar.setIndeterminate(true);

        return progressBar;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        // A scroll during a touch means the selection is re-evaluated when the finger lifts. A
        // scroll while the waiter runs, from a fling or snap, postpones the end.
        if(mIsTouching) {
            mWaitForTouchUp = true;
        }

        if(mScrollEndWaiter != null) {
            mScrollHappenedWhileWaiting = true;
        }

        fireEvent(EVENT__SLIDESHOW_SCROLLING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // Handle touch events in order to figure out when user has started
        // scrolling manually and when user has stopped.

        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mIsTouching = true;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIsTouching = false;
                // Only a touch that actually scrolled starts the waiter, so a plain tap leaves the
                // selection alone. A running waiter is reused.
                if(mWaitForTouchUp && mScrollEndWaiter == null) {
                    startScrollEndWaiter();
                }
                break;
        }

        // Detect taps on the selected tile
        gestureDetector.onTouchEvent(ev);
        
        // Pass event to super
        return super.onTouchEvent(ev);
    }

    private void startScrollEndWaiter() {
        stopScrollEndWaiter();
        mScrollEndWaiter = new Timer();

        mScrollHappenedWhileWaiting = false;
        mWaitForTouchUp = false;

        // Wait until scroll has stopped to update selected tile
        mScrollEndWaiter.schedule(new TimerTask() {
            @Override
            public void run() {
                // Check if scroll really stopped
                if(!mScrollHappenedWhileWaiting && !mIsTouching) {
                    // Cancelling from inside the task is allowed; this run finishes and no later
                    // run happens.
                    stopScrollEndWaiter();
                    UIHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onScrollEnd();
                        }
                    });
                }

                // Either scroll has stopped or not, we need to set this to false.
                mScrollHappenedWhileWaiting = false;
            }
        }, 200, 200);
    }

    private void stopScrollEndWaiter() {
        if(mScrollEndWaiter != null) {
            mScrollEndWaiter.cancel();
        }
        mScrollEndWaiter = null;
    }

    private int getTilePositionFromScroll(int scrollX) {
        // Rounds to the nearest tile. With width 1000, scrollX 1499 gives (500+1499)/1000 = 1 and
        // scrollX 1500 gives 2.
        return (mTileContainerLayoutParams.width / 2 + scrollX) / mTileContainerLayoutParams.width;
    }

    private int getScrollFromPosition(int position) {
        return mTileContainerLayoutParams.width * position;
    }


    private void onScrollEnd() {
        int newTilePosition = getTilePositionFromScroll(getScrollX());
        // Either way newTileSelected snaps to the tile, calls onShow and fires
        // EVENT__TILE_SELECTED, even when the index did not change.
        if(newTilePosition != selectedTile) {

            // Tell old selected page it will be unselected soon
            willChangeTile();

            // Update the selected page
            selectedTile = newTilePosition;

        } else {
            scrollTo(getScrollFromPosition(newTilePosition), 0);
        }

        // Notify new selected page that it has been selected and fire event
        newTileSelected(true);

    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners are called on the calling thread, in the order they were added.
     */
    private void fireEvent(int eventId) {
        for(Listener listener : listeners) {
            switch(eventId) {
                case EVENT__VIEW_INITIALIZED:
                    listener.onViewInitialized();
                    break;

                case EVENT__TILE_SELECTED:
                    listener.onTileSelected(selectedTile);
                    break;

                case EVENT__SLIDESHOW_SCROLLING:
                    int currentScroll = getScrollX();
                    int hoveredTileIndex = getTilePositionFromScroll(currentScroll);
                    int hoveredTileScroll = getScrollFromPosition(hoveredTileIndex);

                    // Position is continuous across tiles. With width 1000, scrollX 1300 gives 1 +
                    // 300/1000 = 1.3, and scrollX 1700 gives 2 + (-300)/1000 = 1.7. Float.valueOf
                    // forces float division.
                    float absolutePos = hoveredTileIndex +
                            (currentScroll - hoveredTileScroll) / Float.valueOf(mTileContainerLayoutParams.width);

                    listener.onSlideshowScroll(absolutePos, hoveredTileIndex);
                    break;
            }
        }
    }

    @Override
    public void onFullscreen() {
        // Acts on the selected tile. If its media is not ready, only its wait view is shown and
        // the holder stays hidden.
        TileDefinition tile = tiles.get(selectedTile);
        if(tile.isFullMediaReady()) {
            View[] fullscreenWidgets = tile.getFullscreenWidgets();
            if(fullscreenWidgets != null && fullscreenWidgets.length > 0) {
                for(View v : fullscreenWidgets) {
                    mFullscreenHolder.addView(v);
                }
            }
            mFullscreenHolder.setVisibility(View.VISIBLE);
            tile.onFullscreenStarted();
        } else {
            tile.showWait();
        }
    }

    @Override
    public void onQuitFullscreen() {
        // The tile is told first, then the holder is hidden and cleared, and only then is a tile
        // removed during fullscreen disposed.
        (mToBeDisposed != null ? mToBeDisposed : tiles.get(selectedTile)).onFullscreenEnded();
        mFullscreenHolder.setVisibility(View.GONE);
        mFullscreenHolder.removeAllViews();
        
        if (mToBeDisposed != null) {
            mToBeDisposed.dispose();
            mToBeDisposed = null;
        }
    }

}
