/*
 * Shows one trip as a list cell and keeps it in step with that trip. setTrip and
 * onAttachedToWindow register the cell as the trip's listener and call bind, which fills the
 * texts, icons and background; tripModified rebinds on the main thread. Swipes from outside show
 * or hide the delete button, and clicks go to registered Listeners unless they only dismiss that
 * button. refreshSyncStatus paints a status dot and, while the trip is unsynced in online mode,
 * reschedules itself every five seconds on a Timer that cancelAutoRefresh stops.
 */
package com.teldafen.ui.views.trip;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.teldafen.init.UIInitializer;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.ui.activities.blog.BlogCell;
import com.teldafen.ui.utils.formatters.DateFormatter;
import com.teldafen.ui.utils.formatters.DurationFormatter;
import com.trekea.androidapp.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class TripCell extends RelativeLayout implements Trip.Listener {
	private View view;
    /**
     * Notified in insertion order; nothing stops duplicates, so a listener added twice gets each
     * event twice.
     */
    private ArrayList<Listener> listeners = new ArrayList<Listener>();
    private Trip trip;
	private TextView alias;
	private TextView start;
	private TextView duration;
	private ImageView sync;
	private ImageView imgBackground;
	private ImageView imgPublic;
    private RatingBar ratingBarIndicator;
	/**
	 * At most one pending refresh is held here; refreshSyncStatus cancels and replaces it on every
	 * call.
	 */
	private Timer refreshTimer;
	private Button deleteBtn;
	
	public interface Listener {
		void onStartClicked(Trip t);
		void onStartTripViewer(Trip t);
	}
	
	public TripCell(Context context) {
		super(context);
		view=inflate(getContext(), R.layout.views_trip_tripcell, null);
		addView(view);

		deleteBtn = (Button)view.findViewById(R.id.deleteTripImg);
		deleteBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting only marks the trip and saves it, and is allowed when the trip is
				// synced or the app is offline; otherwise an alert is shown. The button is hidden
				// in both cases.
				if (trip.isSynced() || !SettingsUtils.isOnlineMode()) {
					if (!trip.isMarkForDelete()) {
						trip.setMarkForDelete(true);
						TripManager.saveTrip(trip);
					}
				} else {
					UIHelper.showAlert(view.getContext().getString(R.string.trip_deletion_title),view.getContext().getString(R.string.trip_deletion_unsynced));
				}
				UIHelper.runOnMainThread(new Runnable() {
					public void run() {
						deleteBtn.setVisibility(GONE);
					}
				});
			}
		});

		// The alias gets half the screen width through both setWidth and its layout params.
		getAlias().setWidth(UIInitializer.getScreenWidth()/2);
		ViewGroup.LayoutParams lp=getAlias().getLayoutParams();
		lp.width=UIInitializer.getScreenWidth()/2;
		getAlias().setLayoutParams(lp);

	}
	// A tap on the left half opens the trip viewer, on the right half starts the trip
	public void onCellClicked(int x) {
		// A click while the delete button shows only hides it. Otherwise, with getRight() = 400, x
		// = 100 satisfies 100 <= 200 and opens the viewer, while x = 300 starts the trip.
		if(!shouldHideDeleteButton()) {
			if (x <= view.getRight() / 2) {
				for (Listener l : listeners)
					l.onStartTripViewer(getTrip());
			} else {
				for (Listener l : listeners)
					l.onStartClicked(getTrip());
			}
		}
	}
	public void onCellSwipedLeft(){
		if(!shouldHideDeleteButton())
			if (!trip.isMarkForDelete()) {
				UIHelper.runOnMainThread(new Runnable() {
					public void run() {
						deleteBtn.setVisibility(VISIBLE);
					}
				});
			}
	}
	public void onCellSwipedRight()
	{
		// The return value is ignored; the call is made only to hide the button.
		shouldHideDeleteButton();
	}
	public boolean shouldHideDeleteButton()
	{
		boolean isVisible=false;
		// Visibility is read on the calling thread but the hiding is posted to the main thread, so
		// this returns true for VISIBLE or INVISIBLE even before the button is gone.
		if(deleteBtn.getVisibility()!=GONE) {
			isVisible=true;
			UIHelper.runOnMainThread(new Runnable() {
				public void run() {
					deleteBtn.setVisibility(GONE);
				}
			});
		}

		return isVisible;
	}
	public void addListener(Listener l){
		listeners.add(l);
	}
	public void removeListener(Listener l){
		listeners.remove(l);
	}
	
	public Trip getTrip() {
		return trip;
	}
	public void setTrip(Trip trip) {
		// The new trip must not be null, because it is dereferenced right away.
		if(this.trip!=null){
			this.trip.removeListener(this);
		}
		this.trip=trip;
		this.trip.addListener(this);
		bind();
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(trip!=null){
			// Removing before adding avoids a second registration if the cell was still
			// registered.
			trip.removeListener(this);
			trip.addListener(this);
			bind();
		}
	}
	@Override
	protected void onDetachedFromWindow() {
		if(trip!=null){
			// Unregistering stops the trip from rebinding a cell that is off screen.
			trip.removeListener(this);
		}
		super.onDetachedFromWindow();
	}
	protected ImageView getImgBackground(){
		if(imgBackground==null)
			imgBackground=(ImageView) view.findViewById(R.id.imgBackground);
		return imgBackground;
	}
	protected TextView getAlias() {
		if(alias==null)
			alias=(TextView) view.findViewById(R.id.text);
		return alias;
	}
	protected TextView getStartTrip() {
		if(start==null)
			start=(TextView) view.findViewById(R.id.date);
		return start;
	}
	protected TextView getDuration() {
		if(duration==null)
			duration=(TextView) view.findViewById(R.id.diffDate);
		return duration;
	}
	protected ImageView getSync(){
		if(sync==null)
			sync=(ImageView)view.findViewById(R.id.imgSync);
		return sync;
	}
	protected ImageView getImgPublic(){
		if(imgPublic==null)
			imgPublic=(ImageView)findViewById(R.id.imgPublic);
		return imgPublic;
	}
	protected RatingBar getRatingBarIndicator(){
        if(ratingBarIndicator==null)
            ratingBarIndicator=(RatingBar)findViewById(R.id.ratingIndicator);
        return ratingBarIndicator;
    }
	protected void bind() {
		// bind needs a non-null trip: only the text fields guard against null, and the lines after
		// them dereference trip directly.
		getAlias().setText(trip==null?"":trip.getAlias());

		getStartTrip().setText(trip==null ? "" : DateFormatter.formatAutoDate(trip.getFrom()));
		// Duration is the difference between the trip's to and from values, in whatever unit Trip
		// stores them.
		getDuration().setText(trip==null ? "" : DurationFormatter.formatDuration(trip.getTo() - trip.getFrom()));
		getImgPublic().setVisibility(trip.getReading().isPublic() ? VISIBLE : INVISIBLE);
		getRatingBarIndicator().setRating(trip.getRank());
		// This also resets the refresh timer, so every bind restarts the five-second countdown.
		refreshSyncStatus();
		if(trip.isCurrent())
			getImgBackground().setImageResource(R.drawable.currenttrip_cell_background);
		else
			getImgBackground().setImageResource(R.drawable.trip_cell_background);
	}

	public void cancelAutoRefresh() {
		if(refreshTimer!=null){
			Log.i("TRIP", "Refresh timer : cancel");
			refreshTimer.cancel();
			refreshTimer=null;
		}
	}
	public void refreshSyncStatus() {
		// Red means marked for deletion, green means synced, and yellow means a sync is pending.
		if (trip.isMarkForDelete())
		{
			getSync().setImageBitmap(BlogCell.getCircle(R.drawable.object_status_red));
		}
		else {
		  if (trip.isSynced()) {
			  getSync().setImageBitmap(BlogCell.getCircle(R.drawable.object_status_green));
		  } else {
			  getSync().setImageBitmap(BlogCell.getCircle(R.drawable.object_status_yellow));
		  }
		}
		// Cancelling first keeps at most one timer pending.
		cancelAutoRefresh();
		// A one-shot 5000 ms task calls refreshSyncStatus again on the main thread, so it
		// re-checks and reschedules. This repeats until the trip syncs, the account is unavailable
		// or online mode is off.
		if(!trip.isSynced() && ConnectionManager.isUserAccountAvailable() && SettingsUtils.isOnlineMode()){
			Log.i("TRIP", "Scheduling status refresh for trip "+trip.getAlias());
			refreshTimer=new Timer();
			refreshTimer.schedule(new TimerTask() {
				
				@SuppressWarnings("unused")
				@Override
				public void run() {
					UIHelper.runOnMainThread(new Runnable() {
						
						@SuppressWarnings("unused")
						@Override
						public void run() {
							refreshSyncStatus();
						}
					});
				}
			}, 5*1000);
		}
	}
	@Override
	public void tripModified() {
		// The trip may call back from any thread, and bind touches views, so the rebind is posted
		// to the main thread.
		UIHelper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				bind();
			}
		});
	}
}
