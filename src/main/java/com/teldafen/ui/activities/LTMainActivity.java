/*
 * Runs the app's main tabbed screen, where each tab is backed by a fragment class and all tabs
 * share one content container. onCreate builds the tabs, then selects the last-used tab or the tab
 * saved in instance state, and setCurrentTab always runs onTabChanged. onTabChanged restyles the
 * tab indicators, hides the previous fragment, adds, attaches or shows the new one, and sets up
 * the help button. A static instance field lets other code switch tabs or reach the fragment
 * manager while the activity is alive. A 1x1 GLSurfaceView is bound in onCreate, paused and
 * resumed with the activity, and unbound in onDestroy.
 */
package com.teldafen.ui.activities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.teldafen.LTApp;
import com.teldafen.R;
import com.teldafen.activities.BlogActivity;
import com.teldafen.activities.SetupActivity;
import com.teldafen.activities.TraceActivity;
import com.teldafen.graphics.GlSurfaceBinder;
import com.teldafen.models.AppSettings;
import com.teldafen.models.TrackerSession;
import com.teldafen.ui.activities.map.MyMapActivity;
import com.teldafen.ui.activities.trip.TripActivity;
import com.teldafen.utils.AppExiter;
import com.teldafen.utils.BuildFlags;

import java.util.HashMap;
import java.util.Objects;

import org.acra.ACRA;

/**
 * The activity registers itself as the TabHost listener, so indicator clicks and programmatic
 * selections both end up in onTabChanged.
 */
public class LTMainActivity extends LTFragmentActivity implements TabHost.OnTabChangeListener {
    private static final String TAG = LTMainActivity.class.getName();

    private GLSurfaceView glView;
    private TabHost tabHost;
    private ImageView helpButton;
    /**
     * Maps each tab tag to its TabInfo and is filled only by initTabs; because the map is raw,
     * lookups need a cast, and a tag that was never added yields null.
     */
    private HashMap tabsByTag;
    /**
     * Stays null until onTabChanged first switches to a known tab; after that it names the tab
     * whose fragment is visible and whose indicator is styled as active.
     */
    private TabInfo currentTab = null;

