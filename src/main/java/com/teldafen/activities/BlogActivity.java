/*
 * Shows the user's blog entries in a list, plus a header for the blog being captured, and keeps
 * both in step with background changes. Entries are loaded once by a background task that shows a
 * progress dialog, reversed, and bound through an inner adapter. They are reloaded whenever the
 * blog manager reports a change while the screen is resumed. A timer refreshes the transfer state
 * of listed entries, with a delay chosen from their states and ages; it stops on pause and
 * restarts on resume. The header mirrors the current blog's picture, video, audio and comment;
 * changes that arrive while not resumed only set flags that onResume acts on.
 */
package com.teldafen.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.TKApp;
import com.teldafen.activities.extern.CaptureActivity;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.models.blog.BlogObjectAcqManager;
import com.teldafen.models.blog.BlogObjectManager;
import com.teldafen.models.blog.TKBlogObject;
import com.teldafen.syncer.SyncerManager;
import com.teldafen.ui.activities.LTFragment;
import com.teldafen.ui.activities.LTTabContainer;
import com.teldafen.ui.activities.LTTabController;
import com.teldafen.ui.activities.blog.BlogView;
import com.teldafen.ui.utils.formatters.DurationFormatter;
import com.teldafen.ui.views.blog.BlogList;
import com.teldafen.utils.FileHelper;
import com.teldafen.utils.ImageHelper;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment shown as the blog tab. blogsLoaded is shared by the main thread, AsyncTask workers and
 * the refresh Timer thread, and the writers and the polling loop take the lock on this instance.
 */
public class BlogActivity extends LTFragment implements LTTabContainer {
    
    /**
     * Sentinel meaning no further refresh is scheduled; startRefrehingList also rejects any delay
     * that is not positive.
     */
    private static long REFRESH_INTERVAL_NONE = -1;
    /**
     * Delays are in milliseconds, as Timer.schedule expects, so one second is 1000, one minute
     * 60000 and one hour 3600000.
     */
    private static long REFRESH_INTERVAL_SEC = 1000;
    private static long REFRESH_INTERVAL_MIN = REFRESH_INTERVAL_SEC*60;
    private static long REFRESH_INTERVAL_HOUR = REFRESH_INTERVAL_MIN*60;
    
    /**
     * videoUri and mHoldingImage survive recreation through onSaveInstanceState and
     * onActivityCreated, under the keys "videoUri" and "mHoldingImage".
     */
    private Uri videoUri = null;
    /**
     * Entries shown by the adapter, in reverse of the manager's order. The list object is
     * replaced, not edited, by the load and refresh paths while they hold the lock on this. It is
     * null until the first load, so getCount returns 0 until then.
     */
    private ArrayList<TKBlogObject> blogsLoaded = null;
    private BlogList listBlog = null;
    /**
     * Save bar header views: one button plus labels per media type, filled in by
     * refreshBlogAcqHeader and reset by clearCurrentBlogMenu.
     */
    private ImageButton currentPicture = null;
    private TextView currentPictureRes = null;
    private TextView currentPictureSize = null;
    private ImageButton currentVideo = null;
    private TextView currentVideoLength = null;
    private TextView currentVideoSize = null;
    private ImageView currentVideoOverlay = null;
    private ImageButton currentAudio = null;
    private TextView currentAudioLength = null;
    private TextView currentAudioSize = null;
    private ImageView currentAudioOverlay = null;
    private ImageButton currentComment = null;
    private RelativeLayout currentCommentContainer = null;
   
    private TextView textComment = null;
    private ImageButton video = null;
    private ImageButton camera = null;
    
    private String mHoldingImage;

    private BlogListAdapter mAdapter;
    /**
     * Kept so loadList and refreshList can tell whether a task of the same kind is still pending
     * or running.
     */
    private AsyncLoad loader;
    private AsyncRefresh refresher;
    /**
     * blogSave (the save and clear bar) and menuBlog (the capture menu) are shown one at a time;
     * see displayCurrentBlogView and hideCurrentBlogView.
     */
    private FrameLayout blogSave;
    private FrameLayout menuBlog;
    
    ///////////////////////////////////////////////////////////////////////////
    ///                                                                 ///////
    /// Activity lifecycle                                              ///////
    ///                                                                 ///////
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("BLOGS", "onCreateView");
        RelativeLayout view = (RelativeLayout)inflater.inflate(R.layout.activity_blog, container, false);
        
