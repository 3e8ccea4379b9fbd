/*
 * Lets a tab host supply runnables for its help and debug actions.
 */
package com.teldafen.ui.activities;

public interface LTTabContainer {
	public Runnable getHelpAction();
	public Runnable getDebugAction();
}