    /**
     * Points to the live activity for the static helpers, and onDestroy clears it only if it still
     * points to that same activity.
     */
    private static LTMainActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, getClass().getName() + " onCreate");
        super.onCreate(savedInstanceState);

        // The map must exist before initTabs runs, because initTabs fills it and then selects a
        // tab through onTabChanged.
        tabsByTag = new HashMap();
        instance = this;
        this.setContentView(R.layout.main_activity);
        helpButton = (ImageView) findViewById(R.id.ltHelpBtn);
        initTabs(savedInstanceState);
        // initTabs has already selected the stored last tab; a tag saved under "tab" by
        // onSaveInstanceState takes precedence here.
        if (savedInstanceState != null) {
            setCurrentTab(savedInstanceState.getString("tab"));
        }

        glView = new GLSurfaceView(this);
        // The surface is added at 1 by 1 pixel, so it takes almost no room on top of the tab
        // layout.
        addContentView(glView, new ViewGroup.LayoutParams(1, 1));

        GlSurfaceBinder.bind(glView);
    }

    @Override
    public void onStart() {
        Log.d(TAG, getClass().getName() + " started");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, getClass().getName() + " resumed");

        TrackerSession.resume();
        // The platform requires a GLSurfaceView to get the activity's onResume and onPause calls
        // so its render thread can resume and pause.
        glView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, getClass().getName() + " paused");
        glView.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, getClass().getName() + " stopped");
        super.onStop();
    }

    @Override
    protected void onFragmentsResumed() {
        Log.d(TAG, getClass().getName() + " fragments resumed");
        TabTracker.track(tabHost.getCurrentTabTag());
    	super.onFragmentsResumed();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This key is read back in onCreate to restore the selected tab after the activity is
        // recreated.
        outState.putString("tab", tabHost.getCurrentTabTag());
        super.onSaveInstanceState(outState);
    }

    private void initTabs(Bundle bundle) {
        tabHost = (TabHost) findViewById(android.R.id.tabhost);
        tabHost.setup();

        TabInfo tab;

        // tracker
        tab = new TabInfo(this, "Tracker", MyMapActivity.class, bundle, 0);
        // The index passed to TabInfo must equal the order in which tabs are added, because
        // onTabChanged uses it as the child position in the tab widget.
        attachTab(this, tabHost, tabHost.newTabSpec("Tracker").setIndicator(createTabView(tabHost.getContext(),
        															getString(R.string.tracker_tab),
        															tabIconRes("Tracker", false))), tab);
        tabsByTag.put(tab.tag, tab);

        // blog
        tab = new TabInfo(this, "Blog", BlogActivity.class, bundle, 1);
        attachTab(this, tabHost, tabHost.newTabSpec("Blog").setIndicator(createTabView(tabHost.getContext(), getString(R.string.blog_tab), tabIconRes("Blog", false))), tab);
        tabsByTag.put(tab.tag, tab);

        // trip
        tab = new TabInfo(this, "Trip", TripActivity.class, bundle, 2);
        attachTab(this, tabHost, tabHost.newTabSpec("Trip").setIndicator(createTabView(tabHost.getContext(), getString(R.string.trip_tab), tabIconRes("Trip", false))), tab);
        tabsByTag.put(tab.tag, tab);


        // setup
        tab = new TabInfo(this, "Setup", SetupActivity.class, bundle, 3);
        attachTab(this, tabHost, tabHost.newTabSpec("Setup").setIndicator(createTabView(tabHost.getContext(), getString(R.string.setup_tab), tabIconRes("Setup", false))), tab);
        tabsByTag.put(tab.tag, tab);

        // Trace and Public exist only in debug builds, so in other builds a stored tag for either
        // of them takes the unknown-tab path in onTabChanged.
        if (BuildFlags.isDebug()) {
            // trace
            tab = new TabInfo(this, "Trace", TraceActivity.class, bundle, 4);
            attachTab(this, tabHost, tabHost.newTabSpec("Trace").setIndicator(createTabView(tabHost.getContext(), getString(R.string.log_tab), tabIconRes("Trace", false))), tab);
            tabsByTag.put(tab.tag, tab);

            // public
            tab = new TabInfo(this, "Public", ExploreActivity.class, bundle, 5);
            attachTab(this, tabHost, tabHost.newTabSpec("Public").setIndicator(createTabView(tabHost.getContext(), getString(R.string.explore_tab), tabIconRes("Public", false))), tab);
            tabsByTag.put(tab.tag, tab);
        }

        // The listener is registered only after every tab is in tabsByTag, so adding tabs never
        // reaches onTabChanged while the map is still incomplete.
        tabHost.setOnTabChangedListener(this);

        String tab2Select = AppSettings.getLastTab();
        if (tab2Select == null) {
            tab2Select = "Tracker";
        }
        // setCurrentTab calls onTabChanged itself, because the TabHost raises no change event when
        // the requested tab is already current, as Tracker is right after setup.
        setCurrentTab(tab2Select);
    }

    /**
     * Returns 0 for a null or unrecognised tag, which leaves the indicator image empty.
     */
    private int tabIconRes(String tag, boolean selected) {
        int result=0;
        if (tag !=null ) {
            if ("Tracker".equals(tag)) {
                result=(selected ? R.drawable.tracker_tab_selected : R.drawable.tracker_tab);
            }
            else if ("Blog".equals(tag)) {
                result=(selected ? R.drawable.blog_tab_selected : R.drawable.blog_tab);
            }
            else if ("Trip".equals(tag)) {
                result=(selected ? R.drawable.trip_tab_selected : R.drawable.trip_tab);
            }
            else if ("Setup".equals(tag)) {
                result=(selected ? R.drawable.setup_tab_selected : R.drawable.setup_tab);
            }
            else if ("Trace".equals(tag)) {
                result=(selected ? R.drawable.log_tab_selected : R.drawable.log_tab);
            }
            else if ("Public".equals(tag)) {
                result=(selected ? R.drawable.explore_tab_selected : R.drawable.explore_tab);
            }
        }
        return result;
    }

    private static View createTabView(final Context context, final String tabText, int tabIcon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
        TextView tv = (TextView) view.findViewById(R.id.tabTitle);
        tv.setText(tabText);
        ImageView imageView = (ImageView) view.findViewById(R.id.tabImage);
        imageView.setImageResource(tabIcon);
        return view;
    }

    private static void attachTab(LTMainActivity activity, TabHost tableHost, TabHost.TabSpec tabSpec, TabInfo tab) {
        // If a fragment with this tag survives from saved state, it is detached so none shows
        // before a tab is chosen; onTabChanged later reattaches it through its isDetached branch.
        tabSpec.setContent(new MainTabContentFactory(Objects.requireNonNull(activity), activity));
        String tag = tabSpec.getTag();
        tab.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tab.fragment != null && !tab.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tab.fragment);
            ft.commit();
            // Runs the detach right away, so the fragment's detached state is set before the tab
            // is added and a tab is selected.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        tableHost.addTab(tabSpec);
    }

    @Override
    public void onTabChanged(String tag) {
        Log.d(TAG, "Switch to tab " + tag);
        TabTracker.track(tag);

        TabInfo newTab = (TabInfo) tabsByTag.get(tag);
        // For an unknown tag, the stored last tab is reset to Tracker and the error is reported
        // without crashing; currentTab and the styling stay unchanged.
        if (newTab == null) {
            AppSettings.setLastTab("Tracker");
            ACRA.getErrorReporter().handleException(new Exception("Attepted to change to an unknown tab " + tag), false);
            return;
        } else if ("Tracker".equals(tag) && !LTApp.isTrackerAvailable(this, 0)) {
            if (currentTab != null) {
                setCurrentTab(currentTab.tag);
            } else {
                setCurrentTab("Blog");
            }
            return;
        }
        // setCurrentTab may reach here twice for one switch, once through the listener and once
        // directly; this check turns the second call into a no-op.
        if(currentTab != newTab) {
            View tab;

            // save selected tab in settings
            AppSettings.setLastTab(tag);

            // update style of current tab
            if (currentTab != null) {
                // The old indicator goes back to the inactive look: no background, grey bold title
                // and the unselected icon.
                tab = tabHost.getTabWidget().getChildTabViewAt(currentTab.index);
                RelativeLayout l = ((RelativeLayout) tab.findViewById(R.id.tabContainer));
                l.setBackgroundResource(0);

                TextView t = ((TextView) tab.findViewById(R.id.tabTitle));
                t.setTextColor(Color.rgb(128, 128, 128));
                t.setTypeface(Typeface.DEFAULT_BOLD);

                ImageView i = ((ImageView) tab.findViewById(R.id.tabImage));
                i.setImageResource(tabIconRes(currentTab.tag,false));
            }

            // update style of new tab
            tab = tabHost.getTabWidget().getChildTabViewAt(newTab.index);
            // The new indicator gets the active look: the active background, a white regular title
            // and the selected icon.
            RelativeLayout l = ((RelativeLayout) tab.findViewById(R.id.tabContainer));
            l.setBackgroundResource(R.drawable.active_tab_background);

            TextView t = ((TextView) tab.findViewById(R.id.tabTitle));
            t.setTextColor(Color.rgb(255, 255, 255));
            t.setTypeface(Typeface.DEFAULT);


            ImageView i = ((ImageView) tab.findViewById(R.id.tabImage));
            i.setImageResource(tabIconRes(newTab.tag,true));

            // swap tab content
            FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            // Hidden fragments keep their lifecycle state, so the outgoing fragment's onPause is
            // called by hand, and the fragment shown again later is resumed the same way.
            if (currentTab != null && currentTab.fragment != null) {
                ft.hide(currentTab.fragment);
                currentTab.fragment.onPause();
            }
            if (newTab != null) {
                // On the first visit the fragment is created from the tab's class and args and
                // added under its tag; a fragment detached in attachTab is reattached; any other
                // is shown again.
                if (newTab.fragment == null) {
                    newTab.fragment = Fragment.instantiate(this, newTab.clazz.getName(), newTab.args);
                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                } else if (newTab.fragment.isDetached()) {
                    ft.attach(newTab.fragment);
                } else {
                    ft.show(newTab.fragment);
                	newTab.fragment.onResume();
                }
            }

            // The help button appears only when the new fragment provides a non-null Runnable,
            // which it then runs when clicked.
            if (newTab.fragment instanceof RunnableProvider) {
            	Runnable runnable = ((RunnableProvider) newTab.fragment).getRunnable();
            	if (runnable == null) {
            		helpButton.setVisibility(View.GONE);
            	} else {
            		helpButton.setVisibility(View.VISIBLE);
                    helpButton.setOnClickListener(new RunnableClickListener(this, runnable));
            	}
            } else {
        		helpButton.setVisibility(View.GONE);
            }

            // currentTab is updated before the commit, so a nested call made before the commit
            // already sees the new tab.
            currentTab = newTab;

            ft.commit();
        }
    }

    public static FragmentManager getCurrentFragmentManager() {
        // Returns null when no main activity is alive.
        return instance == null ? null : instance.getSupportFragmentManager();
    }

    /**
     * Ignores the call when there is no live activity or the tag is null.
     */
    public static void selectTabByTag(String tag) {
        if (instance != null && tag != null) {
            instance.setCurrentTab(tag);
        }
    }

    private void setCurrentTab(String tag) {
        if (tabHost == null) {
            this.finish();
        }
        tabHost.setCurrentTabByTag(tag);
        onTabChanged(tag);
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);

        // if kiosk, remove exit menu item
        if (BuildFlags.isKiosk()) {
            MenuItem exitItem = menu.findItem(R.id.menu_exit);
            if (exitItem != null) {
                exitItem.setVisible(false);
                exitItem.setEnabled(false);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_settings:
                selectTabByTag("Setup");
                break;
            case R.id.menu_exit:
                AppExiter.exit();
                break;
            default:
                Log.w("Menu", "Unsupported menu item : " + item.getItemId());
                break;
        }

        // Returns true for every item, including unsupported ids, which are only logged.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back always finishes the activity; no fragment transaction here is added to the back
        // stack, so there would be nothing to pop.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The tab host's view tree is released after super.onDestroy, before the tracker session
        // and GL binding are released.
        releaseViews(findViewById(android.R.id.tabhost));

        TrackerSession.release();
        GlSurfaceBinder.unbind();

        if (instance == this) {
            instance = null;
        }
    }

    /**
     * Recursively release all views to allow garbage collection to free memory
     */
    private void releaseViews(View v) {
        // Clearing each background's callback removes the drawable's reference to its view;
        // children are released depth-first before their parent group is emptied.
        if(v.getBackground() != null)
            v.getBackground().setCallback(null);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                releaseViews(((ViewGroup) v).getChildAt(i));
            }
            ((ViewGroup) v).removeAllViews();
        }
    }
}