        listBlog = (BlogList)view.findViewById(R.id.listBlog);
        // initSimplePreview receives the root layout and initPreview the hosting activity, both
        // before any adapter is attached.
        listBlog.initSimplePreview((ViewGroup)view);
        listBlog.initPreview(getActivity());
        currentPicture = (ImageButton)view.findViewById(R.id.currentPicture);
        currentPictureRes = (TextView)view.findViewById(R.id.currentPictureResolution);
        currentPictureSize = (TextView)view.findViewById(R.id.currentPictureSize);
        currentVideo = (ImageButton)view.findViewById(R.id.currentVideo);
        currentVideoLength = (TextView)view.findViewById(R.id.currentVideoLength);
        currentVideoSize = (TextView)view.findViewById(R.id.currentVideoSize);
        currentVideoOverlay = (ImageView)view.findViewById(R.id.currentVideoOverlay);
        currentAudio = (ImageButton)view.findViewById(R.id.currentAudio);
        currentAudioLength = (TextView)view.findViewById(R.id.currentAudioLength);
        currentAudioSize = (TextView)view.findViewById(R.id.currentAudioSize);
        currentAudioOverlay = (ImageView)view.findViewById(R.id.currentAudioOverlay);
        
        currentCommentContainer = (RelativeLayout)view.findViewById(R.id.currentCommentContainer);
        currentComment = (ImageButton)view.findViewById(R.id.currentComment);
        textComment = (TextView)view.findViewById(R.id.currentCommentText);
        
        // Built here but attached to listBlog only in AsyncLoad.onPostExecute, after the first
        // load has filled blogsLoaded.
        mAdapter = new BlogListAdapter();
        
        blogSave = (FrameLayout)view.findViewById(R.id.saveBlogRelative);
        menuBlog = (FrameLayout)view.findViewById(R.id.menuBlog);
        
