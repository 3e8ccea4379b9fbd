/*
 * Hosts the app's main screen: a TabHost whose tabs are backed by support-library fragments
 * swapped inside one content area, plus shared panels, an ad view and a 1x1 GLSurfaceView.
 * onCreate builds the tabs through initialiseTabHost and addTab, then selects the stored or saved
 * tab. Every switch goes through _switchToTab into onTabChanged, which gates tabs on account
 * state, restyles the tab indicators, hides the old fragment and creates, attaches or shows the
 * new one. A static reference to the latest instance lets other classes switch tabs or reach the
 * fragment manager, and mLastTab records the tab on screen for later switches to compare against.
 */
package com.teldafen.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import com.google.ads.AdView;
import com.teldafen.TKApp;
import com.teldafen.activities.BlogActivity;
import com.teldafen.activities.SetupActivity;
import com.teldafen.activities.TraceActivity;
import com.teldafen.init.UIInitializer;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.TKLogger;
import com.teldafen.ui.activities.map.MyMapActivity;
import com.teldafen.ui.activities.trip.TripActivity;
import com.teldafen.ui.views.trip.TripInfoPanel;
import com.teldafen.ui.widgets.ActionGridPanel;
import com.teldafen.ui.widgets.ChatPanel;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.GAHelper;
import com.teldafen.utils.SoundManager;
import com.teldafen.utils.TKLog;
import com.teldafen.utils.Utils;
import com.teldafen.utils.api.AdManager;
import com.trekea.androidapp.R;

import java.util.HashMap;

import org.acra.ACRA;

public class TKMainActivity extends LTFragmentActivity implements TabHost.OnTabChangeListener {
	
	// ---------------------------------------------------
	private final static String TAG = TKMainActivity.class.getName();
	/**
	 * Request code handed to TKApp.checkGooglePlayServices when the Tracker tab is chosen.
	 */
	private final static int GOOGLE_PLAY_SERVICES_REQUEST_DIALOG = 0;
	/**
	 * Selects how tabs treat their fragments: while false, switching hides the old fragment and
	 * addTab detaches restored ones; while true, addTab removes restored fragments instead.
	 */
	private final static boolean DESTROY_ON_SWITCH = false;
	
	/**
	 * Latest created instance, set in onCreate and cleared in onDestroy only if it is still this
	 * one; the static helpers below do nothing or return defaults while it is null.
	 */
	private static TKMainActivity mainAct = null;
	
	/**
	 * Tab IDs serve as TabHost tags, fragment tags, keys of mapTabInfo and the value saved through
	 * SettingsUtils.setCurrentTabIndex.
	 */
	public final static String EXPLORE_TAB_ID = "Public";
	public final static String TRACKER_TAB_ID = "Tracker";
	public final static String BLOG_TAB_ID = "Blog";
	public final static String TRIP_TAB_ID = "Trip";
	public final static String SETUP_TAB_ID = "Setup";
	public final static String TRACE_TAB_ID = "Trace";
	
	// ---------------------------------------------------
	
	private TabHost mTabHost;
	/**
	 * Tab ID to its TabInfo, filled by initialiseTabHost with five entries, or six in debug mode.
	 */
	private HashMap<String, TabInfo> mapTabInfo;
	/**
	 * Tab whose fragment is on screen, null until the first accepted switch; onTabChanged uses it
	 * to restyle the old indicator, hide its fragment and skip repeat selections.
	 */
	private TabInfo mLastTab = null;
	
	/**
	 * Shown only when the current tab's container supplies a help action.
	 */
	private ImageView helpBtn;
	/**
	 * In debug mode a long press runs the current tab's debug action.
	 */
	private ImageView mImgTitleLogo;
	
	/**
	 * Kept for UIInitializer; it must receive the onResume and onPause calls forwarded below.
	 */
	private GLSurfaceView surfaceView;
	
