/*
 * Lazily created singleton that keeps the current tab tag and a list of listeners. fireEvent
 * records the tag and then calls each listener in the order it was added, holding the list's lock
 * while it does so.
 */
package com.teldafen.ui.activities;

import java.util.ArrayList;

public class LTTabController {
	public interface Listener {
		public void onTabChanged(String tag);
	}
	
	private static LTTabController instance;

	private ArrayList<Listener> listeners = new ArrayList<LTTabController.Listener>();
	
	private String currentTab = null;
	
	/**
	 * The single instance is created on the first call to any static method.
	 */
	private static LTTabController get() {
		if (instance == null) {
			instance = new LTTabController();
		}
		return instance;
	}

	public static void addListener(Listener l) {
		get()._addListener(l);
	}

	public static void removeListener(Listener l) {
		get()._removeListener(l);
	}
	
	public static void fireEvent(String newTab) {
		get()._fireEvent(newTab);
	}

	public static String getCurrentTab() {
		return get()._getCurrentTab();
	}

	private LTTabController() {
	}
	
	private void _addListener(Listener l) {
		synchronized (listeners) {
			// Duplicates are kept, so a listener added twice is called twice, and each remove call
			// takes out only one of the entries.
			listeners.add(l);
		}
	}

	private void _removeListener(Listener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
	
	private void _fireEvent(String newTab) {
		// Set before the listeners run, so a listener that calls getCurrentTab already sees the
		// new tag.
		currentTab = newTab;
		synchronized (listeners) {
			// Listeners must not add or remove listeners from inside onTabChanged, because the
			// ArrayList would change during iteration and throw a ConcurrentModificationException.
			for (Listener l:listeners) {
				l.onTabChanged(newTab);
			}
		}
	}

	private String _getCurrentTab() {
		return currentTab;
	}
}
