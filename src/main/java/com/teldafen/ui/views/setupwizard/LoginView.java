/*
 * Shows the login form of the setup wizard: login and password fields filled from stored settings,
 * a sign-up link, a login button and a platform field that only debug builds display. Every edit
 * of either text field reruns validateFields, which enables the login button only when the login,
 * the password and the platform all pass. The link and the button notify the registered listeners,
 * which read the entered values back through the getters. onCreateView must run before
 * validateFields or any getter, because it assigns every view field they read.
 */
package com.teldafen.ui.views.setupwizard;

import android.app.Dialog;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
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

public class LoginView extends Fragment {

	// INTERFACES
	public interface Listener {
		/**
		 * Called once per click on the underlined sign-up link, in the order the listeners were
		 * added.
		 */
		public void signUpPressed();
		public void skipPressed();
		/**
		 * Called on each press of the login button; this fragment sends nothing itself, so the
		 * values are read back through getLoginValue, getPwdValue and getPlatform.
		 */
		public void loginIn();
	}

	// VARIABLES FOR APP ACTION
	private ArrayList<Listener> listeners;
	
	// VARIABLES FOR UI
	private EditText login;
	private EditText password;
	private Button buttonLogin;
	private TextView loginError;
	private FrameLayout loginErrorTopPanel;
	private EditText platform;
	

	public static LoginView newInstance(String login) {
		LoginView fragment = new LoginView();
		Bundle args = new Bundle();
		args.putString("login", login);
		fragment.setArguments(args);
		return fragment;
	}
	

	/**
	 * The list is created here rather than in onCreateView, so listeners can be added before the
	 * view exists.
	 */
	public LoginView() {
		listeners = new ArrayList<LoginView.Listener>();
	}

	
	public void addListener(Listener l) {
		listeners.add(l);
	}

	public void removeListener(Listener l) {
		listeners.remove(l);
	}
	
	
	/**
	 * Does nothing until onCreateView has assigned the button; the next validateFields call
	 * overwrites whatever state is set here.
	 */
	public void enableLogin(boolean b) {
		if (buttonLogin != null) {
			buttonLogin.setEnabled(b);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_login, container, false);
		
		loginErrorTopPanel = (FrameLayout) view.findViewById(R.id.errorPanelLogin);
		loginError = (TextView) view.findViewById(R.id.login_error);
		
		// Fill the Login
		login = (EditText) view.findViewById(R.id.editlogin);
		// The text is set before the watcher is attached, so prefilling triggers no validation;
		// onResume runs it instead.
		login.setText(SettingsUtils.getUserId());
		login.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		login.addTextChangedListener(new TextWatcher() {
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

		// Fill the Password
		password = (EditText) view.findViewById(R.id.editpassword);
		password.setText(SettingsUtils.getPwd());
		password.addTextChangedListener(new TextWatcher() {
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

		// Show the register link
		TextView textSignUp = (TextView) view.findViewById(R.id.sign_up);
		textSignUp.setPaintFlags(textSignUp.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		textSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A copy: the listener removes itself (SetupWizardActivity.showCreateAccount).
				for (Listener l : new ArrayList<Listener>(listeners)) {
					l.signUpPressed();
				}
			}
		});
		
		// Login button
		buttonLogin = (Button) view.findViewById(R.id.button_loginIn);
		// Starts disabled; the validateFields call in onResume decides the real state.
		buttonLogin.setEnabled(false);
		buttonLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.w("LoginView", "Login press");
				// Unlike the sign-up link, this loops over the live list, so a listener must not
				// add or remove listeners inside loginIn.
				for (Listener l : listeners) {
					l.loginIn();
				}
			}
		});
		
		// show or not the platform container
		RelativeLayout platformContainer = (RelativeLayout) view
				.findViewById(R.id.platformContainer);
		platform = (EditText) view
				.findViewById(R.id.editPlatformLogin);

		// Set the default platform
		if (StringUtils.isEmptyString(SettingsUtils.getTKServer())) {
			platform.setText(ServerHelper.getDefaultPlatform());
		} else {
			platform.setText(SettingsUtils.getTKServer());
		}

		// Outside debug builds the container is hidden, but the field still holds a value, so the
		// platform check in validateFields passes.
		if (ApplicationHelper.isDebugMode()) {
			platformContainer.setVisibility(View.VISIBLE);
			platform.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// The dialog opens each time the field gains focus, not only on the first
						// time.
						showPlatformDialog();
					}
				}
			});
		} else {
			platformContainer.setVisibility(View.GONE);
		}
		return view;
	} // OnCreateView

	
	@Override
	public void onResume() {
		super.onResume();
		// Validating on every resume means stored credentials can enable the button as soon as the
		// form appears.
		validateFields();
	}

	
	private void showPlatformDialog() {
		final RegionDialogView mRegionListView = new RegionDialogView(getActivity(), null,
				new String[] { "Prod", "QA", "Test" },
				"Platform");

		// Build the dialog
		final Dialog regionDialog = new Dialog(getActivity());
		regionDialog.setTitle(R.string.dialog_platforms_title);
		regionDialog.setContentView(mRegionListView);
		mRegionListView.addListener(new RegionDialogView.Listener() {
			@Override
			public void itemSelected(int index, String pf) {
				// Set the text
				platform.setText(pf);
				SettingsUtils.setTKServer(pf);
				// An unsupported name is still shown and stored; only the server configuration is
				// skipped.
				if (ServerHelper.isPlatformSupported(pf)) {
					ServerHelper.configureForPlatform(pf);
				}
				// Close the dialog
				regionDialog.dismiss();
				validateFields();
			}
		});
		// Show the dialog
		regionDialog.show();
	}

	
	/**
	 * The checks run in order and stop at the first failure, so one message is shown. For example,
	 * a bad alias with an empty password shows only the alias error.
	 */
	public void validateFields() {
		boolean validate = true;

		if (validate) {
			String loginError = ObjectHelper.isValidAlias(login.getEditableText().toString(), getActivity());
			if (loginError != null) {
				this.loginError.setText(loginError);
				validate = false;
			}
		}
				
		if (validate) {
			String passError = ObjectHelper.isValidPassword(password.getEditableText().toString(), getActivity());
			if (passError != null) {
				this.loginError.setText(passError);
				validate = false;
			}
		}
		
		// A platform must be set
		if (validate && platform != null
				&& StringUtils.isEmptyString(platform.getText().toString())) {
			loginError.setText(R.string.error_select_platform);
			validate = false;
		}
		
		// INVISIBLE keeps the panel's space in the layout; on success the last message stays in
		// the hidden text view.
		loginErrorTopPanel.setVisibility(validate ? View.INVISIBLE : View.VISIBLE);
		buttonLogin.setEnabled(validate);
	}
	
	
	public String getLoginValue (){
		return login.getText().toString();
	}
	
	public String getPwdValue (){
		return password.getText().toString();
	}
	
	/**
	 * Release builds ignore the field and always return the default platform.
	 */
	public String getPlatform() {
		return ApplicationHelper.isReleaseMode() ? ServerHelper
				.getDefaultPlatform() : platform.getText().toString();
	}
	
}
