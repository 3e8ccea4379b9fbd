/*
 * Adds a translucent black bar to the map view when the module loads, as wide as the screen and 18
 * dp tall. load builds the view and then marks the bar visible; showTripInfoView takes the same
 * path for either value of animated. unload and dispose drop the view reference before the base
 * class runs its own cleanup.
 */
package com.teldafen.ui.activities.map.module;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Build;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.MapView;
import com.teldafen.init.UIInitializer;
import com.teldafen.utils.ImageHelper;

/**
 * 
 * Displays a bar at the top of the map that provides information and statistics about the trip
 * 
 *
 */
public class TripInfoModule extends BaseMapModule {
    /*---------------------------------------------------------------
     * -                      CONSTANTS                            -
     ---------------------------------------------------------------*/
	// distances / heights
	protected static final int INTERNAL_MARGIN = 10;
    protected static final int INNER_MARGIN = 3;
	protected static final int INFO_FONT_SIZE = 11;
	protected static final int INFO_ICON_SIZE = 16;
	protected static final int EXTERNAL_MARGIN = 4;
	private static final int HEIGHT_DP = 18;
	/**
	 * Computed once at class initialisation and shared by every instance and by getWidth.
	 */
	private static final int WIDTH = UIInitializer.getScreenWidth();
	
	// params
	protected double MAX_AGE_SECS = 5;
	
    /*---------------------------------------------------------------
     * -                       CACHES                              -
     ---------------------------------------------------------------*/
	private static int HEIGHT = -1;
	

	//------------------------------
	// VIEWS & GRAPHICS
	//------------------------------
	// Display
	protected RelativeLayout tripInfoView;

	// Top bar
	protected TextView tripName;



	protected double displayedTripDistance;

	protected ImageView tripDistanceIcon;

	protected TextView tripDistance;

	protected double displayedTripDuration;

	protected TextView altitudeInfo;

	protected TextView speedInfo;

    private boolean barVisible;

	protected ImageView durationIcon;

	protected TextView durationInfo;

	protected ImageView accuracyIcon;

	protected TextView accuracyInfo;

	protected ImageView distanceIcon;

	protected TextView distanceInfo;

	@Override
    public String getModuleName() {
		return "TripInfoModule";
	}

	@Override
	public void load() {
		super.load();
		
		// build display of trip info
		this.buildTripInfoView();
		
		_doShowTripInfoView();
		
	
	}
	
	@Override
	public void becomeActive() {
		super.becomeActive();

	}
	
	


	@Override
	public void unload() {
		tripInfoView = null;
		super.unload();
		
	}
	
	
	/* -------------------------------------------------------------------------------------------------------------------- */
	/*												DISPLAY RELATED STUFF  													*/
	/*           																											*/
	/* -------------------------------------------------------------------------------------------------------------------- */	
	public static int getHeight() {
		// -1 marks the height as not yet computed; the first call converts HEIGHT_DP to pixels and
		// the cast truncates, so if dpToPx returned 47.25 the cached height would be 47.
		if(HEIGHT < 0)
			HEIGHT = (int) ImageHelper.dpToPx(HEIGHT_DP);
		
		return HEIGHT;
	}
	
	public int getWidth() {
		return WIDTH;
	}


	
	/**
	 * Builds the whole view & graphics for the trip info bar
	 */
	@SuppressLint("NewApi")
	public void buildTripInfoView() {
		

		tripInfoView = new RelativeLayout(map.getContext());
		// Width is the cached screen width and height the cached bar height; the remaining
		// arguments place the view at offset 0,0 inside the map view.
		MapView.LayoutParams lp = new MapView.LayoutParams(WIDTH, getHeight(), 0,0,0);														
		tripInfoView.setLayoutParams(lp);
		tripInfoView.setBackgroundColor(Color.BLACK);
		// View.setAlpha exists only from API 11, so older devices show the bar fully opaque.
		if (Build.VERSION.SDK_INT >= 11) {
			tripInfoView.setAlpha(0.6f);
		}
		
		// Each call builds and adds a new layout; tripInfoView keeps only the latest one.
		map.addView(tripInfoView);
		
	}


	
	/**
	 * This method shows the bar that provides information on top of the screen : speed, accuracy, etc..
	 * used to check status
	 * @param animated
	 */
	public void showTripInfoView(boolean animated) {
		// Both branches call _doShowTripInfoView, so the animated flag does not change the result.
		if(animated) {
			_doShowTripInfoView();
		}
		else {
			_doShowTripInfoView();
		}			
		
	}
	
	/**
	 * Actually displays the top-bar
	 */
	private void _doShowTripInfoView() {
        // Only the flag changes; the view's own visibility is not touched here.
        barVisible = true;

	}
	

	@Override
	public void dispose() {
		tripInfoView = null;
		super.dispose();
	}

	
}
