/*
 * Backs a settings list built from cell definitions added in order through the add methods. Each
 * definition holds a type code, label, settings key, value, optional choices and a position that
 * picks its background. getView builds one view per definition on first use, caches it, and
 * refreshes it through updateCell on later calls. cellClicked toggles switch cells or opens a
 * choice dialog, saves the result with SettingsUtils and updates the cached view.
 */
package com.teldafen.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.TKApp;
import com.teldafen.activities.settings.ConnectionCell;
import com.teldafen.models.SettingsUtils;
import com.teldafen.utils.GAHelper;
import com.teldafen.utils.StringUtils;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.jraf.android.backport.switchwidget.Switch;

public class SettingsAdapter extends BaseAdapter {

	/**
	 * Type codes stored in SettingsCellDef.type; they are set by the add methods and switched on
	 * when building, updating and clicking rows.
	 */
	private static final int TEXT_CELL_TYPE = 0;
	private static final int SEPARATOR_CELL_TYPE = 1;
	private static final int SECTION_TITLE_CELL_TYPE = 2;
	private static final int CONSUMPTION_CELL_TYPE = 3;
	private static final int SECTION_FOOTER_CELL_TYPE = 4;
	private static final int MULTI_CHOICES_CELL_TYPE = 5;
	private static final int VALUE_CELL_TYPE = 6;
	private static final int PICTURE_CELL_TYPE = 7;
	private static final int SWITCH_CELL_TYPE = 8;
	private static final int CONNECTION_CELL_TYPE = 9;

	/**
	 * Consumption bar thresholds: progress of 10 or less is drawn red, 11 to 25 orange, and
	 * anything higher green.
	 */
	private static final int RED_PROGRESS_BAR = 10;
	private static final int ORANGE_PROGRESS_BAR = 25;

	public enum CELL_POS {
		TOP_CELL,
		STD_CELL,
		BOTTOM_CELL,
		SINGLE_CELL
	}
	
	/**
	 * Mutable definition of one row that also keys the view cache. It declares no equals or
	 * hashCode, so each instance maps to its own view by identity.
	 */
	public static class SettingsCellDef {
		public SettingsCellDef(int type, String text, CELL_POS pos) {
			this(type, text, null, null, null, pos);
		}

		public SettingsCellDef(int type, String text, String key, Object value, LinkedHashMap<Object, String> choices, CELL_POS pos) {
			super();
			this.type = type;
			this.text = text;
			this.key = key;
			this.value = value;
			this.choices = choices;
			this.pos = pos;
		}

		public int type;
		public String text;
		public String key;
		/**
		 * Starts as a Boolean for switch and boolean cells or a String for value cells, and
		 * becomes a String after any click, so readers use toString() or concatenation.
		 */
		public Object value;
		/**
		 * Maps stored setting values to the labels shown in the dialog, and insertion order sets
		 * the dialog's item order.
		 */
		public LinkedHashMap<Object, String> choices;
		public CELL_POS pos;
		public int getBackground() {
			
			int res = 0;
			switch (pos) {
			case TOP_CELL:
				res = R.drawable.setup_top_cell_background;
				break;
			case STD_CELL:
				res = R.drawable.setup_normal_cell_background;
				break;
			case BOTTOM_CELL:
				res = R.drawable.setup_bottom_cell_background;
				break;
			case SINGLE_CELL:
				res = R.drawable.setup_single_cell_background;
				break;
			}
			return res;
		}
	}

	// Valeur pour différents switchCell
	public static final String OK = TKApp.getCtx().getString(R.string.ok);
	/**
	 * These labels are read from resources when the class loads, so TKApp.getCtx() must already
	 * return a context; setColor and addBooleanCell use them.
	 */
	public static final String KO = TKApp.getCtx().getString(R.string.ko);
	public static final String ON = TKApp.getCtx().getString(R.string.on);
	public static final String OFF = TKApp.getCtx().getString(R.string.off);
	public static final String YES = TKApp.getCtx().getString(R.string.yes);
	public static final String NO = TKApp.getCtx().getString(R.string.no);

