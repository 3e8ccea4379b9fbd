/*
 * Shows one blog entry at a time in a full-size overlay view that is attached to an activity or
 * parent view by show() and detached by hide(). A BlogCell strip and previous/next buttons pick
 * the media or the blog, while a gesture detector on a transparent catcher view turns taps and
 * horizontal swipes into actions. Swipes step through the current blog's media in a fixed order
 * and, past either end, ask the inherited navigationDelegate for the neighbouring blog. bind()
 * then refreshes the strip, the time/altitude/speed info and the open preview. The inner
 * BlogPreviewer owns the four preview widgets and records which one is open in currentType, which
 * the swipe handlers read.
 */
package com.teldafen.ui.activities.blog;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.teldafen.models.TKLogger;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.ui.utils.formatters.DateFormatter;
import com.teldafen.ui.views.blog.AudioPreview;
import com.teldafen.ui.views.blog.CommentPreview;
import com.teldafen.ui.views.blog.PicturePreview;
import com.teldafen.ui.views.blog.VideoPreview;
import com.teldafen.utils.UnitUtils;
import com.trekea.androidapp.R;

import java.util.ArrayList;

/**
 * Registers itself as the BlogCell listener, so a tap on a media item in the strip arrives in
 * pictureClicked, videoClicked, audioClicked or commentClicked; each of these clears the swiping
 * flag before opening that media for currentBlog.
 */
public class BlogPreviewOverlay extends BlogPreview implements  BlogCell.Listener{
    private static final String LOG = BlogPreviewOverlay.class.getSimpleName();


    BlogCell previewScroller;
    Button previousBtn;
    Button nextBtn;

    BlogPreviewer previewer;
    BlogInfoContainer blogInfo;
    GestureDetector gestureDetector;

    /**
     * True from the first show() until hide(); it keeps show() from adding the view twice and
     * makes hide() a no-op when the view is not attached.
     */
    boolean attached;
    /**
     * Set by bind() and reset to null by hide(); the swipe and strip-click handlers dereference
     * it, so they assume the overlay is showing a bound blog.
     */
    TKBlogObject currentBlog;
    /**
     * Set when a swipe drives navigation and cleared by taps, strip clicks and user-closed
     * previews; openPreview passes its negation as the last argument to openAudio and openVideo,
     * so media reached by swiping is opened with that flag false.
     */
    boolean isSwiping;

    /**
     * MATCH_PARENT in both directions; used when adding to an activity content view or to the
     * view's own parent, but not with parentView.addView.
     */
    RelativeLayout.LayoutParams layoutParams;

    public BlogPreviewOverlay(Context context, Activity parent) {
        super(context, parent);
        initComponent(context) ;
    }

    public BlogPreviewOverlay(Context context, ViewGroup parent) {
        super(context, parent);
        initComponent(context) ;
    }

