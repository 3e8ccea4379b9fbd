package com.teldafen.ui.activities.map.module;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.teldafen.activities.UIHelper;
import com.teldafen.ui.activities.map.MapComponent;
import com.teldafen.ui.activities.map.MapModule;
import com.trekea.androidapp.R;

import java.util.Timer;
import java.util.TimerTask;

public class BaseMapModule implements MapModule {
	MapComponent map;
	boolean isActive;
	private Timer minimizeTimer;

	@Override
	public String getModuleName() {
		return "BaseMapModule : Method should be overriden";
	}

	@Override
	public void setMap(MapComponent map) {
		this.map = map;
	}

	@Override
	public void load() {
		Log.e("BASEMAPMODULE" ,  "Loading map module" + getModuleName() );
		setActive(true);
	}

	@Override
	public void unload() {
		// The lock covers deactivation and clearing the map, and becomeInactive runs before map is
		// nulled, so it can still use the map.
		synchronized (this) {
			setActive(false);
			Log.e("BaseMapModule" , "Unloading map module" +  getModuleName() );
			map = null;
		}
	}

	@Override
	public void setActive(boolean val) {
		// Hooks fire only on a real change of state, so repeating the same value does nothing.
		if (val != isActive) {
			isActive = val;
			if (isActive) {
				becomeActive();
			} else {
				becomeInactive();
			}
		}
	}

	public void becomeActive() {
		// Do nothing here
	}

	public void becomeInactive() {
		// An inactive module behaves as if the map were hidden
		mapBecomeInvisible();
	}

	@Override
	public void mapVisibilityChangedTo(boolean val) {
		// Only showing the map is forwarded here; mapBecomeInvisible is reached through
		// becomeInactive.
		if (val) mapBecomeVisible();
	}

	public void mapBecomeVisible() {
		// should be overriden
	}

	public void mapBecomeInvisible() {
		// should be overriden
	}

	public void dispose() {
		synchronized (this) {
			Log.e("BASEMAPMODULE" , "deallocating Map MOdules" + getModuleName());
			map = null;
		}
	}

	/**
	 * Runs minimize on the main thread, where the state flags are read and written, delayMs after
	 * the last call: a new call drops the pending one. The timer's thread ends once it fires.
	 */
	protected final void minimizeLater(final Runnable minimize, long delayMs) {
		if (minimizeTimer != null)
			minimizeTimer.cancel();
		final Timer timer = new Timer();
		minimizeTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				UIHelper.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						if (timer == minimizeTimer)
							minimize.run();
					}
				});
			}
		}, delayMs);
	}

	protected final RelativeLayout getModuleHost() {
		// Walks three parents up from the map view, so map must be set.
		View parentView = (View) map.getView().getParent().getParent().getParent();
		return (RelativeLayout) parentView.findViewById(R.id.moduleHosting);
	}
}
