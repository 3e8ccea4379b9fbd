/*
 * Static front for a single ActionGridPanel: setActionGridPanel must run first, after which show,
 * hide, isVisible and setActions act on that panel.
 */
package com.teldafen.ui.activities;

import android.view.View;

import com.teldafen.ui.widgets.ActionDefinition;
import com.teldafen.ui.widgets.ActionGridPanel;

import java.util.ArrayList;

public class LTActionMenu {

	/**
	 * Shared app-wide; each setActionGridPanel call replaces it.
	 */
	private static ActionGridPanel mActions;
	
	public static void setActionGridPanel(ActionGridPanel panel)
	{
		mActions = panel; 
	}

	public static void show()
	{
		mActions.setVisibility(View.VISIBLE);
	}
	public static void hide()
	{
		// GONE removes the panel from layout instead of only hiding it.
		mActions.setVisibility(View.GONE);
	}
	
	public static boolean isVisible()
	{
		return mActions.getVisibility() == View.VISIBLE;
	}

	public static void setActions(ArrayList<ActionDefinition> actions) {
		mActions.setActions(actions);
	}

}
