/*
 * Shows the screen after an account is created or validated, and forwards button presses to
 * registered listeners. The top image is picked from the login flag and whether the locale is
 * French. setLogin and setMailAddress may run before or after onCreateView: they store values in
 * fields and touch views only once mViewInitialized is set, while onCreateView applies whatever
 * was stored earlier. The trouble button opens a single-choice dialog, and confirming it with OK
 * becomes a wrong-mail or request-new-mail event.
 */
package com.teldafen.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldafen.models.SettingsUtils;
import com.teldafen.utils.LocaleUtils;
import com.trekea.androidapp.R;

import java.util.ArrayList;

public class SucceedLoginFragment extends Fragment {
	
	public interface Listener {
		public void startPressed();
		public void tutorialPressed();
		public void wrongMail();
		public void requestNewMail();
	}
	
	/**
	 * These codes are read only by fireEvent, which maps each one to a Listener method.
	 */
	private static final int EVENT__START_PRESSED = 0;
	private static final int EVENT__TUTORIAL_PRESSED = 1;
	private static final int EVENT__WRONG_MAIL = 2;
	private static final int EVENT__REQUEST_NEW_MAIL = 3;
	/**
	 * Indices into the choices array built in showTroubleDialog, so their values must follow that
	 * array's order.
	 */
	private static final int WRONG_MAIL = 0;
	private static final int REQUEST_NEW_MAIL = 1;
	
	private TextView mTxtAccountCreated;
	private Button mButTroubles;
	private Button tutorial;
	private Button start;
	private boolean mLogin;
	private ImageView topImage;
	
	/**
	 * -1 means no image has been chosen yet, so onCreateView keeps the layout's own image.
	 */
	private int topImageRsrc = -1;
	private String mEmailAddress = null;
	private int mTroubleChoice = 0;
	
	/**
	 * Set as the last step of onCreateView, so the setters never reach views that are still null.
	 */
	private boolean mViewInitialized = false;

	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	public static SucceedLoginFragment newInstance(String title) {
		SucceedLoginFragment f = new SucceedLoginFragment();
		
		// Supply title input as an argument.
		Bundle args = new Bundle();
		args.putString("succeedLogin", title);
		f.setArguments(args);
		
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	public void addListener(Listener l) {
		listeners.add(l);
	}
	
	public void removeListener(Listener l) {
		listeners.remove(l);
	}
	
	/**
	 * Listeners are called in the order they were added, and one added twice is called twice; an
	 * unknown code calls nothing.
	 */
	private void fireEvent(int eventType) {
		for (Listener l : listeners) {
			switch(eventType) {
				case EVENT__START_PRESSED:
					l.startPressed();
					break;
				case EVENT__TUTORIAL_PRESSED:
					l.tutorialPressed();
					break;
				case EVENT__WRONG_MAIL:
					l.wrongMail();
					break;
				case EVENT__REQUEST_NEW_MAIL:
					l.requestNewMail();
					break;
			}
		}
	}
	
	public void setLogin(boolean login){
		this.mLogin = login;

		// For example, login true with a French locale gives account_validated_fr, and login false
		// with any other locale gives account_created_en.
		if(mLogin){
			if (LocaleUtils.isFrench())
				topImageRsrc = R.drawable.account_validated_fr;
			else
				topImageRsrc = R.drawable.account_validated_en;
		}else {
			if (LocaleUtils.isFrench())
				topImageRsrc = R.drawable.account_created_fr;
			else
				topImageRsrc = R.drawable.account_created_en;
		}
		
		if (mViewInitialized) {
			topImage.setImageResource(topImageRsrc);
			updateVisibility();
		}
	}

	public void setMailAddress(String email) {
		mEmailAddress = email;
		// The __MAIL__ placeholder is filled from SettingsUtils.getEmail(); the stored address
		// only decides whether the text is set at all.
		if (mViewInitialized && mEmailAddress != null)
			mTxtAccountCreated.setText(getString(R.string.step_account_created).replace("__MAIL__", SettingsUtils.getEmail()));
	}

	private void updateVisibility() {
		((View)mButTroubles.getParent()).setVisibility(mLogin?View.GONE:View.VISIBLE);
		mTxtAccountCreated.setVisibility(mLogin?View.GONE:View.VISIBLE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_succeed, container, false);

		this.topImage = (ImageView)view.findViewById(R.id.image_account_validate);
		if (topImageRsrc != -1)
			this.topImage.setImageResource(topImageRsrc);
		
		this.start = (Button) view.findViewById(R.id.button_suceed_start);
		start.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.w("SuceedLogin", "start pressed");
				fireEvent(EVENT__START_PRESSED);
			}
		});

		this.tutorial = (Button) view.findViewById(R.id.button_suceed_tutorial);
		tutorial.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Log.w("SuceedLogin", "tutorial pressed");
				fireEvent(EVENT__TUTORIAL_PRESSED);
			}
		});
		
		// Trouble button
		mButTroubles = (Button)view.findViewById(R.id.but_troubles);
		mButTroubles.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Show Dialog
				showTroubleDialog();
			}
		});

		// account created info
		mTxtAccountCreated = (TextView)view.findViewById(R.id.txt_account_created);
		// Applies an address that setMailAddress stored before the view existed.
		if (mEmailAddress != null)
			mTxtAccountCreated.setText(getString(R.string.step_account_created).replace("__MAIL__", SettingsUtils.getEmail()));
		
		// If setLogin was never called, mLogin is false, so the trouble row and the account text
		// stay visible.
		updateVisibility();
		mViewInitialized = true;
		
		return view;

	}
	
	private void showTroubleDialog() {
		
		// Check choice and fire event if accepted
		// 1- Prepare choices
		String[] choices = new String[]{getString(R.string.WrongEmailAddress), getString(R.string.RequestNewEmail)};
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setTitle(R.string.q_HavingTroubles);
		dialogBuilder.setCancelable(true);
		// The radio list always opens with the first choice checked. mTroubleChoice is a field,
		// so it is reset here to match that default.
		mTroubleChoice = WRONG_MAIL;
		dialogBuilder.setSingleChoiceItems(choices, WRONG_MAIL, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				mTroubleChoice = which;
			}
		});
		
		dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				// For example, picking the second item sets mTroubleChoice to 1, which fires
				// requestNewMail on every listener. Cancel or a dismissed dialog fires nothing.
				switch (mTroubleChoice) {
				case WRONG_MAIL:
					fireEvent(EVENT__WRONG_MAIL);
					break;
				case REQUEST_NEW_MAIL:
					fireEvent(EVENT__REQUEST_NEW_MAIL);
				}
			}
		});

		dialogBuilder.setNegativeButton(R.string.cancel, null);
		dialogBuilder.show();
	}
	
}