	private ArrayList<SettingsCellDef> cells = new ArrayList<SettingsAdapter.SettingsCellDef>();
	/**
	 * Caches one built view per cell definition, which getView returns instead of the recycled
	 * convertView.
	 */
	private HashMap<SettingsCellDef, View> views = new HashMap<SettingsAdapter.SettingsCellDef, View>();

	private Activity context;

	private LayoutInflater mInflater;

	public SettingsAdapter(Activity ctx) {
		context = ctx;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public SettingsCellDef addSeparator() {
		return addCell(new SettingsCellDef(SEPARATOR_CELL_TYPE, null, CELL_POS.STD_CELL));
	}

	public SettingsCellDef addItem(String text, CELL_POS pos) {
		return addTextCell(text, pos);
	}

	public SettingsCellDef addTextCell(String text, CELL_POS pos) {
		return addCell(new SettingsCellDef(TEXT_CELL_TYPE, text, pos));
	}

	public SettingsCellDef addValueCell(String text, String value, CELL_POS pos) {
		return addCell(new SettingsCellDef(VALUE_CELL_TYPE, text, null, value, null, pos));
	}
	
	public SettingsCellDef addConnectionCell(CELL_POS pos) {
		return addCell(new SettingsCellDef(CONNECTION_CELL_TYPE, null, pos));
	}

	public SettingsCellDef addSwitchCell(String text, String key, boolean value, CELL_POS pos) {
		return addCell(new SettingsCellDef(SWITCH_CELL_TYPE, text, key, value, null, pos));
	}
	
	public SettingsCellDef addSectionTitleCell(String text) {
		return addCell(new SettingsCellDef(SECTION_TITLE_CELL_TYPE, text, CELL_POS.STD_CELL));
	}

	public SettingsCellDef addSectionFooterCell(String text) {
		return addCell(new SettingsCellDef(SECTION_FOOTER_CELL_TYPE, text, CELL_POS.STD_CELL));
	}

	public SettingsCellDef addConsumptionCell(CELL_POS pos) {
		return addCell(new SettingsCellDef(CONSUMPTION_CELL_TYPE, null, pos));
	}
	
	public SettingsCellDef addMultiChoiceCell(String text, String key, Object value, LinkedHashMap<Object, String> choices, CELL_POS pos) {
		return addCell(new SettingsCellDef(MULTI_CHOICES_CELL_TYPE, text, key, value, choices, pos));
	}
	
	public SettingsCellDef addBooleanCell(String text, String key, boolean value, CELL_POS pos) {
		LinkedHashMap<Object, String> choices = new LinkedHashMap<Object, String>();
		choices.put(true, ON);
		choices.put(false, OFF);
		return addCell(new SettingsCellDef(MULTI_CHOICES_CELL_TYPE, text, key, value, choices, pos));
	}

	/**
	 * Every add method ends here. Rows show in the order added, and the same definition is
	 * returned so callers can keep it and change its value later.
	 */
	public SettingsCellDef addCell(SettingsCellDef cell) {
		cells.add(cell);
		return cell;
	}
	
	public void refresh() {
		UIHelper.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		return cells.size();
	}

	@Override
	public Object getItem(int position) {
		return cells.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public Object getCellValue(int position) {
		return (cells.get(position).value);
	}
	
	/**
	 * Stores the new value and redraws that row at once if its view is built; otherwise getView
	 * shows the value when the row is first built.
	 */
	public void setCellValue(int position, String newValue) {
		cells.get(position).value = newValue; 
		updateCell(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final SettingsCellDef cell = ((SettingsAdapter.SettingsCellDef) getItem(position));
		View res = views.get(cell);
		if (res == null) {
			res = buildViewFor(cell);
			views.put(cell, res);
		}
		else {
			updateCell(cell, res);
		}
		return res;
	}

	/**
	 * Inflates the layout for the cell type and sets its label and background. It then calls
	 * updateCell so the value part is filled before the view is first shown.
	 */
	protected View buildViewFor(final SettingsCellDef cell) {
		View res = null;
		RelativeLayout containerR = null;
		LinearLayout containerL = null;
		switch (cell.type) {
		case TEXT_CELL_TYPE:
		// The default label sits with TEXT_CELL_TYPE, so unknown type codes get a plain text row.
		default:
			res = mInflater.inflate(R.layout.setup_text_cell, null);
			((TextView) res.findViewById(R.id.text)).setText(cell.text);
			containerR = (RelativeLayout) res.findViewById(R.id.container);
			containerR.setBackgroundResource(cell.getBackground());
			break;
		case SEPARATOR_CELL_TYPE:
			res = mInflater.inflate(R.layout.setup_separator_cell, null);
			break;
		case SECTION_TITLE_CELL_TYPE:
			res = mInflater.inflate(R.layout.setup_title_cell, null);
			((TextView) res.findViewById(R.id.title)).setText(cell.text);
			break;
		case SECTION_FOOTER_CELL_TYPE:
			res = mInflater.inflate(R.layout.setup_footer_cell, null);
			((TextView) res.findViewById(R.id.note)).setText(cell.text);
			break;
		case VALUE_CELL_TYPE:
		// These three types share the text-and-value layout. updateCell fills subText for VALUE
		// and MULTI_CHOICES and leaves PICTURE untouched.
		case MULTI_CHOICES_CELL_TYPE:
		case PICTURE_CELL_TYPE:
			res = mInflater.inflate(R.layout.setup_text_value_cell, null);
			((TextView) res.findViewById(R.id.text)).setText(cell.text);
			containerL = (LinearLayout) res.findViewById(R.id.container);
			containerL.setBackgroundResource(cell.getBackground());
			break;
		case SWITCH_CELL_TYPE:
			res = mInflater.inflate(R.layout.setup_switch_cell, null);
			((TextView) res.findViewById(R.id.text)).setText(cell.text);
			containerL = (LinearLayout) res.findViewById(R.id.container);
			containerL.setBackgroundResource(cell.getBackground());
			break;
		case CONNECTION_CELL_TYPE:
			// The connection row comes from ConnectionCell, and updateCell later expects the
			// view's tag to be a ConnectionCell.ConnectionView.
			res = ConnectionCell.getView(mInflater);
			containerR = (RelativeLayout) res.findViewById(R.id.container);
			containerR.setBackgroundResource(cell.getBackground());
			break;
		case CONSUMPTION_CELL_TYPE:
			res = mInflater.inflate(R.layout.setup_consumption_cell, null);
			final View consumptionView = res;
			// The bar is fed Math.random()*100 truncated to int, a value from 0 to 99, both here
			// and on each reload click.
			updateConsumptionBar(res, Double.valueOf(Math.random()*100).intValue());
			// Consumption reload button action
			((Button)res.findViewById(R.id.reload)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					updateConsumptionBar(consumptionView, Double.valueOf(Math.random()*100).intValue());
				}
			});
			// Change consumption bar background
			containerR = (RelativeLayout) res.findViewById(R.id.container);
			containerR.setBackgroundResource(cell.getBackground());
			break;
		}
		
		updateCell(cell, res);

		return res;
	}

	/**
	 * Sets the progress, then picks the drawable from the stored progress: for example, 8 is red,
	 * 20 orange and 60 green.
	 */
	private void updateConsumptionBar(View view, int value) {
		ProgressBar progressBar =  (ProgressBar) view.findViewById(R.id.progressBar);
		((ProgressBar)progressBar).setProgress(value);
		Resources resources = context.getResources();
		if (progressBar.getProgress() <= RED_PROGRESS_BAR) {
			progressBar.setProgressDrawable(resources.getDrawable(R.drawable.redprogress));
		} else  if (progressBar.getProgress() <= ORANGE_PROGRESS_BAR) {
			progressBar.setProgressDrawable(resources.getDrawable(R.drawable.orangeprogress));
		} else {
			progressBar.setProgressDrawable(resources.getDrawable(R.drawable.greenprogress));
		}
	}

	/**
	 * Switch cells flip their stored value. Other cells open a dialog only if they have choices,
	 * so text, value and section rows do nothing.
	 */
	public void cellClicked(int position) {
		Log.i("SETTINGS", "SettingsAdapter : cell clicked at position " + position);
		final SettingsCellDef cell = cells.get(position);
		if (cell != null) {
			if (cell.type == SWITCH_CELL_TYPE) {
				// The value is parsed from its string form, so Boolean true and the String "true"
				// both read as on, and anything else reads as off.
				boolean val = !Boolean.valueOf(cell.value.toString());
				
				// Turning off the setting keyed UsageTracked sends a ga_opt_out event through
				// GAHelper before the new value is saved.
				if (cell.key.equals("UsageTracked") && !val) {
					GAHelper.sendEvent("ga_opt_out");
				}
				
				SettingsUtils.setValue(cell.key, String.valueOf(val));
				cell.value = String.valueOf(val);
				updateCell(cell, null);
			} else {
				if (cell.choices == null || cell.choices.isEmpty()) {
					return;
				}
				
				// Finds the index of the current label to preselect in the dialog; if none
				// matches, the first item stays selected.
				int selected = 0;
				int index = 0;
				for (String val : cell.choices.values()) {
					if (val == cell.value) {
						selected = index;
						break;
					}
					index++;
				}
				
				new AlertDialog.Builder(context).setSingleChoiceItems(cell.choices.values().toArray(new String[cell.choices.size()]), selected, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// Maps the chosen label back to its key. With boolean choices, picking the
						// OFF label saves "false" in settings while the cell keeps the label for
						// display. An unmatched label would save the string null.
						String choice = (String)((AlertDialog)dialog).getListView().getItemAtPosition(whichButton);
						Object o = null;
						for (Object val : cell.choices.keySet()) {
							if (cell.choices.get(val).equals(choice)) {
								o = val;
								break;
							}
						}
						cell.value = choice;
						SettingsUtils.setValue(cell.key, ""+o);
						updateCell(cell, null);
						notifyDataSetChanged();
						
						dialog.dismiss();
					}
				}).show();
			}
		}
	}
	
	/**
	 * Only non-empty text is recoloured, by case-insensitive match after trimming: ON, OK or YES
	 * gives green, OFF, KO or NO gives red, and any other value grey.
	 */
	private void setColor(TextView tv) {
		if (tv != null && !StringUtils.isEmptyString(tv.getText().toString())) 
		{
			String text = tv.getText().toString().trim();
			if(text.equalsIgnoreCase(ON) || text.equalsIgnoreCase(OK) || text.equalsIgnoreCase(YES))
		    	tv.setTextColor(Color.rgb(51, 204, 51));
		    else if(text.equalsIgnoreCase(OFF) || text.equalsIgnoreCase(KO) || text.equalsIgnoreCase(NO))
		    	tv.setTextColor(Color.rgb(255, 77, 77));
		    else
		    	tv.setTextColor(Color.rgb(118, 118, 118));
		}
	}
	
	public void updateCell(int position) {
		final SettingsCellDef cell = cells.get(position);
		if (cell != null) {
			updateCell(cell, null);
		}
	}

	/**
	 * With a null view the cached one is used. A cell whose view was never built is skipped, and
	 * getView fills it on first build.
	 */
	public void updateCell(final SettingsCellDef cell, View view) {
		if (view == null) {
			view = views.get(cell);
		}
		if (view != null) {
			switch (cell.type) {
			case VALUE_CELL_TYPE:
				TextView value = (TextView) view.findViewById(R.id.subText);
				value.setText((String) cell.value);
				setColor(value);
				break;
			case PICTURE_CELL_TYPE:
				break;
			case SWITCH_CELL_TYPE:
				Switch switchView = (Switch) view.findViewById(R.id.switcher);
				((Switch)switchView).setChecked(Boolean.valueOf(cell.value.toString()));
				break;
			case MULTI_CHOICES_CELL_TYPE:
				value = (TextView) view.findViewById(R.id.subText);
				value.setText(cell.value + "");
				setColor(value);
				break;
			case CONNECTION_CELL_TYPE:
				((ConnectionCell.ConnectionView) view.getTag()).update();
				break;
			case CONSUMPTION_CELL_TYPE:
				// Each update draws a new random progress value, then falls through to default
				// with no further work.
				updateConsumptionBar(view, Double.valueOf(Math.random()*100).intValue());
			default:
				break;
			}
		}
	}
}