	@Override
	protected void onCreate(Bundle savedInstance) {
		Log.d(TAG, new StringBuilder().append(getClass().getName()).append(" onCreate").toString());
		super.onCreate(savedInstance);
		
		// Created before initialiseTabHost, which fills it.
		mapTabInfo = new HashMap<String, TKMainActivity.TabInfo>();
		
		// Set before the tabs are built, because a refused tab during setup calls the static
		// switchToTab, which only acts when mainAct is set.
		mainAct = this;
		
		// ---------------------------------------------------------------------
		
		setContentView(R.layout.main_activity);
		
		// ---------------------------------------------------------------------
		
		helpBtn = (ImageView) findViewById(R.id.ltHelpBtn);
		mImgTitleLogo = (ImageView) findViewById(R.id.myTitleLogo);
		
		// Registered globally so onBackPressed and other classes reach these panels through
		// LTGlobalViews.
		LTGlobalViews.setActionGridPanel((ActionGridPanel) findViewById(R.id.actions));
		LTGlobalViews.setTripInfoPanel((TripInfoPanel) findViewById(R.id.view_info_panel));
		LTGlobalViews.setChatPanel((ChatPanel) findViewById(R.id.chatPanel), this);
		
		// Registered here and released by destroyAds in onDestroy.
		AdManager.get().registerAdView(this, (AdView) findViewById(R.id.advertising), findViewById(R.id.replacement));
		
		// ---------------------------------------------------------------------
        
		initialiseTabHost(savedInstance);
		// Restores the tab saved by onSaveInstanceState, overriding the one initialiseTabHost
		// picked from settings.
		if (savedInstance != null) {
			_switchToTab(savedInstance.getString("tab"));
		}
		
		// ---------------------------------------------------------------------
		
		surfaceView = new GLSurfaceView(this);
		this.addContentView(surfaceView, new ViewGroup.LayoutParams(1, 1));
		
		UIInitializer.setGLSurfaceView(surfaceView);
		
		// ---------------------------------------------------------------------
		
		TKLog.willSendLog(SettingsUtils.getSendLog());
		
		// ---------------------------------------------------------------------
		
		SoundManager.init(this);
		
		// ---------------------------------------------------------------------
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		
		// Release builds hide and disable the Exit item; the null check tolerates a menu resource
		// without it.
		if (ApplicationHelper.isReleaseMode()) {
			MenuItem it = menu.findItem(R.id.menu_exit);
			if (it != null) {
				it.setVisible(false);
				it.setEnabled(false);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_exit) {
			Utils.exit();
		} else if (id == R.id.menu_settings) {
			// Settings opens the Setup tab through the same access checks as a tap on it.
			switchToTab(SETUP_TAB_ID);
		} else {
			Log.w("Menu", new StringBuilder().append("Unsupported menu item : ").append(item.getItemId()).toString());
		}
		
		// Returns true for every item, unsupported ones included, so none is passed on.
		return true;
	}
	
	@Override
	public void onStart() {
		Log.d(TAG, new StringBuilder().append(getClass().getName()).append(" started").toString());
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.d(TAG, new StringBuilder().append(getClass().getName()).append(" resumed").toString());

		TKLogger.wake();
		
		// GLSurfaceView needs these forwarded lifecycle calls to resume and pause its rendering
		// thread.
		surfaceView.onResume();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		Log.d(TAG, new StringBuilder().append(getClass().getName()).append(" paused").toString());
		
		surfaceView.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		Log.d(TAG, new StringBuilder().append(getClass().getName()).append(" stopped").toString());
		super.onStop();
	}
	
	@Override
	protected void onPostResume() {
		super.onPostResume();
		Log.d(TAG, new StringBuilder().append(getClass().getName()).append(" fragments resumed").toString());
		// Once fragments have resumed, fires the tab event again for the current tab, as
		// onTabChanged does on each switch.
		LTTabController.fireEvent(mTabHost.getCurrentTabTag());
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saved under "tab" for onCreate to restore.
		outState.putString("tab", mTabHost.getCurrentTabTag());
		super.onSaveInstanceState(outState);
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

	private void initialiseTabHost(Bundle args) {
		// setup() must run before tabs are added, since this host is found by id rather than
		// supplied by TabActivity.
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
        TabInfo tabInfo = null;
        
		// The index arguments must match the order tabs are added, because onTabChanged finds each
		// indicator with getChildTabViewAt(index). Every tab gets the same args bundle, the saved
		// state passed to onCreate.
		addTab(this, mTabHost, mTabHost.newTabSpec(EXPLORE_TAB_ID).setIndicator(prepareTabView(mTabHost.getContext(), getString(R.string.explore_tab), getBackgroundForTab(EXPLORE_TAB_ID, false))), (tabInfo = new TabInfo(EXPLORE_TAB_ID, TKApp.getSharedActivity(), args, 0)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		
		addTab(this, mTabHost, mTabHost.newTabSpec(TRACKER_TAB_ID).setIndicator(prepareTabView(mTabHost.getContext(), getString(R.string.tracker_tab), getBackgroundForTab(TRACKER_TAB_ID, false))), (tabInfo = new TabInfo(TRACKER_TAB_ID, MyMapActivity.class, args, 1)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		
		addTab(this, mTabHost, mTabHost.newTabSpec(BLOG_TAB_ID).setIndicator(prepareTabView(mTabHost.getContext(), getString(R.string.blog_tab), getBackgroundForTab(BLOG_TAB_ID, false))), (tabInfo = new TabInfo(BLOG_TAB_ID, BlogActivity.class, args, 2)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		
		addTab(this, mTabHost, mTabHost.newTabSpec(TRIP_TAB_ID).setIndicator(prepareTabView(mTabHost.getContext(), getString(R.string.trip_tab), getBackgroundForTab(TRIP_TAB_ID, false))), (tabInfo = new TabInfo(TRIP_TAB_ID, TripActivity.class, args, 3)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		
	    addTab(this, mTabHost, mTabHost.newTabSpec(SETUP_TAB_ID).setIndicator(prepareTabView(mTabHost.getContext(), getString(R.string.setup_tab), getBackgroundForTab(SETUP_TAB_ID, false))), (tabInfo = new TabInfo(SETUP_TAB_ID, SetupActivity.class, args, 4)));
		mapTabInfo.put(tabInfo.tag, tabInfo);
		
		// The Trace tab exists only in debug mode; in other builds its ID is unknown to
		// mapTabInfo.
		if (ApplicationHelper.isDebugMode()) {
			addTab(this, mTabHost, mTabHost.newTabSpec(TRACE_TAB_ID).setIndicator(prepareTabView(mTabHost.getContext(), getString(R.string.log_tab), getBackgroundForTab(TRACE_TAB_ID, false))), (tabInfo = new TabInfo(TRACE_TAB_ID, TraceActivity.class, args, 5)));
			mapTabInfo.put(tabInfo.tag, tabInfo);
		}
		
		// Set after all tabs are added, so adding them never reaches onTabChanged.
		mTabHost.setOnTabChangedListener(this);	
		
		// The stored value is a tab ID; with none stored Explore opens. An ID with no tab here,
		// such as Trace outside debug mode, leaves the TabHost as is and ends in onTabChanged's
		// unknown-tab branch.
		String index = SettingsUtils.getCurrentTabIndex();
		_switchToTab((index == null) ? EXPLORE_TAB_ID : index);
	}
	
	/**
	 * Maps a tab ID to its indicator icon, selected or not. Tags are compared with ==, so a match
	 * needs the same string instance as the constant; null or any other string gives 0.
	 */
	private int getBackgroundForTab(String tag, boolean selected) {
		int bg = 0;
		
		if (tag != null) {
			if (tag == TRACKER_TAB_ID) {
				bg = selected ? R.drawable.tracker_tab_selected : R.drawable.tracker_tab;
			} else if (tag == BLOG_TAB_ID) {
				bg = selected ? R.drawable.blog_tab_selected : R.drawable.blog_tab;
			} else if (tag == TRIP_TAB_ID) {
				bg = selected ? R.drawable.trip_tab_selected : R.drawable.trip_tab;
			} else if (tag == SETUP_TAB_ID) {
				bg = selected ? R.drawable.setup_tab_selected : R.drawable.setup_tab;
			} else if (tag == TRACE_TAB_ID) {
				bg = selected ? R.drawable.log_tab_selected : R.drawable.log_tab;
			} else if (tag == EXPLORE_TAB_ID) {
				bg = selected ? R.drawable.explore_tab_selected : R.drawable.explore_tab;
			}
		} 
		
		return bg;
	}
	
	/**
	 * Inflates one tab indicator with the given title and icon, with no parent, so the TabWidget
	 * supplies its layout params.
	 */
	private static View prepareTabView(Context context, String text, int imgRsc) {
		View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
		((TextView) view.findViewById(R.id.tabTitle)).setText(text);
		((ImageView) view.findViewById(R.id.tabImage)).setImageResource(imgRsc);
		return view;
	}
	
	/**
	 * Static, so the inner TabFactory is built with activity.new. Looks up any fragment the
	 * FragmentManager restored under this tag and ties it to the TabInfo before the tab is added.
	 */
	private static void addTab(TKMainActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Each tab's content is an empty placeholder view; what the user sees is the fragment
        // placed in R.id.realtabcontent.
        tabSpec.setContent(activity.new TabFactory(activity));
        String tag = tabSpec.getTag();
        
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);

        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state.  If so, deactivate it, because our
        // initial state is that a tab isn't shown.
        if (DESTROY_ON_SWITCH) {
        	if (tabInfo.fragment != null) {
            	FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        		ft.remove(tabInfo.fragment);
        		ft.commit();
        		activity.getSupportFragmentManager().executePendingTransactions();
        		tabInfo.fragment = null;
            }
        } else {
	        // A restored fragment is detached and the transaction run at once, so isDetached() is
	        // already true when onTabChanged decides to attach it rather than show it.
	        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
	            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
	            ft.detach(tabInfo.fragment);
	            ft.commit();
	            activity.getSupportFragmentManager().executePendingTransactions();
	        }
        }
        
        // Adding the first tab makes it current in the TabHost, before any listener is set.
        tabHost.addTab(tabSpec);
    }
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// TabHost
	//
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	public static boolean isMainActivityBundled() {
		// With no instance it reports true.
		return mainAct == null ? true : mainAct.isBundled();
	}
	
	public static void switchToTab(String tabTag) {
		// Ignored when no instance exists or the tag is null.
		if (mainAct != null && tabTag != null) {
			mainAct._switchToTab(tabTag);
		}
	}
	
	/**
	 * Calls onTabChanged directly as well, because TabHost notifies its listener only when the
	 * current tab changes; selecting the tab already current, as at startup, would otherwise do
	 * nothing. When both fire, the second pass finds mLastTab equal to newTab and skips the
	 * fragment work.
	 */
	private void _switchToTab(String tabTag) {
		if (mTabHost == null) {
			finish();
		}
		mTabHost.setCurrentTabByTag(tabTag);
		onTabChanged(tabTag);
	}
	
	@Override
	public void onTabChanged(String tabId) {
		Log.d(TAG, new StringBuilder().append("Tap on tab ").append(tabId).toString());
		
		// While isBundled() is true no event fires and nothing changes.
		if (isBundled()) {
			return;
		}
		
		// Fires for every request that gets this far, including ones refused below.
		LTTabController.fireEvent(tabId);
		
		TabInfo newTab = mapTabInfo.get(tabId);
		
		// Unknown ID: stores Tracker as the tab to open next and reports the error through ACRA,
		// with false so the app keeps running.
		if (newTab == null) {
			SettingsUtils.setCurrentTabIndex(TRACKER_TAB_ID);
			ACRA.getErrorReporter().handleException(new Exception(new StringBuilder().append("Attempted to change to an unknown tab ").append(tabId).toString()), false);
		} else if ((SettingsUtils.isMainConfigDone() && SettingsUtils.isAccountValidated()) || tabId.equals(EXPLORE_TAB_ID)) {
			// Without Google Play Services the Tracker tab is refused and the previous tab, or
			// Blog if there is none, is selected again through a nested switch.
			if (TRACKER_TAB_ID.equals(tabId) && !TKApp.checkGooglePlayServices(this, GOOGLE_PLAY_SERVICES_REQUEST_DIALOG)) {
				if (mLastTab != null) {
					_switchToTab(mLastTab.tag);
				} else {
					_switchToTab(BLOG_TAB_ID);
				}
			} else if (mLastTab != newTab) {
				// Stored so the next launch opens this tab; a screen view is sent only when usage
				// tracking is on.
				SettingsUtils.setCurrentTabIndex(tabId);
				if (SettingsUtils.usageTracked()) {
					GAHelper.sendScreen(TKApp.getEnglishNameForTab(tabId));
				}
				
				// Returns the previous indicator to the unselected look: no background, grey bold
				// title, plain icon.
				if (mLastTab != null) {
					View v = mTabHost.getTabWidget().getChildTabViewAt(mLastTab.index);
					final RelativeLayout rl = (RelativeLayout) v.findViewById(R.id.tabContainer);
					rl.setBackgroundResource(0);
					final TextView tv = (TextView) v.findViewById(R.id.tabTitle);
					tv.setTextColor(Color.rgb(128, 128, 128));
					tv.setTypeface(Typeface.DEFAULT_BOLD);
					final ImageView img = (ImageView) v.findViewById(R.id.tabImage);
					img.setImageResource(getBackgroundForTab(mLastTab.tag, false));
				}
				// Styles the new indicator as selected: active background, white regular title,
				// selected icon.
				View currentTab = mTabHost.getTabWidget().getChildTabViewAt(newTab.index);
				final RelativeLayout rlCurrent = (RelativeLayout) currentTab.findViewById(R.id.tabContainer);
				rlCurrent.setBackgroundResource(R.drawable.active_tab_background);
				final TextView tvCurrent = (TextView) currentTab.findViewById(R.id.tabTitle);
				tvCurrent.setTextColor(Color.rgb(255, 255, 255));
				tvCurrent.setTypeface(Typeface.DEFAULT);
				final ImageView imgCurrent = (ImageView) currentTab.findViewById(R.id.tabImage);
				imgCurrent.setImageResource(getBackgroundForTab(newTab.tag, true));
				
	            // All fragment changes below go into one transaction, committed at the end.
	            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				
				// Check if we aren't destroying fragment between tabs
				if (!DESTROY_ON_SWITCH) {
		            // The previous fragment is hidden, not removed, so it keeps its state; its
		            // onPause is called by hand since hiding does not pause it.
		            if (mLastTab != null && mLastTab.fragment != null) {
		                ft.hide(mLastTab.fragment);
		                mLastTab.fragment.onPause();
		            }
				}
	            
	            if (newTab != null) {
	            	// First visit instantiates the tab's fragment class with its args and adds it
	            	// under the tab ID, the tag addTab uses to find it after recreation. A
	            	// detached, restored fragment is reattached; a hidden one is shown and its
	            	// onResume called by hand.
	            	if (newTab.fragment == null) {
	            		newTab.fragment = Fragment.instantiate(this, newTab.clss.getName(), newTab.args);
	            		ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
	            	} else if (newTab.fragment.isDetached()) {
	            		ft.attach(newTab.fragment);
	            	} else {
	            		ft.show(newTab.fragment);
	            		newTab.fragment.onResume();
	            	}
	            }
	            
	            // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		        //
		        // Help Button
		        //
		        // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	            LTTabContainer tabContainer = (LTTabContainer) newTab.fragment;
	            // The help button is shown only for an LTTabContainer fragment that returns a help
	            // action, and hidden otherwise.
	            if (newTab.fragment instanceof LTTabContainer) {
	            	final Runnable helpAct = tabContainer.getHelpAction();		            	
	            	if (helpAct == null) {
	            		helpBtn.setVisibility(View.GONE);
	            	} else {
	    				helpBtn.setVisibility(View.VISIBLE);
	            		helpBtn.setOnClickListener(new View.OnClickListener() {
	            			@Override
	            			public void onClick(View v) {
	            				helpAct.run();
	            			}
	            		});
	            	}
	            } else {
                	helpBtn.setVisibility(View.GONE);
	            }
	            
	            // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		        //
		        // Debug Button
		        //
		        // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	            if (ApplicationHelper.isDebugMode()) {
	            	// The long-click listener is replaced only when the new tab has a debug
	            	// action; otherwise the one set for an earlier tab stays on the logo.
	            	final Runnable debugAct = tabContainer.getDebugAction();
	                if (debugAct != null) {
		                mImgTitleLogo.setOnLongClickListener(new View.OnLongClickListener() {
		    					
		    					@Override
		    					public boolean onLongClick(View v) {
		    						debugAct.run();
		    						return true;
		    					}
		    				});
	                }
	            }
	            
		        // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
		        //
		        // Tab cleanup
		        //
		        // ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	            mLastTab = newTab;
	            
	            // mLastTab is already updated when the transaction is committed, and the commit
	            // runs it asynchronously.
	            ft.commit();
	            
			}
		} else {
			// Refused tab: a dialog says an account is needed, its OK button starts the account
			// creation wizard, and Explore is selected before the dialog appears.
			final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
			alertDialogBuilder.setTitle(R.string.AccountRequired);
			alertDialogBuilder.setMessage(R.string.msg_SignUpInvitation);
			alertDialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					
				@Override
				public void onClick(DialogInterface dialog, int which) {
					UIInitializer.buildAccountCreationWizard(TKMainActivity.this);
				}
				
			});
			// Goes through the static switchToTab, so it relies on mainAct being set.
			switchToTab(EXPLORE_TAB_ID);
			alertDialogBuilder.create().show();
		}
	}
	
	public static FragmentManager getMyFragmentManager() {
		// null while no instance exists.
		return mainAct == null ? null : mainAct.getSupportFragmentManager();
	}

	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// TabInfo class
	//
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
    private class TabInfo {
    	/**
    	 * Per-tab record: tag is the tab ID, clss the fragment class to instantiate, args its
    	 * arguments, fragment the live fragment, index the indicator's position in the TabWidget.
    	 */
    	private String tag;
    	private Class<? extends Fragment> clss;
        private Bundle args;
        /**
         * null until the tab is first shown, unless addTab found a restored fragment.
         */
        private Fragment fragment;
        private int index;
        
        TabInfo(String tag, Class<? extends Fragment> clss, Bundle args, int index) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
            this.index = index;
        }
    }
    
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// Factory
	//
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------

    class TabFactory implements TabHost.TabContentFactory {
        private final Context mContext;
        public TabFactory(Context context) {
            mContext = context;
        }
        @Override
        public View createTabContent(String tag) {
            View v = new View(mContext);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// Back Pressed
	//
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void onBackPressed() {
		// Back closes the topmost overlay first, in this order: action menu, trip info panel, chat
		// panel; only with all of them closed does it finish the activity.
		if (LTGlobalViews.isActionMenuVisible()) {
			LTGlobalViews.hideActionMenu();
		} else if (LTGlobalViews.getTripInfoPanel().getVisibility() == View.VISIBLE) {
			LTGlobalViews.getTripInfoPanel().setVisibility(View.INVISIBLE);
		} else if (LTGlobalViews.getChatPanel().getVisibility() == View.VISIBLE) {
			LTGlobalViews.getChatPanel().setVisibility(View.GONE);
		} else {
			finish();
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	//
	// Destroy
	//
	// ---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if no newer instance has replaced it.
		if (mainAct == this) {
			mainAct = null;
		}
		
		AdManager.get().destroyAds(this);
		// Releases drawables under the tab host so views are not kept alive through drawable
		// callbacks.
		unbindDrawables(findViewById(android.R.id.tabhost));
		
		TKLogger.hibernate();
		UIInitializer.finish();

		// When TKApp asks for it, the whole process is killed after this cleanup.
		if (TKApp.isKilledOnFinish()) {
			android.os.Process.killProcess(android.os.Process.myPid());			
		}
	}

	/**
	 * Depth-first: clears each view's background callback, then empties each ViewGroup after
	 * visiting its children.
	 */
	private void unbindDrawables(View view) {
	    if (view.getBackground() != null) {
	    	view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	            unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        // AdapterView subclasses throw UnsupportedOperationException from removeAllViews;
	        // their children are then left in place.
	        try {
	        	((ViewGroup) view).removeAllViews();
	        } catch (UnsupportedOperationException e){
	        	// Do not remove view
	        }     
	    }
	}
	
}
