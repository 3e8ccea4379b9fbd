/*
 * A custom layout for editing one trip's name, start and end date-times and rank, then saving or
 * sharing it. setTrip keeps the given trip and a clone named editedTrip. Every input handler
 * writes into editedTrip, bind copies editedTrip back into the widgets, and checkChanges enables
 * the save button only while the two differ. Dates are picked in one lazily built dialog, and
 * activeField remembers which field opened it until one of its buttons closes it. Saving validates
 * editedTrip, copies it into trip and hands it to CurrentTripManager or TripManager; button
 * presses are forwarded to the registered Listener objects.
 */
package com.teldafen.ui.views.trip;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.TKApp;
import com.teldafen.activities.UIHelper;
import com.teldafen.models.trip.CurrentTripManager;
import com.teldafen.models.trip.Trip;
import com.teldafen.models.trip.TripManager;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.DateTimePicker;
import com.zaldedor.library.ZaldeDor;
import com.trekea.androidapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TripEditView extends RelativeLayout
{
	/**
	 * Both formatters render a millisecond timestamp, and bind picks one according to
	 * DateTimePicker.is24h(). The 12-hour pattern ends with an AM/PM marker.
	 */
	private static final SimpleDateFormat FORMATTER_12 = new SimpleDateFormat(
			"dd MMM.yyyy hh:mm a");
	private static final SimpleDateFormat FORMATTER_24 = new SimpleDateFormat(
			"dd MMM.yyyy HH:mm");
	/**
	 * Value returned by inflate in the constructor; because inflate attaches the layout to this
	 * view, it is this layout itself.
	 */
	private View view;
	private EditText nameView;
	private EditText startView;
	private EditText endView;
	private RatingBar ranking;
	/**
	 * Trip as last saved. Only saveTrip changes it, and checkChanges compares it field by field
	 * with editedTrip.
	 */
	private Trip trip;
	/**
	 * Working copy that the widgets write into; null until setTrip receives a non-null trip.
	 */
	private Trip editedTrip;
	private ImageButton saveButton;
    /**
     * Looked up and wired only when TKApp.hasDiscover() is true; otherwise it stays null.
     */
    private ImageButton mBtnDiscover;
	private ImageButton emailButton;
    private ImageButton mBtnSMS;
	private ImageButton twitterButton;
	private ImageButton facebookButton;
	private Dialog dateTimeDialog;
	private RelativeLayout dateTimeDialogView;
	private Button setDateBtn;
	private Button cancelDateBtn;
	private DateTimePicker dateTimePicker;
	private Button resetDateBtn;
	/**
	 * Tells the dialog's buttons whether to write the start or the end time. The field's click
	 * handler sets it before showDateTimeDialog, and each dialog button puts it back to NONE.
	 */
	private ACTIVE_FIELD activeField = ACTIVE_FIELD.NONE;
	private enum ACTIVE_FIELD
	{
		START_DATE, END_DATE, ALIAS, RANK, NONE
	}

	/**
	 * Callbacks for the host; each press is forwarded to every registered listener in the order
	 * they were added.
	 */
	public interface Listener
	{
		public void onSaveClicked();
        public void onDiscoverSubmit();
		public void onEmailShare();
        public void onSMSShare();
		public void onTwitterShare();
		public void onFacebookShare();
		public void onClose();
		/**
		 * Receives the code of the tip whose text or info icon was pressed; the constructor sends
		 * 4, 3 or 2.
		 */
		public void onTipsClicked(int tipType);
	}
	/**
	 * A plain list, so a listener added twice is called twice, and removeListener drops a single
	 * occurrence.
	 */
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	private TextView textRealTimeTip;
	private TextView textShareTip;
	private TextView textTripTip;
	private ImageButton infoTripImage;
	private ImageButton infoShareImage;
	private ImageButton infoRealTimeImage;

	/**
	 * Both the down and the up event of the back key are consumed, so it never takes its normal
	 * route out of this view. onClose is sent only on the up event, so each press is reported
	 * once. Any other key returns false and keeps its default handling.
	 */
	private OnKeyListener mPreventClosingListener = new OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
				if (event.getAction() == KeyEvent.ACTION_UP)
				{
					for (Listener l : listeners)
					{
						l.onClose();
					}
				}
				return true;
			}
			return false;

		}
	};

	@SuppressLint("NewApi")
	public TripEditView(Context context)
	{
		super(context);
		// inflate adds the layout as children of this view, so findViewById on this view reaches
		// every widget the getters below use.
		view = inflate(context, R.layout.views_trip_tripeditview, this);
		if (TKApp.hasDiscover())
        {
            mBtnDiscover = (ImageButton) view.findViewById(R.id.btn_Discover);
        }
        mBtnSMS = (ImageButton) view.findViewById(R.id.btn_SMS);

		// Layout change listeners exist only from API level 11, hence the version check and the
		// NewApi suppression. On older versions onKeyboardHidden is never triggered from here.
		if (ApplicationHelper.getSDKVersion() >= 11)
		{
			view.addOnLayoutChangeListener(new OnLayoutChangeListener()
			{
				@Override
		        public void onLayoutChange(	View v, int left, int top, int right, int bottom,
		        							int oldLeft, int oldTop, int oldRight, int oldBottom)
		        {
					// Heights enter as top minus bottom, which is negative, so the difference
					// equals old height minus new height. Example: growing from 800 to 1200 gives
					// -1200 - (-800) = -400, which is read as the keyboard having closed. A
					// shrinking view gives a positive value and is ignored.
					int diffHeight = (top - bottom) - (oldTop - oldBottom);
					if (diffHeight < 0) onKeyboardHidden();
		        }
			});
		}
		
		// Update model when name field is modified
		getNameView().addTextChangedListener(new TextWatcher()
		{
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s)
			{
				// Runs on every change of the field's text, including the setText calls inside
				// bind, so the save button is re-evaluated per keystroke.
				editedTrip.setAlias(s.toString());
				checkChanges();
			}
		});
		
		// Update model when pressing "done" on keyboard
		getNameView().setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean consumed = false;
				// Only the done action is consumed; other IME actions return false and keep their
				// default behaviour.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					editedTrip.setAlias(v.getEditableText().toString());
					consumed = true;
					InputMethodManager imm = (InputMethodManager) TKApp.getCtx().getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return consumed;
			}
		});
		
		// Update model when focus changes
		getNameView().setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (!hasFocus)
				{
					editedTrip.setAlias(getNameView().getEditableText().toString());
					checkChanges();
				}
			}
	    });
		
		// The key listener sits on the name field, so the back key is intercepted only while that
		// field has focus.
		getNameView().setOnKeyListener(mPreventClosingListener);
		
		getStartView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// activeField must be set before showDateTimeDialog, which reads it to seed the
				// picker with this field's time.
				activeField = ACTIVE_FIELD.START_DATE;
				showDateTimeDialog();
			}
		});

		getEndView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				activeField = ACTIVE_FIELD.END_DATE;
				showDateTimeDialog();
			}
		});
		
		getRanking().setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,
					boolean fromUser) {
				// The rating is cast to int, so 3.5 is stored as 3. fromUser is not checked, so
				// this also runs when bind calls setRating.
				editedTrip.setRank((int)rating);
				checkChanges();
			}
		});
		
		getSaveButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Only an OK result saves. Each error code shows an alert and leaves both trip and
				// editedTrip untouched.
				switch(editedTrip.validateFields())
				{
					case OK:
						// saveTrip runs before the listeners, so onSaveClicked sees trip already
						// updated and handed to the trip managers. The last checkChanges then sets
						// the button state against the updated trip.
						saveTrip();
						InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			        	imm.hideSoftInputFromWindow(getNameView().getWindowToken(), 0);
						for (Listener l : listeners)
						{
							l.onSaveClicked();
						}
						checkChanges();
						break;
					case ERR_MISSING_INFO:
						UIHelper.showAlert(	TKApp.getCtx().getResources().getString(R.string.trip_validation),TKApp.getCtx().getResources().getString(	R.string.trip_info_missing));
						break;
					case ERR_TO_BEFORE_FROM:
						UIHelper.showAlert(	TKApp.getCtx().getResources().getString(R.string.trip_validation),TKApp.getCtx().getResources().getString(R.string.date_prior));
						break;
					case ERR_MAXTIME_EXCEEDED:
						UIHelper.showAlert(	TKApp.getCtx().getResources().getString(R.string.trip_validation),TKApp.getCtx().getResources().getString(R.string.trip_time_exceeded));
						break;
				}
			}
		});
		
		// Set touch area for saveButton
		final View topBar = findViewById(R.id.topBarContainer);
		// Posted so the action runs after the top bar has been laid out and the button has
		// measured bounds.
		topBar.post(UIHelper.getTouchDelegateAction(topBar, getSaveButton(), 0, 0, 50, 0));
		
		getEmailButton().setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				for (Listener l : listeners) {
					l.onEmailShare();
				}
			}
		});
		
		getTwitterButton().setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				for (Listener l : listeners) {
					l.onTwitterShare();
				}
			}
		});
		
		getFacebookButton().setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				for (Listener l : listeners) {
					l.onFacebookShare();
				}
			}
		});

        // Tip texts and info icons come in pairs that send the same code: real time 4, share 3,
        // trip 2.
        getTextRealTimeTip().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (Listener listener : listeners)
                {
                    listener.onTipsClicked(4);
                }
            }
        });
        getTextShareTip().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (Listener listener : listeners)
                {
                    listener.onTipsClicked(3);
                }
            }
        });
        getTextTripTip().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (Listener listener : listeners)
                {
                    listener.onTipsClicked(2);
                }
            }
        });
        getInfoRealTimeImage().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (Listener listener : listeners)
                {
                    listener.onTipsClicked(4);
                }
            }
        });
        getInfoShareImage().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (Listener listener : listeners)
                {
                    listener.onTipsClicked(3);
                }
            }
        });
        getInfoTripImage().setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                for (Listener listener : listeners)
                {
                    listener.onTipsClicked(2);
                }
            }
        });

        // Same check as at the top of the constructor; without it mBtnDiscover would be null here.
        if (TKApp.hasDiscover())
        {
            mBtnDiscover.setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    for (Listener l : listeners)
                    {
                        l.onDiscoverSubmit();
                    }
                }
            });
        }

        mBtnSMS.setOnClickListener(new OnClickListener()
        {
            @Override public void onClick(View v) {
                for (Listener l : listeners) {
                    l.onSMSShare();
                }
            }
        });

		// No trip has been set yet, so trip and editedTrip are both null and this leaves the save
		// button disabled.
		checkChanges();
	}

	private void checkChanges()
	{
		// Enabled only when both trips exist and at least one of alias, from, to or rank differs.
		// Alias is compared with equals, the other three with ==. Example: trip rank 3 and edited
		// rank 4 makes the inner conjunction false, so false == false is true and the button is
		// enabled. Setting the rank back to 3 disables it again.
		getSaveButton().setEnabled((editedTrip != null) && (trip != null) && false == (
						(editedTrip.getAlias().equals(trip.getAlias())) &&
						(editedTrip.getFrom() == trip.getFrom()) &&
						(editedTrip.getTo() == trip.getTo()) && 
						(editedTrip.getRank() == trip.getRank())
		));
		
	}

	// Invoked when the virtual keyboard is hidden
	private void onKeyboardHidden()
	{
		// Asks for focus on this layout, which can take it off the name field and so run that
		// field's focus listener, before refreshing the save button.
		requestFocus();
		checkChanges();
	}

	public Trip getTrip()
	{
		return trip;
	}

	public Trip getEditedTrip()
	{
		return editedTrip;
	}

	public void setTrip(Trip trip)
	{
		this.trip = trip;
		// Edits go to the clone, and trip is changed only by saveTrip. A null trip clears both,
		// and bind then leaves the widgets showing their previous content.
		this.editedTrip = (trip == null) ? null : trip.clone();
		bind();
	}

	public void saveTrip()
	{
		// With an existing trip the edits are copied into it. Otherwise the working copy becomes
		// the trip, and trip and editedTrip then refer to the same object.
		if (trip != null)
		{
			trip.fillOutWith(editedTrip);
		}
		else
		{
			trip = editedTrip;
		}

		// A current trip always goes to CurrentTripManager, whatever its creation time. Any other
		// trip goes to addNewTrip when its creation time is zero or less, and to saveTrip when it
		// is positive.
		if (trip.isCurrent())
		{
			CurrentTripManager.get().save();
		}
		else if (trip.getCreationTime() <= 0)
        {
            Log.w("Addnewtrip :",String.valueOf(trip.getTripId()));
			TripManager.addNewTrip(trip);
        }
        else
        {
            Log.w("Savetrip :", String.valueOf(trip.getCreationTime()));
			TripManager.saveTrip(trip);
        }
	}

	/**
	 * Each getter below finds its widget on first use and caches it in its field.
	 */
	public EditText getNameView()
	{
		if (nameView == null)
		{
			nameView = (EditText) findViewById(R.id.name_field);
		}
		return nameView;
	}

	public EditText getStartView()
	{
		if (startView == null)
		{
			startView = (EditText) findViewById(R.id.start_field);
		}
		return startView;
	}

	public EditText getEndView()
	{
		if (endView == null)
		{
			endView = (EditText) findViewById(R.id.end_field);
		}
		return endView;
	}

	public ImageButton getSaveButton()
	{
		if (saveButton == null)
		{
			saveButton = (ImageButton) findViewById(R.id.buttonSaveTrip);
		}
		return saveButton;
	}
	
	public RatingBar getRanking()
	{
		if (ranking == null)
		{
			ranking = (RatingBar) findViewById(R.id.barRank);
		}
		return ranking;
	}
	
	private ImageButton getEmailButton()
	{
		if (emailButton == null)
		{
			emailButton = (ImageButton) findViewById(R.id.buttonMail);
		}
		return emailButton;
	}

	private ImageButton getTwitterButton() {
		if (twitterButton == null)
		{
			twitterButton = (ImageButton) findViewById(R.id.buttonTwitter);
		}
		return twitterButton;
	}
	
	private ImageButton getFacebookButton() {
		if (facebookButton == null)
		{
			facebookButton = (ImageButton) findViewById(R.id.buttonFacebook);
		}
		return facebookButton;
	}	

	private ImageButton getInfoTripImage()
	{
		if (infoTripImage == null)
		{
			infoTripImage = (ImageButton) findViewById(R.id.infoTripButton);
		}
		return infoTripImage;
	}

	private ImageButton getInfoShareImage()
	{
		if (infoShareImage == null)
		{
			infoShareImage = (ImageButton) findViewById(R.id.infoShareButton);
		}

		return infoShareImage;
	}

	private ImageButton getInfoRealTimeImage()
	{
		if (infoRealTimeImage == null)
		{
			infoRealTimeImage = (ImageButton) findViewById(R.id.infoRealTimeButton);
		}

		return infoRealTimeImage;
	}

	private TextView getTextShareTip()
	{
		if(textShareTip == null)
		{
			textShareTip = (TextView) findViewById(R.id.textShareTip);
		}

		return textShareTip;
	}

	private TextView getTextRealTimeTip()
	{
		if(textRealTimeTip == null)
		{
			textRealTimeTip = (TextView) findViewById(R.id.textRealTimeTip);
		}

		return textRealTimeTip;
	}

	private TextView getTextTripTip()
	{
		if(textTripTip == null)
		{
			textTripTip = (TextView) findViewById(R.id.textTripTip);
		}

		return textTripTip;
	}
	
	private Dialog getDateTimeDialog()
	{
		if (dateTimeDialog == null)
		{
			// Built once and reused, with the title bar removed and the inflated dialog view as
			// its content.
			dateTimeDialog = new Dialog(getContext());
			dateTimeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dateTimeDialog.setContentView(getDateTimeDialogView());
		}
		return dateTimeDialog;
	}
	private RelativeLayout getDateTimeDialogView()
	{
		if (dateTimeDialogView == null)
		{
			LayoutInflater mInflater =  LayoutInflater.from(getContext());
			// Inflated with no parent because it becomes the dialog's content. The three button
			// getters are called only for their side effect of attaching click handlers; without
			// these calls the buttons would have none.
			dateTimeDialogView = (RelativeLayout) mInflater.inflate(R.layout.date_time_dialog, null);
			getSetDateButton();
			getCancelDateButton();
			getResetDateButton();
		}
		return dateTimeDialogView;
	}
	
	private DateTimePicker getDateTimePicker()
	{
		if (dateTimePicker == null)
		{
			dateTimePicker = (DateTimePicker) getDateTimeDialogView().findViewById(R.id.DateTimePicker);
		}
		return dateTimePicker;
	}
	private Button getSetDateButton()
	{
		if (setDateBtn == null)
		{
			setDateBtn = (Button) getDateTimeDialogView().findViewById(R.id.SetDateTime);
			setDateBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{	
					// Starts from the current date-time, then overwrites day, month, year, hour,
					// minute and millisecond with the picker's values. In 12-hour mode the hour is
					// set as HOUR plus AM_PM, in 24-hour mode as HOUR_OF_DAY; for example 3 with
					// PM equals HOUR_OF_DAY 15.
					Calendar cal = GregorianCalendar.getInstance();
					cal.set(Calendar.DAY_OF_MONTH, getDateTimePicker().get(Calendar.DAY_OF_MONTH));
					cal.set(Calendar.MONTH, getDateTimePicker().get(Calendar.MONTH));
					cal.set(Calendar.YEAR, getDateTimePicker().get(Calendar.YEAR));
					if (!getDateTimePicker().is24HourView())
					{
						cal.set(Calendar.HOUR, getDateTimePicker().get(Calendar.HOUR));
						cal.set(Calendar.AM_PM, getDateTimePicker().get(Calendar.AM_PM));
					}
					else
					{
						cal.set(Calendar.HOUR_OF_DAY, getDateTimePicker().get(Calendar.HOUR_OF_DAY));
					}
					cal.set(Calendar.MINUTE, getDateTimePicker().get(Calendar.MINUTE));
					cal.set(Calendar.MILLISECOND, getDateTimePicker().get(Calendar.MILLISECOND));					
					// The chosen time is converted by ZaldeDor.dateToAbscissa and written to
					// whichever field opened the dialog. With activeField NONE nothing is written.
					if (activeField == ACTIVE_FIELD.START_DATE)
					{
						editedTrip.setFrom(ZaldeDor.dateToAbscissa(cal.getTime()));
					}
					else if (activeField == ACTIVE_FIELD.END_DATE)
					{
						editedTrip.setTo(ZaldeDor.dateToAbscissa(cal.getTime()));
					}
					
					// bind redraws the date fields from editedTrip before activeField is cleared
					// and the dialog closed.
					bind();
					activeField = ACTIVE_FIELD.NONE;
					getDateTimeDialog().dismiss();
					checkChanges();
				}
			});
		}
		return setDateBtn;
	}
	
	private Button getResetDateButton()
	{
		if (resetDateBtn == null)
		{
			resetDateBtn = (Button) getDateTimeDialogView().findViewById(R.id.ResetDateTime);
			resetDateBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Writes the current moment from ZaldeDor.currentAbscissa into the active
					// field, not a value read back from the picker.
					getDateTimePicker().reset();

					if (activeField == ACTIVE_FIELD.START_DATE)
					{
						editedTrip.setFrom(ZaldeDor.currentAbscissa());
					}
					else if (activeField == ACTIVE_FIELD.END_DATE)
					{
						editedTrip.setTo(ZaldeDor.currentAbscissa());
					}

					bind();
					activeField = ACTIVE_FIELD.NONE;
					getDateTimeDialog().dismiss();
					checkChanges();
				}
			});
		}
		return resetDateBtn;
	}
	
	private Button getCancelDateButton()
	{
		if (cancelDateBtn == null)
		{
			cancelDateBtn = (Button) getDateTimeDialogView().findViewById(R.id.CancelDialog);
			cancelDateBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) {
					// Cancel leaves editedTrip unchanged; only the active field marker is cleared.
					getDateTimeDialog().cancel();
					activeField = ACTIVE_FIELD.NONE;
					checkChanges();
				}
			});
		}
		return cancelDateBtn;
	}	
	
	protected void bind() {
		if (editedTrip != null) {
			// A default alias is shown as hint text over an empty field rather than as editable
			// text.
			if (CurrentTripManager.isDefaultAlias(editedTrip.getAlias()))
			{
				getNameView().setHint(editedTrip.getAlias());
				// setText fires the TextWatcher above, which writes the empty text into
				// editedTrip's alias, so the default alias is put back from the hint.
				getNameView().setText(null);
				editedTrip.setAlias(getNameView().getHint().toString());
			}
			else
			{
				getNameView().setHint(getContext().getString(R.string.nameFieldHint));
				// setText fires the TextWatcher, which writes the same alias back and refreshes
				// the save button.
				getNameView().setText(editedTrip.getAlias());
			}
			if (!DateTimePicker.is24h())
			{
				// from and to are multiplied by 1000 because the formatter takes milliseconds; a
				// stored value of 1000 becomes 1,000,000 ms.
				getStartView().setText(FORMATTER_12.format(editedTrip.getFrom() * 1000));
				getEndView().setText(FORMATTER_12.format(editedTrip.getTo() * 1000));
			}
			else
			{
				getStartView().setText(FORMATTER_24.format(editedTrip.getFrom() * 1000));
				getEndView().setText(FORMATTER_24.format(editedTrip.getTo() * 1000));
			}
			// setRating fires the rating listener, which writes the rank back into editedTrip.
			getRanking().setRating(editedTrip.getRank());
			checkChanges();
		}
	}
	
	public View getView()
	{
		return view;
	}
	
	/**
	 * Seeds the picker from the field that opened the dialog. With activeField NONE the picker
	 * keeps its previous values.
	 */
	private void showDateTimeDialog() {
		if (this.activeField == TripEditView.ACTIVE_FIELD.START_DATE) {
			getDateTimePicker().initDateTimePicker(ZaldeDor.abscissaToDate(editedTrip.getFrom()));
		} else if (this.activeField == TripEditView.ACTIVE_FIELD.END_DATE) {
			getDateTimePicker().initDateTimePicker(ZaldeDor.abscissaToDate(editedTrip.getTo()));
		}
		getDateTimeDialog().show();
	}

	public void addListener(Listener l)
	{
		listeners.add(l);
	}

	public void removeListener(Listener l)
	{
		listeners.remove(l);
	}

}