    /**
     * Inflates blog_preview into this view and wires its parts; the BlogCell is reused as a
     * non-deletable strip with its status, no-GPS, date and delete views hidden.
     */
    private void initComponent(Context context) {
        attached = false;
        currentBlog = null;
        isSwiping = false;
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View v = inflate(context, R.layout.blog_preview, this);
        this.previewScroller = (BlogCell) v.findViewById(R.id.blog_preview_scroller);
        this.previewScroller.setDeletable(false);
        this.previewScroller.findViewById(R.id.blogStatus).setVisibility(GONE);
        this.previewScroller.findViewById(R.id.blogNoGPS).setVisibility(GONE);
        this.previewScroller.findViewById(R.id.blogDate).setVisibility(GONE);
        this.previewScroller.findViewById(R.id.deleteBlogImg).setVisibility(GONE);
        this.previewScroller.addListener(this);
        this.nextBtn = (Button) v.findViewById(R.id.blog_preview_next);
        // Both buttons navigate with OPEN_MODE.NONE, so the new blog is only selected and no
        // preview is opened.
        this.nextBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextBlog(OPEN_MODE.NONE);
            }
        });
        this.previousBtn = (Button) v.findViewById(R.id.blog_preview_previous);
        this.previousBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                previousBlog(OPEN_MODE.NONE);
            }
        });
        this.blogInfo = new BlogInfoContainer(v);
        this.previewer = new BlogPreviewer(v);
        // Focusable in touch mode so that requestFocus() in afterShow() can succeed and the key
        // listener below receives the back key.
        setFocusableInTouchMode(true);
        setOnKeyListener(new OnKeyListener( ) {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean consumed = false;
                // Back hides the overlay and is consumed; hide() checks attached, so a second
                // event for the same key press does nothing. Other keys are not consumed.
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    hide();
                    consumed = true;
                }
                return consumed;
            }
        } );
        configureSwiping(v);
    }

    /**
     * Only the EventsCatcherView feeds the gesture detector: a single tap goes to
     * onPreviewClicked, and horizontal swipes go to the two swipe handlers.
     */
    private void configureSwiping(View v) {
        setFocusable(true);
        setClickable(true);
        setFocusableInTouchMode(true);

        this.gestureDetector = new GestureDetector(getContext(), new PreviewGestureDetector(getContext()) {
            @Override
            public boolean onSingleClick() {
                return onPreviewClicked();
            }

            @Override
            public void onSwipeLTR() {
                onSwipeLeftToRight();
            }

            @Override
            public void onSwipeRTL() {
                onSwipeRightToLeft();
            }
        });

        EventsCatcherView eventsC = (EventsCatcherView) v.findViewById(R.id.blog_preview_events_receiver);

        eventsC.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returns the detector's result, so touches it does not consume are not reported
                // as handled.
                return gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }

    private void startSwiping() {
        this.isSwiping = true;
    }

    private void stopSwiping() {
        this.isSwiping = false;
    }

    /**
     * Steps backwards through the order picture, video, audio, text, which is the order
     * getFirstType uses. From text it tries audio (1), then video (3), then picture (2); from
     * audio it tries video, then picture; from picture, or when no earlier media exists, it moves
     * to the previous blog with OPEN_MODE.LAST so that blog's last media opens. Example: on a blog
     * with only a picture and text, a swipe while text is open finds hasSound and hasVideo false
     * and opens the picture.
     */
    private void onSwipeLeftToRight() {
        Log.d(LOG, "Swipe to previous");
        startSwiping();
        int type = this.previewer.getTypePreviewed();
        switch (type) {
            case TKBlogObject.BLOG_TYPE_TEXT :
                if (this.currentBlog.hasSound()) {
                    this.previewer.selectAndOpen(currentBlog, 1);
                } else if (this.currentBlog.hasVideo()) {
                    this.previewer.selectAndOpen(currentBlog, 3);
                } else if (this.currentBlog.hasPicture()) {
                    this.previewer.selectAndOpen(currentBlog, 2);
                } else {
                    previousBlog(OPEN_MODE.LAST);
                }
                break;
            case TKBlogObject.BLOG_TYPE_AUDIO :
                if (this.currentBlog.hasVideo()) {
                    this.previewer.selectAndOpen(currentBlog, 3);
                } else if (this.currentBlog.hasPicture()) {
                    this.previewer.selectAndOpen(currentBlog, 2);
                } else {
                    previousBlog(OPEN_MODE.LAST);
                }
                break;
            case TKBlogObject.BLOG_TYPE_PICTURE :
                previousBlog(OPEN_MODE.LAST);
                break;
            case TKBlogObject.BLOG_TYPE_VIDEO :
                if (this.currentBlog.hasPicture()) {
                    this.previewer.selectAndOpen(currentBlog, 2);
                }else{
                    previousBlog(OPEN_MODE.LAST);
                }
                break;
            // currentType is -1 when no preview is open, so the swipe only changes blog and opens
            // nothing.
            default:
                previousBlog(OPEN_MODE.NONE);
        }
    }

    /**
     * Steps forward through picture, video, audio, text. From picture it tries video, then audio,
     * then text; from video it tries audio, then text; from audio it tries text; from text, or
     * when nothing later exists, it moves to the next blog with OPEN_MODE.FIRST.
     */
    private void onSwipeRightToLeft() {
        Log.d(LOG, "Swipe to next");
        startSwiping();
        int type = this.previewer.getTypePreviewed();
        switch (type) {
            case TKBlogObject.BLOG_TYPE_TEXT :
                nextBlog(OPEN_MODE.FIRST);
                break;
            case TKBlogObject.BLOG_TYPE_AUDIO :
                if (this.currentBlog.hasText()) {
                    this.previewer.selectAndOpen(currentBlog, 0);
                } else {
                    nextBlog(OPEN_MODE.FIRST);
                }
                break;
            case TKBlogObject.BLOG_TYPE_PICTURE :
                if (this.currentBlog.hasVideo()) {
                    this.previewer.selectAndOpen(currentBlog, 3);
                } else if (this.currentBlog.hasSound()) {
                    this.previewer.selectAndOpen(currentBlog, 1);
                } else if (this.currentBlog.hasText()) {
                    this.previewer.selectAndOpen(currentBlog, 0);
                } else {
                    nextBlog(OPEN_MODE.FIRST);
                }
                break;
            case TKBlogObject.BLOG_TYPE_VIDEO :
                if (this.currentBlog.hasSound()) {
                    this.previewer.selectAndOpen(currentBlog, 1);
                } else if (this.currentBlog.hasText()) {
                    this.previewer.selectAndOpen(currentBlog, 0);
                }else{
                    nextBlog(OPEN_MODE.FIRST);
                }
                break;
            default:
                nextBlog(OPEN_MODE.NONE);
        }
    }

    @Override
    public void setBlogs(ArrayList<TKBlogObject> _blogs) {

    }

    @Override
    public void pictureClicked() {
        // Clearing the flag first makes openPreview start media opened by a tap with its last
        // argument true.
        stopSwiping();
        this.previewer.selectAndOpen(this.currentBlog, 2);
    }

    @Override
    public void videoClicked() {
        stopSwiping();
        this.previewer.selectAndOpen(this.currentBlog, 3);
    }

    @Override
    public void load() {

    }

    /**
     * Starts with type 2, which getFirstType pairs with hasPicture; when the blog has no picture,
     * openPreview falls back to the blog's own type.
     */
    @Override
    public void previewBlog(TKBlogObject blogSelected) {
        previewBlog(blogSelected, 2);
    }

    /**
     * bind() with NONE first closes any preview and records the blog's abscissa while leaving
     * currentType at -1. As a result, the following selectAndOpen always sees a changed type and
     * opens the requested media rather than toggling it closed.
     */
    public void previewBlog(TKBlogObject blog, int initialType){
        bind(blog, OPEN_MODE.NONE);
        this.previewer.selectAndOpen(blog, initialType);
        show();
        // The delegate is told only after the overlay is attached and the preview is opened.
        if(this.navigationDelegate != null){
            navigationDelegate.blogSelected(blog);
        }
    }

    @Override
    public void audioClicked() {
        stopSwiping();
        this.previewer.selectAndOpen(this.currentBlog, 1);
    }

    @Override
    public void commentClicked() {
        stopSwiping();
        this.previewer.selectAndOpen(this.currentBlog, 0);
    }

    /**
     * Stores the blog, refreshes the strip and info labels, then applies the mode: AUTO opens the
     * blog's own type, FIRST and LAST open getFirstType or getLastType, and NONE only selects.
     * Navigation buttons are updated last, so they reflect the delegate after the switch.
     */
    private void bind(TKBlogObject blog, OPEN_MODE openType) {
        this.currentBlog = blog;
        this.previewScroller.bind(this.currentBlog);
        this.blogInfo.bind(this.currentBlog);
        switch (openType) {
            case AUTO:
                this.previewer.selectAnOpenAuto(blog);
                break;
            case FIRST :
                this.previewer.selectAndOpenFirst(blog);
                break;
            case LAST :
                this.previewer.selectAndOpenLast(blog);
                break;
            default :
                this.previewer.select(blog);
                break;
        }
        updateNavigation();
    }

    /**
     * A tap with nothing open hides the whole overlay; a tap while a preview is open closes only
     * that preview. Returns true so the detector treats the tap as consumed.
     */
    private boolean onPreviewClicked() {
        if (!this.previewer.isPreviewOpened()) {
            hide();
        }else{
            this.previewer.closeCurrentPreview();
        }
        stopSwiping();
        return true;
    }

    /**
     * Does nothing without a delegate or when it reports no next blog; a null result is ignored,
     * so the current blog stays bound.
     */
    private void nextBlog(OPEN_MODE openType){
        if(navigationDelegate != null && navigationDelegate.hasNextBlog()){
            TKBlogObject next = navigationDelegate.previewNextBlog();
            if(next != null)bind(next, openType);
        }
    }

    private void previousBlog(OPEN_MODE openType){
        if(navigationDelegate != null && navigationDelegate.hasPreviousBlog()){
            TKBlogObject next = navigationDelegate.previewPreviousBlog();
            if(next != null)bind(next, openType);
        }
    }

    /**
     * Posts the update through UIHelper.runOnMainThread; the enabled states are read from the
     * delegate when the runnable runs, not when it is posted.
     */
    private void updateNavigation() {

        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                BlogPreviewOverlay.this.previousBtn.setEnabled(navigationDelegate != null && navigationDelegate.hasPreviousBlog());
                BlogPreviewOverlay.this.nextBtn.setEnabled(navigationDelegate != null && navigationDelegate.hasNextBlog());
            }
        });

    }

    /**
     * On the first call it attaches the view. It tries, in this order, the parentActivity content
     * view, parentView (with addView's default params), the current activity from UIHelper, and
     * finally this view's existing parent. attached is set only after that.
     */
    private void show() {
        if(this.attached){
            afterShow();
        }else{
            if(parentActivity != null){
                parentActivity.addContentView(this, layoutParams);
            }else if(parentView != null){
                parentView.addView(this);
            }else if(UIHelper.getCurrentActivity() != null){
                UIHelper.getCurrentActivity().addContentView(this, layoutParams);
            }else{
                ((ViewGroup)getParent()).addView(this, layoutParams);
            }
            afterShow();
            this.attached = true;
        }
    }

    /**
     * Takes focus so the back-key listener receives key events while the overlay is shown.
     */
    private void afterShow() {
        requestFocus();
    }

    /**
     * Closes the open preview before detaching, then clears currentBlog and notifies the delegate;
     * it does nothing if show() has not attached the view.
     */
    private void hide() {
        if(this.attached){
            this.previewer.closeCurrentPreview();
            if(parentView != null){
                this.parentView.removeView(this);
            }else{
                ((ViewGroup)getParent()).removeView(this);
            }
            this.attached = false;
            this.currentBlog = null;
            if(navigationDelegate != null)navigationDelegate.previewClosed();
        }
    }

    /**
     * Owns the four preview widgets. currentType holds the type of the open preview, or -1 when
     * none is open, and currentBlogAbs holds the abscissa of the last selected blog, which serves
     * as the blog identity in the reopen check.
     */
    private class BlogPreviewer{

        PicturePreview picturePreview;
        VideoPreview videoPreview;
        AudioPreview audioPreview;
        CommentPreview commentPreview;
        int currentType;
        double currentBlogAbs;

        public BlogPreviewer(View container){
            this.picturePreview = (PicturePreview) container.findViewById(R.id.picture_previewer);
            this.picturePreview.addListener(new PicturePreview.Adapter(){
                @Override
                public void picturePreviewClosed(boolean removedByUser) {
                    // Resets currentType only if it still names this widget's type, so a close
                    // reported by one widget does not clear the state of another that is open. A
                    // close by the user also ends swiping mode.
                    if(currentType == TKBlogObject.BLOG_TYPE_PICTURE){
                        currentType = -1;
                    }
                    if(removedByUser)
                        stopSwiping();
                }

            });
            this.videoPreview = (VideoPreview) container.findViewById(R.id.video_previewer);
            this.videoPreview.addListener(new VideoPreview.Adapter(){
                @Override
                public void videoPreviewClosed(boolean removedByUser) {
                    if(currentType == TKBlogObject.BLOG_TYPE_VIDEO){
                        currentType = -1;
                    }
                    if(removedByUser)
                        stopSwiping();
                }

                // Swipes detected inside the video preview go to the same handlers as swipes on
                // the catcher view.
                @Override
                public void videoSwipeLTR() {
                    onSwipeLeftToRight();
                }

                @Override
                public void videoSwipeRTL() {
                    onSwipeRightToLeft();
                }
            });
            this.audioPreview = (AudioPreview) container.findViewById(R.id.audio_previewer);
            this.audioPreview.addListener(new AudioPreview.Adapter(){
                @Override
                public void audioPreviewClosed(boolean removedByUser) {
                    if(currentType == TKBlogObject.BLOG_TYPE_AUDIO){
                        currentType = -1;
                    }
                    if(removedByUser)
                        stopSwiping();
                }

            });
            this.commentPreview = (CommentPreview) container.findViewById(R.id.comment_previewer);
            this.commentPreview.addListener(new CommentPreview.Adapter(){
                @Override
                public void commentPreviewClosed(boolean removedByUser) {
                    if(currentType == TKBlogObject.BLOG_TYPE_TEXT){
                        currentType = -1;
                    }
                    if(removedByUser)
                        stopSwiping();
                }

                // Swipes detected inside the comment preview go to the same handlers as swipes on
                // the catcher view.
                @Override
                public void commentSwipeLTR() {
                    onSwipeLeftToRight();
                }

                @Override
                public void commentSwipeRTL() {
                    onSwipeRightToLeft();
                }
            });
            this.currentType = -1;
            this.currentBlogAbs = -1;
        }

        /**
         * Passes -1 and no-open, so it just closes any open preview and records the blog's
         * abscissa.
         */
        public void select(TKBlogObject blog){
            _selectAndOpen(blog, -1, false);
        }

        public void selectAndOpen(TKBlogObject blog, int type) {
            _selectAndOpen(blog, type, true);
        }

        public void selectAnOpenAuto(TKBlogObject blog) {
            _selectAndOpen(blog, blog.getType(), true);
        }

        public void selectAndOpenFirst(TKBlogObject blog) {
            _selectAndOpen(blog, getFirstType(blog), true);
        }

        public void selectAndOpenLast(TKBlogObject blog) {
            _selectAndOpen(blog, getLastType(blog), true);
        }

        /**
         * Example: with the picture open on a blog whose abscissa is 10 (currentType picture,
         * currentBlogAbs 10), a request for the picture of that same blog finds no type change and
         * a matching abscissa. openPreview becomes false, so the call only closes the preview.
         * closeCurrentPreview runs on every call, and the abscissa is recorded even when nothing
         * opens.
         */
        private void _selectAndOpen(TKBlogObject blog, int type, boolean openPreview) {
            // Opening the same type on the same blog again acts as a toggle: it only closes it
            boolean blogTypeChanged = currentType != type;
            boolean isShowingAndAlreadyShown = openPreview && blog != null  && !blogTypeChanged && blog.getAbscissa() == currentBlogAbs;
            openPreview = !isShowingAndAlreadyShown && openPreview;

            closeCurrentPreview();

            if(openPreview)   openPreview(blog, type);
            currentBlogAbs = blog.getAbscissa();
        }



        public int getTypePreviewed(){
            return currentType;
        }

        /**
         * Relies on -1 meaning that no preview is open; both closeCurrentPreview and the widgets'
         * close listeners restore that value.
         */
        public boolean isPreviewOpened() {
            return currentType != -1;
        }

        /**
         * Closes the widget matching currentType with both flags false, then sets currentType to
         * -1 itself instead of relying on the widget's close listener.
         */
        private void closeCurrentPreview() {

            switch (currentType){
                case TKBlogObject.BLOG_TYPE_TEXT :
                    this.commentPreview.closeText(false, false);
                    break;
                case TKBlogObject.BLOG_TYPE_AUDIO :
                    this.audioPreview.closeAudio(false, false);
                    break;
                case TKBlogObject.BLOG_TYPE_PICTURE :
                    this.picturePreview.closePicture(false, false);
                    break;
                case TKBlogObject.BLOG_TYPE_VIDEO :
                    this.videoPreview.closeVideo(false, false);
                    break;
                default:

                    break;
            }
            currentType = -1;
        }

        /**
         * Mirror of getFirstType: text, then audio, video and picture, or -1 when the blog has
         * none. LAST uses it, so a backward swipe into a blog lands on the media a forward swipe
         * would reach last.
         */
        private int getLastType(TKBlogObject blog) {
            int type = -1 ;
            if(blog.hasText()){
                type = 0 ;
            }else if(blog.hasSound()){
                type = 1 ;
            }else if(blog.hasVideo()){
                type = 3 ;
            } else if(blog.hasPicture()){
                type = 2 ;
            }
            return type;
        }

        /**
         * Priority picture, video, audio, text, matching the forward swipe order; returns -1 when
         * the blog has none of them.
         */
        private int getFirstType(TKBlogObject blog) {
            int type = -1 ;
            if(blog.hasPicture()){
                type = 2 ;
            }else if(blog.hasVideo()){
                type = 3 ;
            } else if(blog.hasSound()){
                type = 1 ;
            }else if(blog.hasText()){
                type = 0 ;
            }
            return type;
        }

        /**
         * If the requested media is missing, it retries with the blog's own type unless that is
         * the same type, in which case it logs an error. In both cases it returns early, so
         * currentType is set only by the call that actually opens a widget. MULTI opens the first
         * available media in picture, video, audio, text order. Any other type, including -1, only
         * stores the type.
         */
        private void openPreview(TKBlogObject blog, int type) {
            switch (type){
                case TKBlogObject.BLOG_TYPE_TEXT :
                    if(blog.hasText()) {
                        this.commentPreview.openText(blog.getComment().getText(), true);
                    } else {
                        if (blog.getType() != TKBlogObject.BLOG_TYPE_TEXT) {
                            openPreview(blog, blog.getType());
                        } else {
                            TKLogger.logMsg("ERROR : cannot preview blog of type comment because it has no comment", TKLogger.kTRACEERRORS);
                        }
                        return;
                    }
                    break;
                case TKBlogObject.BLOG_TYPE_AUDIO :
                    if(blog.hasSound()) {
                        // The last argument is !isSwiping, so audio reached by a swipe gets false
                        // and audio opened by a tap gets true.
                        this.audioPreview.openAudio(blog.getAudio().getSound().getPath(), true, true, !isSwiping);
                    } else {
                        if (blog.getType() != TKBlogObject.BLOG_TYPE_AUDIO) {
                            openPreview(blog, blog.getType());
                        } else {
                            TKLogger.logMsg("ERROR : cannot preview blog of type audio because it has no audio", TKLogger.kTRACEERRORS);
                        }
                        return;
                    }
                    break;
                case TKBlogObject.BLOG_TYPE_PICTURE :
                    if(blog.hasPicture()) {
                        this.picturePreview.openPicture(blog.getPicture().getPicture(), true);
                    } else {
                        if (blog.getType() != TKBlogObject.BLOG_TYPE_PICTURE) {
                            openPreview(blog, blog.getType());
                        } else {
                            TKLogger.logMsg("ERROR : cannot preview blog of type picture because it has no picture", TKLogger.kTRACEERRORS);
                        }
                        return;
                    }
                    break;
                case TKBlogObject.BLOG_TYPE_VIDEO :
                    if(blog.hasVideo()) {
                        this.videoPreview.openVideo(blog.getVideo().getVideo(), true, true, !isSwiping);
                    } else {
                        if (blog.getType() != TKBlogObject.BLOG_TYPE_VIDEO) {
                            openPreview(blog, blog.getType());
                        } else {
                            TKLogger.logMsg("ERROR : cannot preview blog of type video because it has no video", TKLogger.kTRACEERRORS);
                        }
                        return;
                    }
                    break;
                case TKBlogObject.BLOG_TYPE_MULTI :
                    if(blog.hasPicture()){
                        openPreview(blog, TKBlogObject.BLOG_TYPE_PICTURE);
                    }else if(blog.hasVideo()){
                        openPreview(blog, TKBlogObject.BLOG_TYPE_VIDEO);
                    }else if(blog.hasSound()){
                        openPreview(blog, TKBlogObject.BLOG_TYPE_AUDIO);
                    }else if(blog.hasText()){
                        openPreview(blog, TKBlogObject.BLOG_TYPE_TEXT);
                    }
                    return;
                default:
                    break;
            }
            // Reached only after a widget was opened, or for a type with no matching case, such as
            // -1.
            this.currentType = type;
        }
    }

    private enum OPEN_MODE {
        NONE,
        AUTO,
        FIRST,
        LAST
    }

    /**
     * Fills the three info labels: the time is formatted from the blog's abscissa by
     * DateFormatter, and altitude and speed come from its location through UnitUtils.
     */
    private class BlogInfoContainer{

        TextView time;
        TextView altitude;
        TextView speed;

        public BlogInfoContainer(View container){
            this.time = (TextView)container.findViewById(R.id.blog_preview_info_time);
            this.altitude = (TextView)container.findViewById(R.id.blog_preview_info_altitude);
            this.speed = (TextView)container.findViewById(R.id.blog_preview_info_speed);
        }


        public void bind(TKBlogObject blog){
            this.time.setText(DateFormatter.formatAutoDate(blog.getAbscissa()));
            this.altitude.setText(UnitUtils.formatAltitudeFromLocation(blog.getLocation()));
            this.speed.setText(UnitUtils.formatSpeedFromLocation(blog.getLocation()));
        }
    }

    /**
     * A plain View with the three standard constructors so it can be inflated from layout XML;
     * configureSwiping attaches the touch listener that drives the gesture detector.
     */
    public static class EventsCatcherView extends View{


        public EventsCatcherView(Context context) {
            super(context);
        }

        public EventsCatcherView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public EventsCatcherView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }
    }
}