        Button saveBlog = (Button)view.findViewById(R.id.save);
        saveBlog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The refresh timer is cancelled before saving. Nothing in this handler restarts
                // it; polling resumes through a later refreshAllBlogs, clear or onResume.
                stopRefrehingList();
                BlogObjectAcqManager.saveCurrentBlog();
            }
        });
        
        Button clear = (Button)view.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Confirmation dialog for clearing the current blog; only the positive button
                // acts.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.blog_delete_confirmation_message))
                       .setTitle(getString(R.string.blog_delete_confirmation_title));

                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                               // Polling is stopped only once the user confirms, and starts
                               // again after the clear. Cancel leaves everything untouched.
                               stopRefrehingList();
                               BlogObjectAcqManager.clearCurrentBlog();
                               startRefrehingList(false);
                           }
                       });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int id) {
                           }
                       });
                builder.show();
            }
        });
        
        // The header buttons and the menu buttons (camera, video, mic, comment) open the same
        // capture screens.
        currentPicture.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startCameraIntent();
            }
        });
        
        currentVideo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startVideoIntent();
            }
        });
        
        currentAudio.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAudioRecorder();
            }
        });
        
        currentComment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startComment();
            }
        });
        
        camera = (ImageButton)view.findViewById(R.id.camera);
        camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startCameraIntent();
            }
        });

        video = (ImageButton)view.findViewById(R.id.video);
        video.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startVideoIntent();
            }
        });
        
        ImageButton mic = (ImageButton)view.findViewById(R.id.mic);
        mic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startAudioRecorder();
            }
        });
        
        ImageButton comment = (ImageButton)view.findViewById(R.id.comment);
        comment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startComment();
            }
        });
        
        
        // Both flags start true, so the first onResume both redraws the header and launches the
        // full load.
        headerNeedsRefresh = true;
        listNeedsRefresh = true;
        
        return view;
    }

    @Override
    public void onPause() {
        Log.i("BLOGS", "Activity paused");
        super.onPause();
        // The flag is cleared under the same lock that startRefrehingList checks before
        // scheduling. A tick already running on the timer thread therefore sees it and does not
        // schedule another; the timer is then cancelled.
        synchronized (this) {
            pollingAllowed = false;
        }
        stopRefrehingList();
    }

    @Override
    public void onResume() {
        Log.i("BLOGS", "Activity resumed");
        super.onResume();
        // Set under the lock before any refresh so startRefrehingList may schedule again. Nothing
        // below runs unless the blog tab is current or no tab is recorded yet; in that case the
        // need-refresh flags stay set for a later resume.
        synchronized (this) {
            pollingAllowed = true;
        }
        
        // Check if tab is the currently displayed one
        if(
                (LTTabController.getCurrentTab()==null) || 
                ("Blog".equals(LTTabController.getCurrentTab()))) {
            // Refresh acquisition header if needed
            if(headerNeedsRefresh) {
                refreshBlogAcqHeader();
                headerNeedsRefresh = false;
            }
            
            // Refresh list if needed
            if((blogsLoaded!=null) && (!listNeedsRefresh)) {
                // With a list already loaded and no reported change, statuses are refreshed at
                // once and polling restarts. Otherwise a full load runs, and its completion starts
                // polling itself.
                startRefrehingList(true);
            } else {
                loadList();
                listNeedsRefresh = false;
            }
            
        }
    }

    @Override
    public void onStart() {
        Log.i("BLOGS", "Activity started");
        super.onStart();

        
        // Removing first nulls both listener fields, so addObservers builds fresh listeners and an
        // earlier one is not left registered alongside the new one.
        removeObservers();
        addObservers();
        
    }
    
    @Override
    public void onDestroy() {
        Log.i("BLOGS", "Activity destroyed");
        // Unregisters the manager listeners and the per-blog listener that refreshBlogAcqHeader
        // attached to the current blog.
        removeObservers();
        if (blogListener != null && BlogObjectAcqManager.getCurrentBlog() != null) {
            BlogObjectAcqManager.getCurrentBlog().removeListener(blogListener);
        }
        super.onDestroy();
    }
    
    @Override
    public Runnable getHelpAction() {
        return null;
    }

    @Override
    public Runnable getDebugAction() {
        return null;
    }
    
    
    
    //////////////////////////////////////////////////////////////////////////
    /// List refresh                                                 ////////
    //////////////////////////////////////////////////////////////////////////
    
    private Timer refreshTimer;
    /** Guarded by this: false from onPause to onResume, so a tick in flight does not reschedule. */
    private boolean pollingAllowed;
    
    /**
     * Does nothing when no timer exists. It is also reached from a timer task through
     * startRefrehingList, and there Timer.cancel lets the running task finish.
     */
    private void stopRefrehingList() {
        synchronized (this) {
            if(refreshTimer!=null) {
                Log.i("BLOGS", "Refresh timer : cancel");
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }
    
    /**
     * Picks the next polling delay. Any waiting, no-GPS or unknown entry ends the scan with 5000
     * ms if online mode and a user account are available, else 60000 ms. Otherwise an entry gives
     * 60000 ms if currentAbscissa minus its abscissa is below 3600, 3600000 ms if below 86400
     * times MAX_DAYS, or none beyond that, and the shortest is kept. Example: differences 5000
     * then 100 give an hour, then a minute, so 60000 is returned. A null or empty list gives NONE.
     */
    private long getSyncInterval() {
        long interval = REFRESH_INTERVAL_NONE;
        if(blogsLoaded!=null) {
            synchronized (this) {
                for(TKBlogObject blog : blogsLoaded) {
                    if (    (blog.getTransferState()==TKBlogObject.WAITING_STATE) || 
                            blog.getTransferState()==TKBlogObject.NO_GPS_STATE ||
                            (blog.getTransferState()==TKBlogObject.UNKNOWN_STATE)) {
                        if (SettingsUtils.isOnlineMode() && ConnectionManager.isUserAccountAvailable()) {
                            interval = REFRESH_INTERVAL_SEC*5;
                        } else {
                            interval = REFRESH_INTERVAL_MIN;
                        }
                        // Stopping here is enough, because the pending value is never longer than
                        // the one minute minimum of the age rule.
                        break;
                    } else {
                        long newInterval = REFRESH_INTERVAL_NONE;
                        if ((ZaldeDor.currentAbscissa()-blog.getAbscissa())<3600) {
                            newInterval = REFRESH_INTERVAL_MIN;
                        } else if ((ZaldeDor.currentAbscissa()-blog.getAbscissa())<(86400*DurationFormatter.MAX_DAYS)) {
                            newInterval = REFRESH_INTERVAL_HOUR;
                        }
                        // Keep the shortest known interval
                        if(interval == REFRESH_INTERVAL_NONE
                                || (newInterval != REFRESH_INTERVAL_NONE && newInterval < interval)) {
                            // While interval is still NONE, newInterval is taken even if it is
                            // NONE too; after that, NONE never replaces a real delay.
                            interval = newInterval;
                        }
                    }
                }
            }
        }
        return interval;
    }
    
    /**
     * Touches the adapter and the list view, so it must run on the main thread; every caller posts
     * it through UIHelper.runOnMainThread.
     */
    private void _redrawList() {
        mAdapter.notifyDataSetChanged();
        listBlog.requestLayout();
        Log.i("BLOGS", "There are "+(blogsLoaded==null?0:blogsLoaded.size())+" blogs in the list");
    }
    
    /**
     * One polling step, also used as the timer task body. It cancels the current timer, optionally
     * promotes synced entries and redraws, then schedules itself on a new Timer after
     * getSyncInterval. The loop ends when the delay is NONE or the fragment is paused.
     */
    private void startRefrehingList(boolean refreshNow) {
        stopRefrehingList();
        
        if(refreshNow) {
            Log.i("BLOGS", "Refresh timer : refresh");
            refreshBlogsStatus();
            // The status pass runs on the calling thread, which may be the timer thread, so only
            // the redraw is posted to the main thread.
            UIHelper.runOnMainThread(new Runnable() {
                public void run() {
                    _redrawList();
                }
            });
        }
        
        long delay = getSyncInterval();
        
        if((delay>0)&&(delay!=REFRESH_INTERVAL_NONE)) {
            synchronized (this) {
                // No new tick once the fragment is paused; onResume starts polling again.
                if(!pollingAllowed) {
                    Log.i("BLOGS", "Refresh timer : not resumed, stop");
                    return;
                }
                // stopRefrehingList above nulled the field, so normally every scheduled tick gets
                // a new Timer.
                if(refreshTimer==null) {
                    refreshTimer = new Timer();
                }
                Log.i("BLOGS", "Refresh timer : schedule next refresh in "+delay+"ms");
                refreshTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Runs on the timer thread. The stopRefrehingList inside cancels this very
                        // timer, and the current task is still allowed to complete.
                        startRefrehingList(true);
                    }
                }, delay);
            }
        } else {
            Log.i("BLOGS", "Refresh timer : nothing to refresh, stop");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only non-null values are stored; onActivityCreated reads absent keys back as null.
        if (mHoldingImage != null) {
            outState.putString("mHoldingImage", mHoldingImage);
        }
        if (videoUri != null) {
            outState.putString("videoUri", videoUri.toString());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mHoldingImage = savedInstanceState.getString("mHoldingImage");
            String videoUriAstring = savedInstanceState.getString("videoUri");
            // Rebuilds the Uri from its saved string form; a missing key leaves videoUri null.
            videoUri = videoUriAstring == null ? null : Uri.parse(videoUriAstring);
        }
    }

    /**
     * One-shot initial load: it shows a non-cancelable progress dialog, loads every entry off the
     * main thread, then attaches the adapter, starts polling and dismisses the dialog.
     */
    private class AsyncLoad extends AsyncTask<Void, Void, Void> 
    { 
        /**
         * Created when the task is constructed, so loadList must run while getActivity() returns
         * the hosting activity.
         */
        private ProgressDialog pd = new ProgressDialog(getActivity());
        private long start;
        
        public AsyncLoad(){} 

        protected void onPreExecute() {
            start = System.currentTimeMillis();
            pd.setTitle(getResources().getString(R.string.loading_blogs_title));
            pd.setMessage(getResources().getString(R.string.loading_blogs_message));
            pd.setCancelable(false);
            pd.setCanceledOnTouchOutside(false);
            pd.show();
        } 

        /**
         * The adapter is attached only after the first load completes, so the list stays empty
         * until then. Status polling starts from here.
         */
        protected void onPostExecute(Void result) {
            listBlog.setAdapter(mAdapter);
            startRefrehingList(false);
            pd.dismiss();
            Log.i("BLOGS", "Initial blogs loading took "+(System.currentTimeMillis()-start)+"ms");
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadAllBlogs();
            return null;
        }
    }
    
    /**
     * Reload triggered by blog-manager changes. It shows no dialog and only logs timing;
     * refreshAllBlogs itself posts the redraw and the polling restart.
     */
    private class AsyncRefresh extends AsyncTask<Void, Void, Void> 
    { 
        
        private long start;
        
        public AsyncRefresh(){} 

        protected void onPreExecute() {
            start = System.currentTimeMillis();
        } 

        protected void onPostExecute(Void result) {
            Log.i("BLOGS", "Blogs refreshing took "+(System.currentTimeMillis()-start)+"ms");
        }

        @Override
        protected Void doInBackground(Void... params) {
            refreshAllBlogs();
            return null;
        }
    }
    
    /**
     * Set by onCreateView and by the listeners when a change arrives while not resumed; onResume
     * consumes and clears them.
     */
    private boolean headerNeedsRefresh;
    private boolean listNeedsRefresh;
    
    /**
     * Skips when a load is still pending or running. An AsyncTask instance can execute only once,
     * so a finished loader is replaced with a new AsyncLoad before execute.
     */
    private void loadList() {
        
        if((loader!=null) && (loader.getStatus()!=AsyncTask.Status.FINISHED)) {
            Log.i("BLOGS", "Blogs list already loading");
        } else {
            loader = null;
          
            Log.i("BLOGS", "Loading blogs list");
            if (loader == null) {
                loader = new AsyncLoad();
            }
            loader.execute();
        }
    }
    
    /**
     * Applies the same guard as loadList to reload tasks, using the refresher field.
     */
    private void refreshList() {
        
        if((refresher!=null) && (refresher.getStatus()!=AsyncTask.Status.FINISHED)) {
            Log.i("BLOGS", "Blogs list already refreshing");
        } else {
            refresher = null;
            
            Log.i("BLOGS", "Refreshing blogs list");
            if (refresher == null) {
                refresher = new AsyncRefresh();
            }
            refresher.execute();
        }
    }
    
    /**
     * Runs on the AsyncRefresh worker. It replaces blogsLoaded with every entry the manager has
     * loaded, reversed, and logs the abscissa range through ZaldeDor.abscissaToDate. It then posts
     * a redraw followed by startRefrehingList(false), which reschedules polling without a status
     * pass.
     */
    private void refreshAllBlogs() {
        synchronized (this) {
            blogsLoaded = BlogObjectManager.getAllLoadedBlogObject();
            Collections.reverse(blogsLoaded);
            Log.i("BLOGS", blogsLoaded.size()+" blogs loaded from BlogObjectManager (from "+
                    ZaldeDor.abscissaToDate(BlogObjectManager.getOldesBlogLoadedAbscissa())+" to "+
                    ZaldeDor.abscissaToDate(BlogObjectManager.getMostRecentBlogLoadedAbscissa())+")");
            
            UIHelper.runOnMainThread(new Runnable() {
                public void run() {
                    _redrawList();
                    startRefrehingList(false);
                }
            });
        }
    }
    
    /**
     * For each waiting or no-GPS entry, asks SyncerManager whether it is fully synced and, if so,
     * marks it sent. That removes it from the pending set that makes getSyncInterval choose short
     * delays. Entries in the unknown state are not checked here.
     */
    private void refreshBlogsStatus() {
        if(blogsLoaded!=null) {
            synchronized (this) {
                for(TKBlogObject blog : blogsLoaded) {
                    if(    (blog.getTransferState()==TKBlogObject.WAITING_STATE) || 
                           (blog.getTransferState()==TKBlogObject.NO_GPS_STATE)) {
                        if(SyncerManager.isBlogObjectSynced(blog)) {
                            blog.setTransferState(TKBlogObject.SENT_STATE);
                        } else {
                            Log.i("BLOG", "Blog at "+blog.getAbscissa()+" not fully synced yet");
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Loads and shows entries in the range from start to end. AsyncLoad reaches it on its worker
     * thread, and the redraw is posted back to the main thread.
     */
    public void loadBlogsFrom(double start, double end) {
        _loadBlogsFromTo(start, end);
    }
  
    /**
     * Shows the save bar and hides the capture menu; hideCurrentBlogView does the reverse.
     */
    private void displayCurrentBlogView() {
        blogSave.setVisibility(View.VISIBLE);
        menuBlog.setVisibility(View.INVISIBLE);
    }
    
    private void hideCurrentBlogView() {
        blogSave.setVisibility(View.INVISIBLE);
        menuBlog.setVisibility(View.VISIBLE);
    }
    
    /**
     * The range always begins at 1, because start is forced up from 0, and ends at
     * ZaldeDor.currentAbscissa().
     */
    private void loadAllBlogs() {
        double end  = ZaldeDor.currentAbscissa();
        double start = 0;
        
        if(start<=0) {
            start = 1;
        }
        
        loadBlogsFrom(start, end);
    }
    
    private void _loadBlogsFromTo(double start, double end) {
        
        // Used only to measure how long the load took, as a difference of ZaldeDor.currentAbscissa
        // values written to the trace log.
        double loadingStart = ZaldeDor.currentAbscissa();
        
        // The manager first loads the range, then the same range is read back and reversed under
        // the lock that getSyncInterval and refreshBlogsStatus also take.
        BlogObjectManager.loadBlogObjectFromTo(start, end);
        synchronized (this) {
            blogsLoaded = BlogObjectManager.getBlogObjectsFromTo(start, end);
            Collections.reverse(blogsLoaded);
        
            TKLogger.logMsg("Loading "+blogsLoaded.size()+" blogs took "+(ZaldeDor.currentAbscissa()-loadingStart), TKLogger.kTRACEBLOGS);
            
            UIHelper.runOnMainThread(new Runnable() {
                public void run() {
                    _redrawList();
                }
            });
        }
    }
    
    /**
     * Binds blogsLoaded to listBlog. View types come from BlogView, so each recycled row arrives
     * with a holder of the matching kind.
     */
    public class BlogListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public BlogListAdapter() {
            mInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public int getItemViewType(int position) {
            // Positions outside the list report IGNORE_ITEM_VIEW_TYPE, so their views are not
            // recycled.
            TKBlogObject blog = getBlogAt(position);
            if(blog == null) {
                return IGNORE_ITEM_VIEW_TYPE;
            } else {
                return BlogView.getItemViewType(blog);
            }
        }

        @Override
        public int getViewTypeCount() {
            return BlogView.getTypeMaxCount();
        }

        /**
         * Bounds-checked lookup. It returns null for a null list or a position below 0 or at or
         * past the size, e.g. position 3 of a 3-entry list.
         */
        public TKBlogObject getBlogAt(int pos) {
            if(blogsLoaded!=null && pos>=0 && pos<=(blogsLoaded.size()-1)) {
                return blogsLoaded.get(pos);
            }
            return null;
        }
        
        @Override
        public int getCount() {
            if(blogsLoaded==null) {
                return 0;
            }
            return blogsLoaded.size();
        }

        @Override
        public String getItem(int position) {
            return String.valueOf(getItemId(position));
        }

        @Override
        public long getItemId(int position) {
            // The long cast truncates the abscissa, so entries whose abscissas share an integer
            // part get equal ids.
            TKBlogObject blog = blogsLoaded.get(position);
            return (long)blog.getAbscissa();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TKBlogObject blog = blogsLoaded.get(position);

            // New rows come from BlogView.getViewHolder, which provides the holder read from the
            // tag below; recycled rows keep their holder and are only rebound.
            if(convertView==null) {
                convertView = BlogView.getViewHolder(mInflater, blog, listBlog);
            }
            
            BlogView.BlogViewHolder holder = (BlogView.BlogViewHolder)convertView.getTag();
            holder.updateView(blog);
            
            return convertView;
        }
    }
    
    /**
     * Each capture start opens CaptureActivity with its own "media" extra: camera, video, audio
     * and comment pass 1 to 4 in that order.
     */
    private void startCameraIntent() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        intent.putExtra("media", 1);
        startActivity(intent);

    }
    
    private void startVideoIntent() {
        Intent takeVideoIntent = new Intent(getActivity(), CaptureActivity.class);
        takeVideoIntent.putExtra("media", 2);
        startActivity(takeVideoIntent);
    }
    
    private void startAudioRecorder() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        intent.putExtra("media", 3);
        startActivity(intent);

    }
    
    private void startComment() {
        Intent intent = new Intent(getActivity(), CaptureActivity.class);
        intent.putExtra("media", 4);
        startActivity(intent);

    }
    
    /**
     * When the current blog has data, anchors the list below the save bar. RelativeLayout keeps
     * one anchor per rule, so this replaces the menu anchor set by clearCurrentBlogMenu.
     */
    private void afterAcquisition() {
        if((BlogObjectAcqManager.getCurrentBlog()!=null) && BlogObjectAcqManager.getCurrentBlog().hasData()) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listBlog.getLayoutParams();
            params.addRule(RelativeLayout.BELOW, R.id.saveBlogRelative);
            listBlog.setLayoutParams(params);
        }
    }
    
    /**
     * Resets each media button to its default icon on a light gray background and hides the size
     * and length labels and overlays. It also shows the comment button, anchors the list below the
     * menu, and shows the menu instead of the save bar.
     */
    private void clearCurrentBlogMenu() {
        currentVideo.setImageBitmap(null);
        currentVideo.setImageResource(R.drawable.video);
        currentVideo.setBackgroundColor(Color.LTGRAY);
        currentVideoLength.setVisibility(View.INVISIBLE);
        currentVideoSize.setVisibility(View.INVISIBLE);
        currentVideoOverlay.setVisibility(View.INVISIBLE);
        
        currentComment.setVisibility(View.VISIBLE);
        textComment.setVisibility(View.INVISIBLE);

        currentPicture.setImageBitmap(null);
        currentPicture.setImageResource(R.drawable.camera);
        currentPicture.setBackgroundColor(Color.LTGRAY);
        currentPictureRes.setVisibility(View.INVISIBLE);
        currentPictureSize.setVisibility(View.INVISIBLE);
        
        currentAudio.setImageBitmap(null);
        currentAudio.setBackgroundColor(Color.LTGRAY);
        currentAudio.setImageResource(R.drawable.mic);
        currentAudioLength.setVisibility(View.INVISIBLE);
        currentAudioSize.setVisibility(View.INVISIBLE);
        currentAudioOverlay.setVisibility(View.INVISIBLE);
        
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)listBlog.getLayoutParams();
        params.addRule(RelativeLayout.BELOW, R.id.menuBlog);
        listBlog.setLayoutParams(params);
        
        hideCurrentBlogView();
    }
    
    /**
     * Attached once to the current blog by refreshBlogAcqHeader. It is set back to null when there
     * is no current blog, so a later blog gets a new listener.
     */
    private TKBlogObject.Listener blogListener;
    
    private BlogObjectManager.Listener blogsListener;
    private BlogObjectAcqManager.Listener currentBlogListener;
    /**
     * Creates each manager listener only if its field is null, then registers it. removeObservers
     * unregisters and nulls them, which is why onStart calls the pair in that order.
     */
    private void addObservers() {
        if(blogsListener==null) {
            blogsListener = new BlogObjectManager.Listener() {
                @Override
                public void blogsModified() {
                    Log.i("BLOGS", "Blogs have been modified");
                    
                    // When not resumed, only the flag is set, and onResume then runs a full load
                    // instead of a status poll.
                    if (!isResumed()) {
                        listNeedsRefresh = true;
                    } else {
                        refreshList();
                    }
                }
            };
        }
        BlogObjectManager.addListener(blogsListener);
        
        if(currentBlogListener==null) {
            currentBlogListener = new BlogObjectAcqManager.Listener() {
                @Override
                public void currentBlogChanged() {
                    // When not resumed, the header refresh is deferred to onResume through
                    // headerNeedsRefresh.
                    if (!isResumed()) {
                        headerNeedsRefresh = true;
                    } else {
                        refreshBlogAcqHeader();
                    }
                }
            };
        }
        BlogObjectAcqManager.addListener(currentBlogListener);
    }
    
    private void removeObservers() {
        if(blogsListener!=null) {
            BlogObjectManager.removeListener(blogsListener);
            blogsListener = null;
        }
        if(currentBlogListener!=null) {
            BlogObjectAcqManager.removeListener(currentBlogListener);
            currentBlogListener = null;
        }
    }
    
    /**
     * Rebuilds the header from BlogObjectAcqManager.getCurrentBlog(). With no blog, it resets the
     * menu. Otherwise it shows the save bar or resets the menu depending on hasData, attaches
     * blogListener once, and fills the comment, picture, video and audio areas. For a blog without
     * data, clearCurrentBlogMenu first sets default icons on gray; the else branches below then
     * replace them with the acquisition-button drawables on a transparent background.
     */
    private void refreshBlogAcqHeader() {
        afterAcquisition();
        if (BlogObjectAcqManager.getCurrentBlog()==null) {
            clearCurrentBlogMenu();
            blogListener = null;
        } else {
            
            if(!BlogObjectAcqManager.getCurrentBlog().hasData()) {
                clearCurrentBlogMenu();
            } else {
                displayCurrentBlogView();
            }
            

            if(blogListener==null) {
                // The media and comment callbacks re-run this method on the main thread; the error
                // callbacks show an alert only while the fragment is resumed.
                blogListener = new TKBlogObject.Listener() {
                    @Override
                    public void thumbnailVideoReady() {
                        UIHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshBlogAcqHeader();
                            }
                        });
                    }
                    
                    @Override
                    public void thumbnailReady() {
                        UIHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshBlogAcqHeader();
                            }
                        });
                    }
                    
                    @Override
                    public void blogVoiceModification() {
                        UIHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshBlogAcqHeader();
                            }
                        });
                    }
                    
                    @Override
                    public void commentModified() {
                        UIHelper.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshBlogAcqHeader();
                            }
                        });
                    }

                    @Override
                    public void errorProcessingPicture() {
                        if (isResumed()) {
                            UIHelper.showAlert(getString(R.string.error), getString(R.string.error_processing_picture));
                        }
                    }

                    @Override
                    public void errorProcessingVideo() {
                        if (isResumed()) {
                            UIHelper.showAlert(getString(R.string.error), getString(R.string.error_processing_video));
                        }
                    }
                };
                BlogObjectAcqManager.getCurrentBlog().addListener(blogListener);
            }
            
            // Partie commentaire
            String text = null;
            // Texts longer than 30 characters are cut to 27 plus "...", so the label is at most 30
            // characters. A 40-character comment shows its first 27 characters, then "...";
            // exactly 30 characters are kept whole.
            TKBlogObject blog = BlogObjectAcqManager.getCurrentBlog();
            if(blog!=null && blog.hasText()) {
                if (BlogObjectAcqManager.getCurrentBlog().getComment().getShortText().length() > 30) {
                    text = BlogObjectAcqManager.getCurrentBlog().getComment().getShortText().substring(0, 27) + "...";
                } else {
                    text = BlogObjectAcqManager.getCurrentBlog().getComment().getShortText();
                }
            }
            
            // Either the comment button or the text label is visible, never both.
            if(text == null){
                currentComment.setVisibility(View.VISIBLE);
                currentCommentContainer.setBackgroundColor(Color.TRANSPARENT);
                textComment.setVisibility(View.INVISIBLE);
            } else {
                currentCommentContainer.setBackgroundColor(Color.TRANSPARENT);
                textComment.setText(text);
                currentComment.setVisibility(View.INVISIBLE);
                textComment.setVisibility(View.VISIBLE);
            }
            
            // Partie image
            currentPictureRes.setVisibility(blog != null && blog.hasPicture() ? View.VISIBLE: View.INVISIBLE);
            currentPictureSize.setVisibility(blog != null && blog.hasPicture() ? View.VISIBLE: View.INVISIBLE);
            if ( blog != null && blog.hasPicture() ) {
                // Width is 0 before layout; in that case the old image and label text stay until a
                // later refresh. The target size excludes padding: a 200 by 150 button with 10 on
                // each side gets a 180 by 130 bitmap.
                if (currentPicture.getWidth() > 0) {
                    currentPicture.setImageBitmap(ImageHelper.scalePictureToFill(
                            BlogObjectAcqManager.getCurrentBlog().getPicture().getThumbnail(),
                            currentPicture.getWidth() - currentPicture.getPaddingLeft() - currentPicture.getPaddingRight(),
                            currentPicture.getHeight() - currentPicture.getPaddingTop() - currentPicture.getPaddingBottom()));
                    currentPicture.setBackgroundColor(Color.rgb(72, 72, 72));
                    // The resolution is formatted from the pixel count, e.g. 1920 by 1080 gives
                    // 2073600.
                    currentPictureRes.setText(FileHelper.getFormattedResolution(
                            BlogObjectAcqManager.getCurrentBlog().getPicture().getResolution().width() *
                            BlogObjectAcqManager.getCurrentBlog().getPicture().getResolution().height()));
                    currentPictureSize.setText(FileHelper.getFormattedSize(
                            BlogObjectAcqManager.getCurrentBlog().getPicture().getPictureSize()));
                }
            } else {
                currentPicture.setImageBitmap(null);
                currentPicture.setImageResource(R.drawable.camera_acq_button_layout);
                currentPicture.setBackgroundColor(Color.TRANSPARENT);
            }

            
            // Partie vidéo
            currentVideoLength.setVisibility(blog != null && blog.hasVideo() ? View.VISIBLE: View.INVISIBLE);
            currentVideoSize.setVisibility(blog != null && blog.hasVideo() ? View.VISIBLE: View.INVISIBLE);
            currentVideoOverlay.setVisibility(blog != null && blog.hasVideo() ? View.VISIBLE: View.INVISIBLE);
            if ( blog != null && blog.hasVideo() ) {
                if (currentVideo.getWidth() > 0) {
                    Bitmap bmp = BlogObjectAcqManager.getCurrentBlog().getVideo().getThumbnail();
                    // A missing thumbnail keeps the previous image while the background and labels
                    // still update; thumbnailVideoReady triggers another refresh later.
                    if(bmp!=null) {
                        currentVideo.setImageBitmap(ImageHelper.scalePictureToFill(
                                bmp,
                                currentVideo.getWidth() - currentVideo.getPaddingLeft() - currentVideo.getPaddingRight(),
                                currentVideo.getHeight() - currentVideo.getPaddingTop() - currentVideo.getPaddingBottom()));
                    }
                    currentVideo.setBackgroundColor(Color.rgb(72, 72, 72));
                    // The length is divided by 1000 before formatting; the audio branch does the
                    // same.
                    currentVideoLength.setText(FileHelper.formatDuration(BlogObjectAcqManager.getCurrentBlog().getVideo().getLength() / 1000L));
                    currentVideoSize.setText(FileHelper.getFormattedSize(
                            BlogObjectAcqManager.getCurrentBlog().getVideo().getVideoSize()));
                }
            } else {
                currentVideo.setImageBitmap(null);
                currentVideo.setImageResource(R.drawable.video_acq_button_layout);
                currentVideo.setBackgroundColor(Color.TRANSPARENT);
            }
            
            
            // Partie audio
            currentAudioLength.setVisibility(blog != null && blog.hasSound() ? View.VISIBLE: View.INVISIBLE);
            currentAudioSize.setVisibility(blog != null && blog.hasSound() ? View.VISIBLE: View.INVISIBLE);
            currentAudioOverlay.setVisibility(blog != null && blog.hasSound() ? View.VISIBLE: View.INVISIBLE);
            if ( blog != null && blog.hasSound() ) {
                if (currentAudio.getWidth() > 0) {
                    // Audio has no thumbnail, so a bundled sound drawable is decoded and scaled to
                    // the button the same way as the picture.
                    currentAudio.setImageBitmap(ImageHelper.scalePictureToFill(
                            BitmapFactory.decodeResource(TKApp.getCtx().getResources(), R.drawable.sound_media),
                            currentAudio.getWidth() - currentAudio.getPaddingLeft() - currentAudio.getPaddingRight(),
                            currentAudio.getHeight() - currentAudio.getPaddingTop() - currentAudio.getPaddingBottom()));
                    currentAudio.setBackgroundColor(Color.rgb(72, 72, 72));
                    currentAudioLength.setText(FileHelper.formatDuration(
                            BlogObjectAcqManager.getCurrentBlog().getAudio().getLength() / 1000));
                    currentAudioSize.setText(FileHelper.getFormattedSize(
                            BlogObjectAcqManager.getCurrentBlog().getAudio().getAudioSize()));
                }
            } else {
                currentAudio.setImageBitmap(null);
                currentAudio.setBackgroundColor(Color.TRANSPARENT);
                // Of the three media buttons, only the audio one is also reset to CENTER scaling
                // when empty.
                currentAudio.setScaleType(ImageView.ScaleType.CENTER);
                currentAudio.setImageResource(R.drawable.audio_acq_button_layout);
                
            }
            

            // Forces the four buttons to redraw with their new images and visibility.
            currentComment.invalidate();
            currentPicture.invalidate();
            currentVideo.invalidate();
            currentAudio.invalidate();
        }
    }
}
