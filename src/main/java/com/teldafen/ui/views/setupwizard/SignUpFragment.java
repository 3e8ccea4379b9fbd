/*
 * Shows the sign-up form of the setup wizard, with email, password, confirmation, region and
 * platform fields, a link back to login and a sign-up button. Each text edit and each dialog
 * choice reruns validateFields, which enables the button only when every check passes. The region
 * and platform fields cannot be typed into usefully; they open a choice dialog when focused, and
 * the region choice is kept as a number in selectedRegion. Clicks go through fireEvent to the
 * registered listeners, which read the values through the getters. onCreateView must run before
 * validateFields or any getter.
 */
package com.teldafen.ui.views.setupwizard;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldafen.models.ServerHelper;
import com.teldafen.models.SettingsUtils;
import com.teldafen.ui.views.dialog.RegionDialogView;
import com.teldafen.utils.ApplicationHelper;
import com.teldafen.utils.ObjectHelper;
import com.teldafen.utils.StringUtils;
import com.trekea.androidapp.R;

import java.util.ArrayList;

public class SignUpFragment extends Fragment {

	private ArrayList<Listener> listeners;
	/**
	 * Event codes understood by fireEvent; any other value falls to the default branch and
	 * notifies no one.
	 */
	private static final int EVENT__LOGIN_PRESSED = 1;
	private static final int EVENT__CREATION_ACCOUNT = 2;

	private View view;

	// UI VARIABLES

	private TextView signupError;
	private FrameLayout errorTopPanelSignup;
	private EditText editPass;
	private EditText editPassConfirm;
	private EditText editEmail;
	private EditText editTextregion;
	private EditText editPlatform;
	private Button signUpButton;

	
	//Declare variables used by the class
	private int selectedRegion;

	public interface Listener {
		public void loginPressed();
		public void creationAccount();
	}

	/**
	 * Stores the given value in the argument bundle under the key "signup".
	 */
	public static SignUpFragment newInstance(String sth) {
		SignUpFragment fragment = new SignUpFragment();
		Bundle args = new Bundle();
		args.putString("signup", sth);
		fragment.setArguments(args);
		return fragment;
	}

	public SignUpFragment() {
		listeners = new ArrayList<SignUpFragment.Listener>();
	}

