/*
 * Opens a single-choice dialog of Google map types with the saved type preselected, stores the
 * picked type in settings, and then notifies listeners before dismissing. The type-to-label map
 * and the listener list are static, so they are shared by every button.
 */
package com.teldafen.ui.views.map;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.GoogleMap;
import com.teldafen.models.SettingsUtils;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapTypeButton extends ImageButton {
	
	/**
	 * A LinkedHashMap keeps insertion order, so dialog row i matches the i-th key; the labels come
	 * from the context of the first button created.
	 */
	private static Map<Integer, String> mapTypes;	
	private static ArrayList<Listener> listeners;

	public interface Listener {
		
		public void itemSelected(int mapType);
		
	}
	
	public static void addListener(Listener l) {
		listeners.add(l);
	}
	
	public static void removeListener(Listener l) {
		listeners.remove(l);
	}
	
	@SuppressLint("UseSparseArrays")
	public MapTypeButton(final Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Each new button replaces the shared list, so listeners registered before the latest
		// construction are no longer notified.
		listeners = new ArrayList<MapTypeButton.Listener>();
		
		if (mapTypes == null) {
			mapTypes = new LinkedHashMap<Integer, String>();
			mapTypes.put(GoogleMap.MAP_TYPE_NORMAL, context.getString(R.string.map_type_normal));
			mapTypes.put(GoogleMap.MAP_TYPE_HYBRID, context.getString(R.string.map_type_hybrid));
			mapTypes.put(GoogleMap.MAP_TYPE_SATELLITE, context.getString(R.string.map_type_satellite));
			mapTypes.put(GoogleMap.MAP_TYPE_TERRAIN, context.getString(R.string.map_type_terrain));
			mapTypes.put(GoogleMap.MAP_TYPE_NONE, context.getString(R.string.map_type_none));	
		}
		
		setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				int defaultValue = SettingsUtils.getMapType();
				// Stays 0, the first entry, when the saved type is not among the keys. Example:
				// with a saved hybrid type, the loop passes normal at i 0 and matches at i 1.
				int selected = 0;
				
				int i = 0;
				Iterator<Integer> it = mapTypes.keySet().iterator();
				
				while (it.hasNext()) {
					
					if (it.next() == defaultValue) {
						selected = i;
						break;
					}
					
					i++;
				}				
				
				new AlertDialog.Builder(getContext())
				.setSingleChoiceItems(mapTypes.values().toArray(new String[mapTypes.size()]),
					selected,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							String choice = (String) ((AlertDialog) dialog).getListView().getItemAtPosition(which);
							// Used only if no label matches the chosen text; otherwise the label
							// is mapped back to its key by string comparison.
							int value = GoogleMap.MAP_TYPE_HYBRID;		
							
							for (Integer val : mapTypes.keySet()) {
								
								if (mapTypes.get(val).equals(choice)) {
									value = val;
									break;
								}
								
							}
							
							SettingsUtils.setMapType(value);

							for (Listener l : listeners) {
								l.itemSelected(value);
							}
							
							dialog.dismiss();
						}
					}).show();
				
			}
		});		

	}
	


}
