/*
 * Shows a closable grid of action buttons. setActions hands a list of ActionDefinition objects to
 * the inner adapter and asks the GridView to redraw. The adapter then builds or reuses one
 * ActionGridPanelButton per position and fills in its icon, label and click listener. Tapping a
 * button runs that entry's callback and then hides the whole panel with GONE, as the close button
 * does; nothing here makes it visible again.
 */
package com.teldafen.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.trekea.androidapp.R;

import java.util.ArrayList;

public class ActionGridPanel extends RelativeLayout {
	private ActionListAdapter mActionsAdapter;
	private GridView          mActions;
	private ImageView         mIBtnClose;
	
	public ActionGridPanel(Context context) {
		this(context, null);
	}

	public ActionGridPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater =
			(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates with this view as the root, so btn_close and grid_actions can be found by the
		// lookups below.
		inflater.inflate(R.layout.widget__action_grid_panel, this);
		
		mActionsAdapter = new ActionListAdapter(this);

		mIBtnClose = (ImageView) findViewById(R.id.btn_close);
		mIBtnClose.setOnClickListener(mActClose);
		
		mActions = (GridView)findViewById(R.id.grid_actions);		
		mActions.setAdapter(mActionsAdapter);
	}
	
	/**
	 * The adapter keeps the caller's own list rather than a copy, so later changes to that list
	 * show only after another call or notify.
	 */
	public void setActions(ArrayList<ActionDefinition> actions) {
		mActionsAdapter.setActions(actions);
		Log.d("VBES", "received actions "+actions.size());
		mActionsAdapter.notifyDataSetChanged();
	}
		
	private OnClickListener mActClose = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ActionGridPanel.this.setVisibility(View.GONE);
		}
	};
	
	private class ActionListAdapter extends BaseAdapter {
		private ArrayList<ActionDefinition> mActions;
		private ActionGridPanel             mParent;

		public void setActions(ArrayList<ActionDefinition> actions) {
			mActions = actions;
		}
		
		public ActionListAdapter(ActionGridPanel parent) {
			this.mParent = parent;
			// Starts empty so getCount returns 0 until setActions is called.
			mActions = new ArrayList<ActionDefinition>();
		}

		@Override
		public int getCount() {
			return mActions.size();
		}

		@Override
		public Object getItem(int position) {
			return mActions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ActionGridPanelButton view = null;
			
			// A recycled view is reused and refilled; the cast relies on this adapter only ever
			// creating ActionGridPanelButton views.
			if (convertView == null) {
				view = new ActionGridPanelButton(ActionGridPanel.this.getContext());
				view.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			}
			else {
				view = (ActionGridPanelButton)convertView;
			}
			
			fillView(view, mActions.get(position));
			
			return view;
		}
		
		private void fillView(ActionGridPanelButton view, final ActionDefinition actionDef) {
			view.setRscIcon(actionDef.getRscIcon());
			view.setText(actionDef.getText());
			// Setting a listener on every fill replaces the one a recycled view kept from its
			// earlier position, so each tap runs the current entry's action.
			view.setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							actionDef.getAction().act();
							// Close the panel once an action has been chosen
							ActionListAdapter.this.mParent.setVisibility(View.GONE);
						}
					});
		}
		
	}
}