	/**
	 * Has no effect before onCreateView; validateFields later overwrites the state set here.
	 */
	public void enableSignup(boolean b) {
		if (signUpButton != null) {
			signUpButton.setEnabled(b);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstance) {

		// Inflate the layout for this fragment
		view = inflater.inflate(R.layout.fragment_signup, container, false);
		
		signupError = (TextView) view.findViewById(R.id.signup_error);
		errorTopPanelSignup = (FrameLayout) view.findViewById(R.id.errorTopPanelSignup);

		// Restore the password
		editPass = (EditText) view.findViewById(R.id.editPasswordSignup);
		// The stored password is restored, but the confirmation always starts empty, so the match
		// check keeps the button disabled until the confirmation is retyped identically.
		editPass.setText(SettingsUtils.getPwd());
		editPass.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validateFields();
			}
		});

		// Restore the confirm passwords
		editPassConfirm = (EditText) view.findViewById(R.id.editConfirm);
		editPassConfirm.setText("");
		editPassConfirm.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validateFields();
			}
		});

		// Put the email
		editEmail = (EditText) view.findViewById(R.id.editEmail);
		editEmail.setText(SettingsUtils.getEmail());
		editEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				validateFields();
			}
		});

		// Region field, opens the region dialog on focus
		editTextregion = (EditText) view.findViewById(R.id.editRegion);
		// The region starts empty on each new view, so validation fails until a region is picked
		// from the dialog.
		editTextregion.setText("");
		// TYPE_NULL opens no soft keyboard, leaving the dialog as the way to fill the field.
		editTextregion.setInputType(InputType.TYPE_NULL);
		editTextregion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showRegionDialog();
				}
			}
		});

		// Show the login link
		TextView textLoginIn = (TextView) view.findViewById(R.id.signup_login);
		textLoginIn.setPaintFlags(textLoginIn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		textLoginIn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fireEvent(EVENT__LOGIN_PRESSED);
			}
		});

		// Sign up button
		signUpButton = (Button) view.findViewById(R.id.button_signup_login);
		// Starts disabled; the validateFields call in onResume sets the real state.
		signUpButton.setEnabled(false);
		signUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				fireEvent(EVENT__CREATION_ACCOUNT);
			}
		});

		// show or not the platform container
		RelativeLayout platformContainer = (RelativeLayout) view
				.findViewById(R.id.platformContainer);
		editPlatform = (EditText) view.findViewById(R.id.editPlatform);

		// Set the default platform
		if (StringUtils.isEmptyString(SettingsUtils.getTKServer())) {
			editPlatform.setText(ServerHelper.getDefaultPlatform());
		} else {
			editPlatform.setText(SettingsUtils.getTKServer());
		}

		// Outside debug builds the container is hidden but keeps its prefilled value, so the
		// platform check still passes.
		if (ApplicationHelper.isDebugMode()) {
			platformContainer.setVisibility(View.VISIBLE);
			editPlatform.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						showPlatformDialog();
					}
				}
			});
		} else {
			platformContainer.setVisibility(View.GONE);
		}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		validateFields();
	}

	/**
	 * The order is email, password, confirmation match, region, platform, and each check runs only
	 * while every earlier one has passed. For example, a valid email, password "abc1234" and
	 * confirmation "abc123" stop at password_not_match, assuming the password itself is accepted.
	 */
	public void validateFields() {
		boolean validate = true;
		
		if (validate) {
			String emailError = ObjectHelper.isValidEmail(editEmail.getEditableText().toString(), getActivity());
			if (emailError != null) {
				signupError.setText(emailError);
				validate = false;				
			}
		}
		
		if (validate) {
			String passError = ObjectHelper.isValidPassword(editPass.getEditableText().toString(), getActivity());
			if (passError != null) {
				signupError.setText(passError);
				validate = false;				
			}
		} 

		// This is an exact, case-sensitive string comparison of the two fields.
		if (validate && !editPass.getEditableText().toString().equals(editPassConfirm.getEditableText().toString())) {
			signupError.setText(getString(R.string.password_not_match));
			validate = false;
		}
		
		// A region must be selected
		if (validate && (editTextregion != null) && StringUtils.isEmptyString(editTextregion.getText().toString())) {
			signupError.setText(R.string.error_select_region);
			validate = false;	
		}
				
		// A platform must be set
		if (validate && editPlatform != null
				&& StringUtils.isEmptyString(editPlatform.getText().toString())) {
			signupError.setText(R.string.error_select_platform);
			validate = false;
		}
		
		// INVISIBLE keeps the panel's space; on success the last message text stays in the hidden
		// view.
		errorTopPanelSignup.setVisibility(validate ? View.INVISIBLE : View.VISIBLE);
		signUpButton.setEnabled(validate);
	}

	/**
	 * 
	 * Manage the dialog of Region selection
	 */
	private void showRegionDialog() {
		// 1. inflate a region dialog
		final RegionDialogView mRegionListView = new RegionDialogView(
				getActivity(), null, new String[] {
						ServerHelper.getRegionName(0),
						ServerHelper.getRegionName(1),
						ServerHelper.getRegionName(3),
						ServerHelper.getRegionName(2) },
						getResources().getString(R.string.region_aware));

		// 2. build the dialog
		final Dialog regionDialog = new Dialog(getActivity());
		regionDialog.setTitle(R.string.dialog_region_title);
		regionDialog.setContentView(mRegionListView);
		// The chosen display name goes into the field, and the position is translated to the
		// number passed to getRegionName. For example, index 2 (the third entry) stores 3, and
		// index 3 stores 2.
		mRegionListView.addListener(new RegionDialogView.Listener() {
			@Override
			public void itemSelected(int index, String region) {
				// Set the region
				editTextregion.setText(region);
				// The dialog lists region names 0, 1, 3, 2 in that order
				selectedRegion = new int[] { 0, 1, 3, 2 }[index];
				// Close the dialog
				regionDialog.dismiss();
				// Revalidating after the field is filled can enable the button at once.
				validateFields();
			}
		});
		// 3. show the dialog
		regionDialog.show();
	}

	/**
	 * Choosing an entry shows it in the field, stores it through setTKServer, configures
	 * ServerHelper only when the platform is supported, then closes the dialog and revalidates.
	 */
	private void showPlatformDialog() {
		final RegionDialogView mRegionListView = new RegionDialogView(
				getActivity(), null, new String[] { "Prod", "QA", "Test" },
				"Platform");

		// Build the dialog
		final Dialog regionDialog = new Dialog(getActivity());
		regionDialog.setTitle(R.string.dialog_platforms_title);
		regionDialog.setContentView(mRegionListView);
		mRegionListView.addListener(new RegionDialogView.Listener() {
			@Override
			public void itemSelected(int index, String platform) {
				// Set the text
				editPlatform.setText(platform);
				SettingsUtils.setTKServer(platform);
				// An unsupported name is still stored and shown; only the configuration step is
				// skipped.
				if (ServerHelper.isPlatformSupported(platform)) {
					ServerHelper.configureForPlatform(platform);
				}
				// Close the dialog
				regionDialog.dismiss();
				validateFields();
			}
		});
		// Show the dialog
		regionDialog.show();
	}

	public String getPwd() {
		return editPass.getText().toString();
	}

	public String getConfirmPwd() {
		return editPassConfirm.getText().toString();
	}

	public String getEmail() {
		return editEmail.getText().toString();
	}

	/**
	 * Returns 0 until a region is chosen, which is also the number of the first entry.
	 * validateFields keeps the button disabled until the region field is filled.
	 */
	public int getRegion() {
		return selectedRegion;
	}

	/**
	 * Release builds ignore the field and return the default platform.
	 */
	public String getPlatform() {
		return ApplicationHelper.isReleaseMode() ? ServerHelper
				.getDefaultPlatform() : editPlatform.getText().toString();
	}

	/**
	 * Add an Listener object to store and manage by UI Events Generated by the View
	 * @param listener The reference to the listened object
	 */
	public void addListener(Listener listener) {
		// Adding and removing lock the same list that fireEvent holds while it notifies listeners.
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	/**
	 * Remove a Listener object previously added
	 * @param listener The reference to the listened object
	 */
	public void removeListener(Listener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	
	private void fireEvent(int event) {
		fireEvent(event, null);
	}

	/**
	 * The data argument is not read by either case.
	 */
	private void fireEvent(int event, Object data) {
		// The lock is held while every listener runs. The login link's listener removes itself
		// (SetupWizardActivity.showLogin), so that loop runs over a copy.
		synchronized (listeners) {
			switch (event) {
			case EVENT__LOGIN_PRESSED: {
				for (Listener l : new ArrayList<Listener>(listeners)) {
					l.loginPressed();
				}
				break;
			}
			case EVENT__CREATION_ACCOUNT: {
				// The lock is reentrant and does not stop the same thread from changing the list,
				// so creationAccount listeners must not add or remove listeners while this loop
				// runs.
				for (Listener l : listeners) {
					l.creationAccount();
				}
				break;
			}
			default:
				break;
			}
		}
	}
}
