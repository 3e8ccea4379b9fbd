/*
 * Shows the app's settings as one scrolling list and acts on taps on its rows. setupAdapter fills
 * a SettingsAdapter section by section, adding some rows only when FeaturesHelper reports the
 * matching feature, and records in static fields the position of each row that needs its own
 * handling. onListItemClick compares the tapped position with those fields and opens a dialog, a
 * stacked sub-fragment or an external intent, toggles a state, or passes the row to the adapter.
 * onResume builds the adapter once, registers back-stack, network and connection listeners and
 * redraws the list; onPause unregisters them.
 */
package com.teldafen.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.StatusHelper;
import com.teldafen.models.TKLogger;
import com.teldafen.ui.activities.LTListFragment;
import com.teldafen.ui.activities.LTTabContainer;
import com.teldafen.ui.activities.LTTabController;
import com.teldafen.ui.activities.setupwizard.SetupWizardActivity;
import com.teldafen.ui.activities.tutorial.TutorialActivity;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.FeaturesHelper;
import com.teldafen.utils.FeaturesHelper.FEATURE;
import com.teldafen.utils.TKLog;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;

/**
 * Setup view (and Settings view as well ;-))
 */
public class SetupActivity extends LTListFragment implements
		FragmentManager.OnBackStackChangedListener, LTTabContainer {

	/** Fragment tag used for content */
	private static final String SUBVIEW_TAG = "SETUP_SUBVIEW";

	/**
	 * List positions of the rows that onListItemClick handles itself. Each is set by setupAdapter
	 * right after its row is appended. A field stays at -1 when its row is not added (feature
	 * missing, or not debug mode). List positions are never negative, so a -1 field never matches
	 * a click. The fields are static, so every instance of this fragment shares them.
	 */
	private static int HELP = -1;
	private static int CONNECTION = -1;
	private static int CONSUMPTION = -1;
	private static int ABOUT = -1;
	private static int LEGAL = -1;
	private static int CONTACT_US = -1;
	private static int TUTORIAL = -1;
	private static int SETUP_WIZARD = -1;
	private static int GPS_TIME_INTERVAL = -1;
	private static int CLOUD_TIME_INTERVAL = -1;
	private static int OPTIONS = -1;
	private static int LOGCAT = -1;
	private static int CONSOLE = -1;
	private static int DEBUG = -1;
	private static int SEND_LOG = -1;
	private static int SLEEP_MODE = -1;

	/**
	 * Built once, on the first onResume that finds this tab current, and kept while this instance
	 * lives, so the row positions stored in the static fields stay valid for it.
	 */
	private SettingsAdapter adapter;

	/** Context */
	private Context ctx;

	/** Selected item index */
	private int selected;

	/** Is this view rendered and available? */
	private boolean mViewAvailable = false;

	/**
	 * Network status listener to update the list when we lost or regain the
	 * network connectivity
	 */
	private StatusHelper.Listener networkListener;

	/**
	 * Server connection listener to update the list when the user's email is
	 * retrieved or the connection state changes.
	 */
	private ConnectionManager.Listener connectionListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is inflated without attaching it to container, because the fragment framework
		// attaches the returned view itself.
		View view = inflater.inflate(R.layout.activities_setup, container,
				false);
		// Set here and cleared in onDestroyView so that _redrawList only touches the ListView
		// while it exists.
		mViewAvailable = true;
		return view;
	}

	@Override
	public void onDestroyView() {
		mViewAvailable = false;
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context outlives the hosting activity. It is used later to read the
		// email resource strings in the contact and logcat intents.
		ctx = this.getActivity().getApplicationContext();
	}

	/**
	 * Builds the settings adapter and remembers the position of each
	 * clickable cell
	 */
	private void setupAdapter() {

		adapter = new SettingsAdapter(getActivity());

		// Leading spacer row; it occupies position 0, so the first real row starts at position 1.
		adapter.addSeparator();

		// HELP & FAQ
		adapter.addItem(getString(R.string.setup_title_help_faq),
				SettingsAdapter.CELL_POS.SINGLE_CELL);
		// getCount() - 1 is the position of the row just appended. For example, with the separator
		// at 0 and this item at 1, the count is 2 and HELP becomes 1.
		HELP = adapter.getCount() - 1;

		// CONNECTION
		adapter.addSectionTitleCell(getString(R.string.setup_title_server));
		adapter.addSwitchCell(getString(R.string.setup_connection_title),
				"OnlineMode", ZaldeDor.isOnline(),
				SettingsAdapter.CELL_POS.TOP_CELL);
		// The position is captured before addConnectionCell appends its row, so CONNECTION points
		// at the switch and not at the status row below it.
		CONNECTION = adapter.getCount() - 1;
		adapter.addConnectionCell(SettingsAdapter.CELL_POS.BOTTOM_CELL);

		// CONSUMPTION
		if (FeaturesHelper.isSupported(FEATURE.Consumption)) {
			adapter.addSectionTitleCell(getString(R.string.setup_title_consumption));
			adapter.addConsumptionCell(SettingsAdapter.CELL_POS.SINGLE_CELL);
			// Set only inside the feature check, so without the feature CONSUMPTION keeps -1 and
			// no tap opens the consumption view.
			CONSUMPTION = adapter.getCount() - 1;
		}

		// MAP
		boolean mapFirstItemAdded = false;
		adapter.addSectionTitleCell(getString(R.string.setup_title_map));
		if (FeaturesHelper.isSupported(FEATURE.MapRotation)) {
			// LinkedHashMap keeps insertion order, so the choices appear in the order put. The
			// stored setting value is the key, and get() turns it into the label shown in the
			// cell.
			LinkedHashMap<Object, String> mapRotationChoices = new LinkedHashMap<Object, String>();
			mapRotationChoices.put(0,
					getString(R.string.setup_map_rotation_none));
			mapRotationChoices
					.put(1,
							getString(R.string.setup_map_rotation_width_heading));
			mapRotationChoices
					.put(2,
							getString(R.string.setup_map_rotation_with_course));
			adapter.addMultiChoiceCell(getString(R.string.setup_map_rotation_title), "MapRotationMode",
					mapRotationChoices.get(SettingsUtils.getMapRotationMode()),
					mapRotationChoices, SettingsAdapter.CELL_POS.TOP_CELL);
			mapFirstItemAdded = true;
		}
		if (FeaturesHelper.isSupported(FEATURE.AutoZoom)) {
			adapter.addSwitchCell(getString(R.string.setup_autozoom_title),
					"MapAutoZoom", SettingsUtils.isMapAutoZoom(),
					mapFirstItemAdded ? SettingsAdapter.CELL_POS.STD_CELL
							: SettingsAdapter.CELL_POS.TOP_CELL);
			mapFirstItemAdded = true;
		}
		LinkedHashMap<Object, String> unitsChoices = new LinkedHashMap<Object, String>();
		unitsChoices.put(0, getString(R.string.setup_units_auto));
		unitsChoices.put(1, getString(R.string.setup_units_metric));
		unitsChoices.put(2, getString(R.string.setup_units_us));
		// If neither rotation nor auto-zoom was added, the units cell opens the map section as
		// TOP_CELL; otherwise it joins the group as STD_CELL.
		adapter.addMultiChoiceCell(getString(R.string.setup_units_title), "UnitsType",
				unitsChoices.get(SettingsUtils.getUnitsType()), unitsChoices,
				mapFirstItemAdded ? SettingsAdapter.CELL_POS.STD_CELL : SettingsAdapter.CELL_POS.TOP_CELL);
		if (FeaturesHelper.isSupported(FEATURE.ShowHeading)) {
			adapter.addSwitchCell(getString(R.string.setup_show_heading_title),
					"ShowMapUserHeading", SettingsUtils.showHeading(),
					SettingsAdapter.CELL_POS.STD_CELL);
		}
		
		LinkedHashMap<Object, String> northChoices = new LinkedHashMap<Object, String>();
		// Boolean keys: useMagneticNorth() is autoboxed for the lookup, so true shows the magnetic
		// label and false the true-north label.
		northChoices.put(true, getString(R.string.setup_north_magnetic));
		northChoices.put(false, getString(R.string.setup_north_true));
		adapter.addMultiChoiceCell(getString(R.string.setup_north_title), "UseMagneticNorth",
				northChoices.get(SettingsUtils.useMagneticNorth()), northChoices,
				SettingsAdapter.CELL_POS.BOTTOM_CELL);
		
		// The map footer note is added only when at least one of the feature-dependent map rows
		// above is present.
		if(FeaturesHelper.isSupported(FEATURE.ShowHeading) || FeaturesHelper.isSupported(FEATURE.AutoZoom)) {
			adapter.addSectionFooterCell(getString(R.string.setup_note_map));
		}

		// SUPPORT
		adapter.addSectionTitleCell(getString(R.string.setup_title_support));
		adapter.addItem(getString(R.string.setup_about),
				SettingsAdapter.CELL_POS.TOP_CELL);
		ABOUT = adapter.getCount() - 1;
		adapter.addItem(getString(R.string.setup_legal),
				SettingsAdapter.CELL_POS.STD_CELL);
		LEGAL = adapter.getCount() - 1;
		adapter.addItem(getString(R.string.setup_contact_us),
				SettingsAdapter.CELL_POS.STD_CELL);
		CONTACT_US = adapter.getCount() - 1;
		adapter.addItem(getString(R.string.setup_tutorial),
				SettingsAdapter.CELL_POS.STD_CELL);
		TUTORIAL = adapter.getCount() - 1;
		adapter.addItem(getString(R.string.setup_setup_wizard),
				SettingsAdapter.CELL_POS.BOTTOM_CELL);
		SETUP_WIZARD = adapter.getCount() - 1;

		// Blogs
		adapter.addSectionTitleCell(getString(R.string.setup_title_blogs));
		// Keys 0 to 4 are the stored quality levels, and each maps to its label in ascending
		// order.
		LinkedHashMap<Object, String> pictureQualityChoices = new LinkedHashMap<Object, String>();
		pictureQualityChoices.put(0,
				getString(R.string.setup_picture_quality_lowest));
		pictureQualityChoices.put(1,
				getString(R.string.setup_picture_quality_low));
		pictureQualityChoices.put(2,
				getString(R.string.setup_picture_quality_medium));
		pictureQualityChoices.put(3,
				getString(R.string.setup_picture_quality_high));
		pictureQualityChoices.put(4,
				getString(R.string.setup_picture_quality_highest));
		adapter.addMultiChoiceCell(getString(R.string.setup_picture_quality_title), "PictureQuality",
				pictureQualityChoices.get(SettingsUtils.getPictureQuality()),
				pictureQualityChoices, SettingsAdapter.CELL_POS.TOP_CELL);
		
		LinkedHashMap<Object, String> audioQualityChoices = new LinkedHashMap<Object, String>();
		audioQualityChoices.put(0,
				getString(R.string.setup_audio_quality_low));
		audioQualityChoices.put(1,
				getString(R.string.setup_audio_quality_medium));
		audioQualityChoices.put(2,
				getString(R.string.setup_audio_quality_high));
		adapter.addMultiChoiceCell(getString(R.string.setup_audio_quality_title), "AudioQuality",
				audioQualityChoices.get(SettingsUtils.getAudioQuality()),
				audioQualityChoices, SettingsAdapter.CELL_POS.STD_CELL);
		
		LinkedHashMap<Object, String> videoQualityChoices = new LinkedHashMap<Object, String>();
		videoQualityChoices.put(0,
				getString(R.string.setup_video_quality_low));
		videoQualityChoices.put(1,
				getString(R.string.setup_video_quality_medium));
		videoQualityChoices.put(2,
				getString(R.string.setup_video_quality_high));
		adapter.addMultiChoiceCell(getString(R.string.setup_video_quality_title), "VideoQuality",
				videoQualityChoices.get(SettingsUtils.getVideoQuality()),
				videoQualityChoices, SettingsAdapter.CELL_POS.STD_CELL);
		
		if(FeaturesHelper.isSupported(FEATURE.CustomVideoRecorder)) {
			adapter.addSwitchCell(getString(R.string.setup_nativeVideoRecorder), "UseNativeVideoRecorde",
					SettingsUtils.useNativeVideoRecorder(),
					SettingsAdapter.CELL_POS.STD_CELL);
		}
		
		if(FeaturesHelper.isSupported(FEATURE.PictureAutoSave)) {
			adapter.addSwitchCell(getString(R.string.setup_autosave),
					"AutoSavePicture", SettingsUtils.autoSavePicture(),
					SettingsAdapter.CELL_POS.STD_CELL);
		}
		
		if(FeaturesHelper.isSupported(FEATURE.PictureCropping)) {
			adapter.addSwitchCell(getString(R.string.setup_picture_cropping),
					"PictureEdition", SettingsUtils.allowPictureEdition(),
					SettingsAdapter.CELL_POS.STD_CELL);
		}
		
		LinkedHashMap<Object, String> blogHistoryChoices = new LinkedHashMap<Object, String>();
		// Keys are inserted as 0, 30, 7, 1, and the LinkedHashMap lists them in that order, so the
		// choices appear in that order whatever their numeric values.
		blogHistoryChoices.put(0,
				getString(R.string.setup_history_maximum));
		blogHistoryChoices.put(30,
				getString(R.string.setup_history_30_days));
		blogHistoryChoices.put(7, getString(R.string.setup_history_7_days));
		blogHistoryChoices.put(1, getString(R.string.setup_history_1_days));
		adapter.addMultiChoiceCell(getString(R.string.setup_history_title),
				"BlogHistoryLength", blogHistoryChoices.get(SettingsUtils
						.getBlogHistoryLength()), blogHistoryChoices,
				SettingsAdapter.CELL_POS.BOTTOM_CELL);
		if (FeaturesHelper.isSupported(FEATURE.PictureAutoSave)
				|| FeaturesHelper.isSupported(FEATURE.PictureCropping)) {
			adapter.addSectionFooterCell(getString(R.string.setup_note_blogs));
		}

		// GPS
		adapter.addSectionTitleCell(getString(R.string.setup_title_gps));
		// Decides the shape of the later GPS rows. With no interval row the background switch
		// becomes TOP_CELL, and the heuristic switch becomes SINGLE_CELL only if neither earlier
		// row was added.
		boolean gpsFirstItemAdded = false;
		if (FeaturesHelper.isSupported(FEATURE.GPSAcqInterval)) {
			adapter.addValueCell(
					getString(R.string.setup_gps_interval),
					getFormattedInterval((int) SettingsUtils
							.getAcquisitionDelay()),
					SettingsAdapter.CELL_POS.TOP_CELL);
			// Only this GPS row is recorded. The switches below are not, so their taps reach the
			// adapter through the final else branch.
			GPS_TIME_INTERVAL = adapter.getCount() - 1;
			gpsFirstItemAdded = true;
		}
		if (FeaturesHelper.isSupported(FEATURE.GPSAcqInterval)) {
			adapter.addSwitchCell(getString(R.string.setup_gps_background),
					"BackgroundAcquisition", SettingsUtils.acqInBackground(),
					gpsFirstItemAdded ? SettingsAdapter.CELL_POS.STD_CELL
							: SettingsAdapter.CELL_POS.TOP_CELL);
			gpsFirstItemAdded = true;
		}
		adapter.addSwitchCell(getString(R.string.setup_gps_heuristic),
				"GPSFilteringHeuristic",
				SettingsUtils.useGPSFilteringHeuristics(),
				gpsFirstItemAdded ? SettingsAdapter.CELL_POS.BOTTOM_CELL
						: SettingsAdapter.CELL_POS.SINGLE_CELL);
		adapter.addSectionFooterCell(getString(R.string.setup_note_gps));

		// CLOUD
		if (FeaturesHelper.isSupported(FEATURE.CloudTransmissionInterval)) {
			adapter.addSectionTitleCell(getString(R.string.setup_title_cloud));
			// The cast applies before the division, so a stored 30000 ms becomes 30 and displays
			// as "30 s".
			adapter.addValueCell(
					getString(R.string.setup_cloud_interval),
					getFormattedInterval((int) SettingsUtils.getSyncerDelay() / 1000),
					SettingsAdapter.CELL_POS.SINGLE_CELL);
			CLOUD_TIME_INTERVAL = adapter.getCount() - 1;
		}
		
		// LOGGING
		adapter.addSectionTitleCell(getString(R.string.setup_title_logging));
		adapter.addItem(getString(R.string.setup_logging_options),
				SettingsAdapter.CELL_POS.TOP_CELL);
		OPTIONS = adapter.getCount() - 1;
		// The debug row exists only in debug mode. Otherwise DEBUG keeps -1 and the LOGCAT and
		// CONSOLE rows move up one position.
		if(ApplicationHelper.isDebugMode()) {
			adapter.addItem(getString(R.string.setup_debug),
					SettingsAdapter.CELL_POS.STD_CELL);
			DEBUG = adapter.getCount() - 1;
		}
		adapter.addItem(getString(R.string.setup_logcat),
				SettingsAdapter.CELL_POS.STD_CELL);
		LOGCAT = adapter.getCount() - 1;
		adapter.addItem(getString(R.string.setup_logging_console),
				SettingsAdapter.CELL_POS.STD_CELL);
		CONSOLE = adapter.getCount() - 1;
		adapter.addSwitchCell(getString(R.string.setup_SendLog), "SendLog",
				SettingsUtils.getSendLog(), SettingsAdapter.CELL_POS.BOTTOM_CELL);
		// Recorded even though it is a switch, because a tap must also call TKLog.willSendLog
		// before the adapter toggles the cell.
		SEND_LOG = adapter.getCount() - 1;
		
		adapter.addSectionTitleCell(getString(R.string.setup_title_sleep));
		adapter.addSwitchCell(getString(R.string.setup_sleep_mode_enabled),
				"SleepMode", SettingsUtils.getSleepMode(),
				SettingsAdapter.CELL_POS.SINGLE_CELL);
		// Recorded because toggling must also set or clear the keep-screen-on window flag at once.
		SLEEP_MODE = adapter.getCount() - 1;
		adapter.addSectionFooterCell(getString(R.string.setup_note_sleep));
		
		// ANONYMOUS USAGE
		if (FeaturesHelper.isSupported(FEATURE.AnonymousUsage)) {
			adapter.addSectionTitleCell(getString(R.string.setup_title_anonymous));
			adapter.addSwitchCell(getString(R.string.setup_anonymous_usage_enabled),
					"UsageTracked",
					SettingsUtils.usageTracked(), SettingsAdapter.CELL_POS.SINGLE_CELL);
		}

		// Trailing spacer that closes the list.
		adapter.addSeparator();
	}

	@Override
	public Runnable getHelpAction() {
		return null;
	}

	@Override
	public Runnable getDebugAction() {
		return null;
	}


	
	/**
	 * Lifecycle entry point for the list. Work happens only while the Setup tab is the current
	 * tab, or when no tab is current yet. The adapter is created on the first such resume only.
	 * Listeners are registered on every such resume to pair with removeListeners in onPause. The
	 * redraw is posted through UIHelper.runOnMainThread, which refreshes values that may have
	 * changed while paused.
	 */
	public void onResume() {
		super.onResume();

		// Only load content when the current view is in this tab
		if (LTTabController.getCurrentTab() == null
				|| "Setup".equals(LTTabController.getCurrentTab())) {
			
			// Setup the adapter for the first time
			if(adapter == null) {
				setupAdapter();
				setListAdapter(adapter);
			}

			// Set all listeners
			addListeners();

			// First load content (uninitialized)
			UIHelper.runOnMainThread(new Runnable() {
				public void run() {
					_redrawList();
				}
			});

		}

	}
	
	/**
	 * Unregisters every listener added in onResume, so no callback touches this fragment while it
	 * is not in the foreground.
	 */
	public void onPause() {
		super.onPause();

		// Remove listeners
		removeListeners();
	}

	/**
	 * Dispatches by comparing position with the static row fields in turn. Rows with no recorded
	 * position, such as multi-choice and plain switch cells, fall through to adapter.cellClicked
	 * at the end.
	 */
	@Override
	public void onListItemClick(ListView parent, View view, int position,
			long id) {

		TKLogger.logMsg("SetupActivity : cell clicked at " + position, TKLogger.kTRACEDEBUG);
		Log.i("SETTINGS","Settings clicked at " + position);

		//HELP & FAQ
		if (position == HELP) {
			String url = getString(R.string.url_help);
			Intent helpIntent = new Intent(Intent.ACTION_VIEW);
			helpIntent.setData(Uri.parse(url));
			startActivity(helpIntent);

		} //CONNECTION
		else if (position == CONNECTION) {
			
			// The cell still holds its current value when read, so the negation is the state the
			// user is switching to. A switch showing false therefore connects. The read must come
			// before cellClicked.
			boolean connected = Boolean.valueOf(adapter.getCellValue(position).toString()) ? false : true;
			if(connected) {
				ConnectionManager.connect();
			} else {
				ConnectionManager.disconnect();
			}
			adapter.cellClicked(position);

		} //SLEEP
		else if (position == SLEEP_MODE) {
			
			// Same negation as the connection switch. The keep-screen-on flag is applied to the
			// current activity window immediately, in addition to the adapter handling the cell.
			boolean enabled = Boolean.valueOf(adapter.getCellValue(position).toString()) ? false : true;
			if (enabled) {
	            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        } else {
	        	getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        }
			adapter.cellClicked(position);

		} //CONSUMPTION
		else if (position == CONSUMPTION) {
			// Sub-screens are added over the list inside ltSetupView under SUBVIEW_TAG and pushed
			// on the back stack, so Back pops them. onBackStackChanged disables the list while one
			// is visible.
			FragmentTransaction ftConsumption = getFragmentManager()
					.beginTransaction();
			ftConsumption.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
			ConsumptionActivity consumptionView = new ConsumptionActivity();
			ftConsumption
					.add(R.id.ltSetupView, consumptionView, SUBVIEW_TAG);
			ftConsumption.addToBackStack(null);
			ftConsumption.commit();

		} //ABOUT
		else if (position == ABOUT) {
			FragmentTransaction ftAbout = getFragmentManager()
					.beginTransaction();
			ftAbout.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
			AboutActivity aboutView = new AboutActivity();
			ftAbout.add(R.id.ltSetupView, aboutView, SUBVIEW_TAG);
			ftAbout.addToBackStack(null);
			ftAbout.commit();

		} //LEGAL
		else if (position == LEGAL) {
			FragmentTransaction ftAbout = getFragmentManager()
					.beginTransaction();
			ftAbout.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
			LegalNoticesActivity legalView = new LegalNoticesActivity();
			ftAbout.add(R.id.ltSetupView, legalView, SUBVIEW_TAG);
			ftAbout.addToBackStack(null);
			ftAbout.commit();

		} //GPS TIME INTERVAL
		else if (position == GPS_TIME_INTERVAL) {
			// Index 0 is the real-time entry (stored as 0); the other entries are seconds as text.
			// The array must stay in step with the index mapping below.
			final CharSequence[] itemsGPSInterval = new CharSequence[14];
			itemsGPSInterval[0] = getString(R.string.real_time);
			itemsGPSInterval[1] = "1";
			itemsGPSInterval[2] = "2";
			itemsGPSInterval[3] = "3";
			itemsGPSInterval[4] = "4";
			itemsGPSInterval[5] = "5";
			itemsGPSInterval[6] = "10";
			itemsGPSInterval[7] = "15";
			itemsGPSInterval[8] = "20";
			itemsGPSInterval[9] = "30";
			itemsGPSInterval[10] = "60";
			itemsGPSInterval[11] = "100";
			itemsGPSInterval[12] = "200";
			itemsGPSInterval[13] = "300";

			// Only an exact match selects an entry. Any other stored delay leaves index 0 checked.
			// For example, a delay of 15 selects index 7.
			selected = 0;
			if (SettingsUtils.getAcquisitionDelay() == 1) {
				selected = 1;
			} else if (SettingsUtils.getAcquisitionDelay() == 2) {
				selected = 2;
			} else if (SettingsUtils.getAcquisitionDelay() == 3) {
				selected = 3;
			} else if (SettingsUtils.getAcquisitionDelay() == 4) {
				selected = 4;
			} else if (SettingsUtils.getAcquisitionDelay() == 5) {
				selected = 5;
			} else if (SettingsUtils.getAcquisitionDelay() == 10) {
				selected = 6;
			} else if (SettingsUtils.getAcquisitionDelay() == 15) {
				selected = 7;
			} else if (SettingsUtils.getAcquisitionDelay() == 20) {
				selected = 8;
			} else if (SettingsUtils.getAcquisitionDelay() == 30) {
				selected = 9;
			} else if (SettingsUtils.getAcquisitionDelay() == 60) {
				selected = 10;
			} else if (SettingsUtils.getAcquisitionDelay() == 100) {
				selected = 11;
			} else if (SettingsUtils.getAcquisitionDelay() == 200) {
				selected = 12;
			} else if (SettingsUtils.getAcquisitionDelay() == 300) {
				selected = 13;
			}

			AlertDialog.Builder builderGPSInterval = new AlertDialog.Builder(
					getActivity());
			builderGPSInterval.setSingleChoiceItems(
					itemsGPSInterval,
					selected,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The checked position is read from the dialog's list. The real-time
							// label stores 0, and any other entry is parsed as seconds. Choosing
							// "60" stores 60, and the cell then shows "60 s".
							AlertDialog _dialog = (AlertDialog) dialog;
							int selectedPosition = _dialog.getListView()
									.getCheckedItemPosition();
							String res = itemsGPSInterval[selectedPosition]
									.toString();
							if (res.equals(getString(R.string.real_time)))
								SettingsUtils.setAcquisitionDelay(0);
							else
								SettingsUtils.setAcquisitionDelay(Integer
										.parseInt(res));
							adapter.setCellValue(
									GPS_TIME_INTERVAL,
									getFormattedInterval((int) SettingsUtils
											.getAcquisitionDelay()));
							// The new value is written to the cell before refresh so the list
							// shows the choice, then the dialog is dismissed on the first tap
							// without waiting for a button.
							adapter.refresh();
							dialog.dismiss();
						}
					});
			builderGPSInterval.show();

		}//CLOUD TIME INTERVAL
		else if (position == CLOUD_TIME_INTERVAL) {
			// Entries are seconds; the stored syncer delay is in milliseconds, so each entry
			// corresponds to value × 1000.
			final CharSequence[] itemsCloudInterval = new CharSequence[9];
			itemsCloudInterval[0] = "5";
			itemsCloudInterval[1] = "10";
			itemsCloudInterval[2] = "15";
			itemsCloudInterval[3] = "20";
			itemsCloudInterval[4] = "30";
			itemsCloudInterval[5] = "60";
			itemsCloudInterval[6] = "100";
			itemsCloudInterval[7] = "200";
			itemsCloudInterval[8] = "300";

			// The syncer delay is stored in milliseconds
			selected = 0;
			if (SettingsUtils.getSyncerDelay() == 5000) {
				selected = 0;
			} else if (SettingsUtils.getSyncerDelay() == 10000) {
				selected = 1;
			} else if (SettingsUtils.getSyncerDelay() == 15000) {
				selected = 2;
			} else if (SettingsUtils.getSyncerDelay() == 20000) {
				selected = 3;
			} else if (SettingsUtils.getSyncerDelay() == 30000) {
				selected = 4;
			} else if (SettingsUtils.getSyncerDelay() == 60000) {
				selected = 5;
			} else if (SettingsUtils.getSyncerDelay() == 100000) {
				selected = 6;
			} else if (SettingsUtils.getSyncerDelay() == 200000) {
				selected = 7;
			} else if (SettingsUtils.getSyncerDelay() == 300000) {
				selected = 8;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setSingleChoiceItems(itemsCloudInterval, selected,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							AlertDialog _dialog = (AlertDialog) dialog;
							int selectedPosition = _dialog.getListView()
									.getCheckedItemPosition();
							String res = itemsCloudInterval[selectedPosition]
									.toString();
							// Seconds are converted to milliseconds for storage. Choosing "100"
							// stores 100000, and interval / 1000 shows "100 s" in the cell.
							int interval = Integer.parseInt(res) * 1000;
							SettingsUtils.setSyncerDelay(Integer
									.parseInt(res) * 1000);
							adapter.setCellValue(
									CLOUD_TIME_INTERVAL,
									getFormattedInterval(interval / 1000));
							adapter.refresh();
							dialog.dismiss();
						}
					});
			builder.show();

		}//LOGGING OPTIONS
		else if (position == OPTIONS) {
			// The option names come from TKLogger. Each name is mapped back to its type value,
			// both to read the initial checkbox state and to save changes.
			final CharSequence[] itemsLoggingOption = TKLogger
					.getOptionsNames();

			boolean[] _selections = new boolean[itemsLoggingOption.length];
			for (int i = 0; i < itemsLoggingOption.length; i++) {
				_selections[i] = SettingsUtils
						.isLogEnabledForType(TKLogger
								.getOptionValueForName(itemsLoggingOption[i]
										.toString()));
			}

			// Every checkbox change is saved at once in the multi-choice listener. The OK button
			// has no listener and only closes the dialog.
			AlertDialog builder = new AlertDialog.Builder(getActivity())
					.setTitle(getString(R.string.setup_title_logging))
					.setPositiveButton(getString(R.string.ok), null)
					.setMultiChoiceItems(
							itemsLoggingOption,
							_selections,
							new DialogInterface.OnMultiChoiceClickListener() {
								public void onClick(DialogInterface dialog,
										int which, boolean isChecked) {
									String optionName = itemsLoggingOption[which]
											.toString();
									int optionValue = TKLogger
											.getOptionValueForName(optionName);
									SettingsUtils
											.setLogEnabledForType(
													optionValue, isChecked);

								}
							}).create();

			builder.show();

		}//CONSOLE
		else if (position == CONSOLE) {
			FragmentTransaction ftConsole = getFragmentManager()
					.beginTransaction();
			ftConsole.setCustomAnimations(R.anim.slide_in_right,
					R.anim.slide_out_left);
			// The console view receives "allowBack" true as a fragment argument before it is added
			// to the back stack.
			TraceActivity viewConsole = new TraceActivity();
			Bundle data = new Bundle();
			data.putBoolean("allowBack", true);
			viewConsole.setArguments(data);
			ftConsole.add(R.id.ltSetupView, viewConsole, SUBVIEW_TAG);
			ftConsole.addToBackStack(null);
			ftConsole.commit();

		}//DEBUG
		else if (position == DEBUG) {
			// Reachable only in debug mode, since DEBUG is set only there.
			Intent intentDebug = new Intent(
					this.getActivity(),
					DebugActivity.class);
			startActivity(intentDebug);
			
		} //CONTACT US
		else if (position == CONTACT_US) {
			// Sends a plain-text email draft with recipient, subject and body from resources,
			// through the system chooser.
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { ctx.getResources().getString(
							R.string.contact_us_to) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx
					.getResources().getString(R.string.contact_us_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ctx
					.getResources().getString(R.string.contact_us_body));
			getActivity().startActivity(
					Intent.createChooser(emailIntent,
							getString(R.string.setup_contact_us)));

		} //SEND LOG
		else if (position == SEND_LOG) {
			// Passes the state the switch is moving to, the negation of the current cell value,
			// before cellClicked updates the cell.
			TKLog.willSendLog(!Boolean.valueOf(adapter.getCellValue(position).toString()));
			adapter.cellClicked(position);
		} //LOGCAT
		else if (position == LOGCAT) {
			// Build body text for email
			StringBuilder body = new StringBuilder(
					getString(R.string.send_logcat_body));
			body.append("\n * User = "); //$NON-NLS-1$
			body.append(SettingsUtils.getUserId());
			body.append("\n * Email = "); //$NON-NLS-1$
			body.append(SettingsUtils.getEmail());
			body.append("\n * Version = "); //$NON-NLS-1$
			body.append(ApplicationHelper.getVersion());
			body.append("\n\n\n"); //$NON-NLS-1$

			// Capture log content
			Process process = null;
			BufferedReader bufferedReader = null;
			try {
				// "logcat -d" dumps the current log buffer and exits, so the read loop ends when
				// readLine returns null at the end of the stream.
				process = Runtime.getRuntime().exec("logcat -d");
				bufferedReader = new BufferedReader(
						new InputStreamReader(process.getInputStream()));
				StringBuilder log = new StringBuilder();
				String line;
				while (true) {
					line = bufferedReader.readLine();
					if (line == null) {
						break;
					}
					log.append(line).append('\n');
				}

				// Add logs to body
				body.append((CharSequence) log);
			} catch (IOException e) {
				// On a read failure the user sees an alert and no email is built; the finally
				// block still runs before the return.
				Log.e("ERROR", "Could not get LogCat content", e);
				UIHelper.showAlert(
						getString(R.string.error),
						getString(R.string.send_logcat_error) + " : "
								+ e.getMessage());
				return;
			} finally {
				// Runs on both success and failure. It closes the reader, ignoring close errors,
				// and destroys the child process so it does not linger.
				if (bufferedReader != null) {
					try {
						bufferedReader.close();
					} catch (IOException ignored) {
					}
				}
				if (process != null) {
					process.destroy();
				}
			}

			// Create email intent and launch it!
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { ctx.getResources().getString(
							R.string.send_logcat_to) });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, ctx
					.getResources().getString(R.string.send_logcat_subject));
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
					body.toString());
			getActivity().startActivity(
					Intent.createChooser(emailIntent,
							getString(R.string.send_logcat)));
		} //TUTORIAL
		else if (position == TUTORIAL) {
			Intent myIntent = new Intent(this.getActivity(),
					TutorialActivity.class);
			// Opens the tutorial at its first page.
			myIntent.putExtra("page", 0);
			this.getActivity().startActivity(myIntent);
			
		} //SETUP WIZARD
		else if (position == SETUP_WIZARD) {
			Intent wizardIntent = new Intent(this.getActivity(),
					SetupWizardActivity.class);
			// Passes "skip" as true to the wizard when it is launched from settings.
			wizardIntent.putExtra("skip", true);
			this.getActivity().startActivity(wizardIntent);
			
		} else {
			// Every row without its own branch, including separators and titles, is passed to the
			// adapter, which decides what a tap does.
			adapter.cellClicked(position);
		}
	}

	/**
	 * Fires when a sub-screen is pushed or popped. The list is disabled while a SUBVIEW_TAG
	 * fragment is present and visible, so taps do not reach the rows underneath, and re-enabled
	 * once it is gone.
	 */
	@Override
	public void onBackStackChanged() {

		// Run on main thread
		UIHelper.runOnMainThread(new Runnable() {
			public void run() {

				Fragment fragment = getFragmentManager().findFragmentByTag(
						SUBVIEW_TAG);
				getListView().setEnabled(fragment == null || !fragment.isVisible());

			}
		});

	}

	/**
	 * Adds the listeners to the user interface
	 */
	private void addListeners() {

		// Listen to sub-fragment changes
		getFragmentManager().addOnBackStackChangedListener(this);

		// Network Status Changed
		if(networkListener == null) {
			// Each listener is created only if the field is null. removeListeners clears the
			// fields, so every resume registers a fresh instance.
			networkListener = new StatusHelper.Listener() {
				@Override
				public void connectivityChanged() {
				    
					// Reload
					UIHelper.runOnMainThread(new Runnable() {
						public void run() {
							_redrawList();
						}
					});
				}
			};
		}
		StatusHelper.addListener(networkListener);
		
		// Connection listener
		if(connectionListener == null) {
			connectionListener = new ConnectionManager.Listener() {				
				@Override
				public void userEmailRetrieved() {
					// Reload
					UIHelper.runOnMainThread(new Runnable() {
						public void run() {
							_redrawList();
						}
					});
				}

				@Override
				public void connectionStateChanged() {
					// Reload
					UIHelper.runOnMainThread(new Runnable() {
						public void run() {
							_redrawList();
						}
					});
				}

			};
		}
		ConnectionManager.addListener(connectionListener);
	}

	/**
	 * Removes the listeners to the user interface
	 */
	private void removeListeners() {
		// Stop listening to sub-fragment changes
		getFragmentManager().removeOnBackStackChangedListener(this);
		
		// The null checks make a second call without an add in between do nothing. Nulling the
		// fields lets addListeners create and register new instances next time.
		if(networkListener != null) {
			StatusHelper.removeListener(networkListener);
			networkListener = null;
		}
		
		if(connectionListener != null) {
			ConnectionManager.removeListener(connectionListener);
			connectionListener = null;
		}
	}
	
	/**
	 * Redraws all items in the current view's list. Also ensures that the
	 * current scroll position is preserved if possible.
	 */
	private void _redrawList() {
		// Skipped while no view exists, since getListView needs the inflated layout. The scroll
		// state is saved as the first visible position and its pixel offset. For example, index 12
		// with top -40 restores the same partial row after notifyDataSetChanged.
		if (mViewAvailable) {		  
		    ListView lv = getListView();
		    int index = lv.getFirstVisiblePosition();
		    View v = lv.getChildAt(0);
		    int top = (v == null) ? 0 : v.getTop();

		    // Force redraw
		    adapter.notifyDataSetChanged();
		    lv.requestLayout();

		    // Restore current scroll position
		    lv.setSelectionFromTop(index, top);
		}
	}
	
	/**
	 * Returns the formatted interval
	 */
	private String getFormattedInterval(int res) {
		// Zero and negative seconds show the real-time label; any other value shows as seconds, so
		// 15 becomes "15 s".
		return res <= 0 ? getString(R.string.real_time) : res + " s";
	}
	
	/**
	 * View holder for list cells
	 */
	public static class ViewHolder {
		/**
		 * Holds a cell's main text view, its secondary text view and its progress bar.
		 */
		public TextView textView;
		public TextView sub;
		public ProgressBar progressBar;
	}
}
