/*
 * Static holder for one action grid, one trip info panel and one chat panel that screens can
 * share; each setter replaces the panel stored before it.
 */
package com.teldafen.ui.activities;

import android.app.Activity;
import android.view.View;

import com.teldafen.ui.views.trip.TripInfoPanel;
import com.teldafen.ui.widgets.ActionDefinition;
import com.teldafen.ui.widgets.ActionGridPanel;
import com.teldafen.ui.widgets.ChatPanel;

import java.util.ArrayList;

public class LTGlobalViews {
	private static ActionGridPanel mActions;
	private static TripInfoPanel mTripInfoPanel;
	private static ChatPanel mChatPanel;

	public static void setTripInfoPanel(TripInfoPanel tripInfoPanel) {
		mTripInfoPanel = tripInfoPanel;
	}

	public static TripInfoPanel getTripInfoPanel() {
		return mTripInfoPanel;
	}

	public static void setActionGridPanel(ActionGridPanel actionGridPanel) {
		mActions = actionGridPanel;
	}
	
	/**
	 * setActionGridPanel must be called before this and the other action methods, because mActions
	 * is null until then and the call would throw a NullPointerException.
	 */
	public static void showActionMenu() {
		mActions.setVisibility(View.VISIBLE);
	}

	public static void hideActionMenu() {
		mActions.setVisibility(View.GONE);
	}
	
	public static boolean isActionMenuVisible() {
		return mActions.getVisibility() == View.VISIBLE;
	}
	
	public static void setActions(ArrayList<ActionDefinition> actions) {
		mActions.setActions(actions);
	}
	
	// CHAT
	public static void setChatPanel(ChatPanel chatPanel, Activity owner) {
		// chatPanel must not be null, since its owner is set right after it is stored.
		LTGlobalViews.mChatPanel = chatPanel;
		LTGlobalViews.mChatPanel.setOwner(owner);
	}
	
	public static ChatPanel getChatPanel() {
		return mChatPanel;
	}

}
