/*
 * Shows a list of string choices with a title line beneath it and tells each registered listener
 * which row was picked, passing both the row index and its text.
 */
package com.teldafen.ui.views.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class RegionDialogView extends LinearLayout {
	
	/**
	 * Created from getContext() during field initialisation, which runs after the superclass
	 * constructor, so a context is already available.
	 */
	private TextView regionAware = new TextView(getContext());
	private ArrayList<Listener> listeners;
	private String[] choices;
	private ListView listView;
	
	public interface Listener {
		
		void itemSelected(int position, String title);
		
	}
	
	public void removeListener(RegionDialogView.Listener l) {
		this.listeners.remove(l);
	}
	
	public void addListener(RegionDialogView.Listener listener) {
		this.listeners.add(listener);
	}
			

	public RegionDialogView(Context context, AttributeSet attrs, String [] choices, String title) {

		super(context);

		regionAware.setText(title);		
		
		listeners = new ArrayList<RegionDialogView.Listener>();
		
		listView = new ListView(getContext());
		
		this.choices = choices;

		listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 4.0f));
		// Added as a non-selectable footer, so tapping it raises no item click and every clicked
		// position indexes into choices.
		listView.addFooterView(regionAware, null, false);
		listView.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, this.choices));
		
		this.addView(listView);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Listeners are called in registration order on the UI thread.
				for (Listener l : listeners) {
					l.itemSelected(position, RegionDialogView.this.choices[position]);
				}
			}
		});

	}



}
