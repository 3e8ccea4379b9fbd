/*
 * Holds one grid entry as a mutable bundle of the callback to run, an icon resource id and a
 * label; the grid adapter reads all three when filling a button.
 */
package com.teldafen.ui.widgets;

public class ActionDefinition {
	private Action mAction;
	private int    mRscIcon;
	private String mText;
	
	public Action getAction() {
		return mAction;
	}
	public void setAction(Action action) {
		this.mAction = action;
	}
	public int getRscIcon() {
		return mRscIcon;
	}
	public void setRscIcon(int rscIcon) {
		this.mRscIcon = rscIcon;
	}
	public String getText() {
		return mText;
	}
	public void setText(String text) {
		this.mText = text;
	}

	public ActionDefinition(Action action, int rscIcon, String text) {
		this.mAction  = action;
		this.mRscIcon = rscIcon;
		this.mText    = text;
	}
	
	/**
	 * Single-method callback run when the matching grid button is tapped.
	 */
	public static interface Action {
		public void act();
	}
}
