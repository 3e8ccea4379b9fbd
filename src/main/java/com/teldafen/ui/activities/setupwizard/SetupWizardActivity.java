/*
 * A three-page setup wizard where the user creates an account or logs in and then sees a result
 * page. onCreate picks the first page from the "page" extra or, if it is absent, from the state
 * stored in SettingsUtils. Submitting either form copies the entered values into SettingsUtils,
 * registers this activity with ConnectionManager and starts the create-user or connect call on a
 * ThreadPool thread, while a non-cancelable progress dialog shows each reported step. When
 * processStep receives CONNECTION_FINISHED, it picks the result page, an alert or finish() from
 * the connection state and the wasTrying flags, then unregisters and clears those flags.
 */
package com.teldafen.ui.activities.setupwizard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.teldafen.activities.UIHelper;
import com.teldafen.fragments.SucceedLoginFragment;
import com.teldafen.models.ConnectionManager;
import com.teldafen.models.SettingsUtils;
import com.teldafen.models.UserManager;
import com.teldafen.ui.activities.TKFragmentActivity;
import com.teldafen.ui.activities.tutorial.TutorialActivity;
import com.teldafen.ui.views.setupwizard.LoginView;
import com.teldafen.ui.views.setupwizard.SignUpFragment;
import com.zaldedor.library.ZaldeDor;
import com.zaldedor.library.data.TKAccountStatus;
import com.zaldedor.library.utils.ThreadPool;
import com.trekea.androidapp.R;

public class SetupWizardActivity extends TKFragmentActivity implements ConnectionManager.Listener, ConnectionManager.ConnectionProcessListener {
    /**
     * Key of an optional int extra that selects the starting page; its values are the PAGE_
     * constants below.
     */
    public static final String EXTRAKEY__PAGE = "page";

    /**
     * These values are pager positions and must match the order in MyFragmentPagerAdapter.getItem
     * (0 sign-up, 1 login, 2 result) and stay below NUMBER_OF_PAGE.
     */
    public static final int PAGE_SIGN_UP = 0;
    public static final int PAGE_LOGIN = 1;
    public static final int PAGE_ACCOUNT_CREATED = 2;

    private static final int NUMBER_OF_PAGE = 3;

    private MyFragmentPagerAdapter myFragmentPagerAdapter;

    private CustomViewPager myViewPager;
    private TextView wizardTitle;
    private ProgressDialog pd;
    private Button skip;

    /**
     * Set just before a login or account-creation request starts, read when CONNECTION_FINISHED
     * arrives to choose the outcome, then cleared; wasTryingToCreateAccount is also cleared on the
     * worker thread if createUser throws.
     */
    private boolean wasTryingToCreateAccount;
    private boolean wasTryingToLogin;
    private String connectionError;
    private boolean waitingAccountValidation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        wasTryingToLogin = false;
        wasTryingToCreateAccount = false;
        setContentView(R.layout.activities_setupwizard_setupwizardactivity);
        // A single dialog reused by doLogin and doCreateAccount, each of which sets its own title
        // and message before showing it.
        pd = new ProgressDialog(this);
        myViewPager = (CustomViewPager) findViewById(R.id.fragment_content);
        myFragmentPagerAdapter = new MyFragmentPagerAdapter(getSupportFragmentManager());
        myViewPager.setAdapter(myFragmentPagerAdapter);
        wizardTitle = (TextView) findViewById(R.id.title_wizard);
        skip = (Button) findViewById(R.id.button_skip);
        // The launching intent must carry an extras bundle, which is also read again below; a
        // missing "skip" boolean counts as false and hides the button, and this visibility also
        // controls onBackPressed.
        skip.setVisibility(getIntent().getExtras().getBoolean("skip") ? View.VISIBLE : View.INVISIBLE);
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Bundle extra = getIntent().getExtras();
        // With the extra, PAGE_ACCOUNT_CREATED shows the login variant of the result page only
        // when the stored status is ACTIVATED, otherwise the account-created variant; a value
        // matching no case calls no page method.
        if (extra.containsKey(EXTRAKEY__PAGE)) {
            int page = extra.getInt(EXTRAKEY__PAGE);
            switch (page) {
                case PAGE_ACCOUNT_CREATED:
                    if (SettingsUtils.getAccountValidationStatus() == TKAccountStatus.ACTIVATED) {
                        showLoginDone();
                    } else {
                        showCreateAccountDone();
                    }
                    break;
                case PAGE_LOGIN:
                    showLogin();
                    break;
                case PAGE_SIGN_UP:
                    showCreateAccount();
                    break;
            }
        } else {
            // Without the extra, stored state decides: for example, config done, account validated
            // and status NOT_ACTIVATED gives the account-created page, while config not done gives
            // the sign-up form.
            if (SettingsUtils.isMainConfigDone()) {
                if (SettingsUtils.isAccountValidated()) {
                    TKAccountStatus status = SettingsUtils.getAccountValidationStatus();
                    switch (status) {
                        case ACTIVATED:
                            showLoginDone();
                            break;
                        case NOT_ACTIVATED:
                            showCreateAccountDone();
                            break;
                        default:
                            // UNKNOWN
                            showLogin();
                            break;
                    }
                } else {
                    showLogin();
                }
            } else {
                showCreateAccount();
            }
        }
    }

    private LoginView.Listener loginListener;

    /**
     * Created lazily once, so the same object is passed to addListener in showLogin and to
     * removeListener in showCreateAccount.
     */
    private LoginView.Listener getLoginListener() {
        if (loginListener == null) {
            loginListener = new LoginView.Listener() {
                @Override
                public void skipPressed() {
                    finish();
                }

                @Override
                public void signUpPressed() {
                    showCreateAccount();
                }

                @Override
                public void loginIn() {
                    doLogin();
                }
            };
        }
        return loginListener;
    }

    private SignUpFragment.Listener signUpListener;

    private SignUpFragment.Listener getSignUpListener() {
        if (signUpListener == null) {
            signUpListener = new SignUpFragment.Listener() {
                @Override
                public void loginPressed() {
                    showLogin();
                }

                @Override
                public void creationAccount() {
                    doCreateAccount();
                }
            };
        }

        return signUpListener;
    }

    /**
     * Attaches the login listener and detaches the sign-up one, so only the visible form reacts;
     * the null check avoids creating a sign-up listener just to remove it.
     */
    private void showLogin() {
        wizardTitle.setText(R.string.wizard_title_login);
        myViewPager.setCurrentItem(PAGE_LOGIN, true);
        // Swiping is turned off so that page changes happen only through these methods, which also
        // swap the listeners.
        myViewPager.setSwipable(false);
        myFragmentPagerAdapter.getLoginView().addListener(getLoginListener());
        if (signUpListener != null)
            myFragmentPagerAdapter.getSignUp().removeListener(getSignUpListener());
    }

    private void showCreateAccount() {
        wizardTitle.setText(R.string.wizard_title_account_creation);
        myViewPager.setCurrentItem(PAGE_SIGN_UP, true);
        myViewPager.setSwipable(false);
        myFragmentPagerAdapter.getSignUp().addListener(getSignUpListener());
        if (loginListener != null)
            myFragmentPagerAdapter.getLoginView().removeListener(getLoginListener());
    }

    private void showLoginDone() {
        loginOrAccountCreationDone(true);
    }

    private void showCreateAccountDone() {
        loginOrAccountCreationDone(false);
    }

    /**
     * Work is posted with UIHelper.runOnMainThread because this is reached from onCreate and from
     * processStep, whose other UI updates are posted the same way. The login flag chooses how the
     * result page's buttons behave.
     */
    private void loginOrAccountCreationDone(final boolean login) {
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                myViewPager.setCurrentItem(PAGE_ACCOUNT_CREATED, true);
                final SucceedLoginFragment succeedLogin = myFragmentPagerAdapter.getSucceedLogin();
                succeedLogin.setLogin(login);
                succeedLogin.setMailAddress(SettingsUtils.getEmail());
                succeedLogin.addListener(new SucceedLoginFragment.Listener() {
                    @Override
                    public void tutorialPressed() {
                        // do tuto
                        Intent myIntent = new Intent(SetupWizardActivity.this, TutorialActivity.class);
                        myIntent.putExtra("page", 0);
                        SetupWizardActivity.this.startActivity(myIntent);
                        // After a login, opening the tutorial also closes the wizard; after an
                        // account creation the wizard stays open.
                        if (login)
                            SetupWizardActivity.this.finish();
                    }

                    @Override
                    public void startPressed() {
                        // After a login, start just closes the wizard. After an account creation,
                        // it registers and connects, and processStep then finishes the activity
                        // once the state reaches logged in, because neither wasTrying flag is set
                        // on this path.
                        if (login) {
                            SetupWizardActivity.this.finish();
                        } else {
                            ConnectionManager.addProcessListener(SetupWizardActivity.this);
                            ConnectionManager.addListener(SetupWizardActivity.this);
                            ConnectionManager.connect();
                        }
                    }

                    @Override
                    public void wrongMail() {
                        SetupWizardActivity.this.showCreateAccount();
                    }

                    @Override
                    public void requestNewMail() {
                        ZaldeDor.sendAccountActivationMail(SettingsUtils.getUserId());
                    }
                });
            }
        });
    }

    private void doLogin() {
        // The form is disabled, the dialog can't be cancelled and skip is disabled until the
        // request ends; connectionStateChanged re-enables skip once the state reaches logged in.
        myFragmentPagerAdapter.getLoginView().enableLogin(false);
        pd.setTitle(getResources().getString(R.string.dologin));
        pd.setMessage(getResources().getString(R.string.user_login));
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();
        skip.setEnabled(false);

        // The stored account is reset before the new values are written; the single login field is
        // saved as both the user id and the email.
        SettingsUtils.resetAccount();
        SettingsUtils.setUserId(myFragmentPagerAdapter.getLoginView().getLoginValue());
        SettingsUtils.setEmail(myFragmentPagerAdapter.getLoginView().getLoginValue());
        SettingsUtils.setPwd(myFragmentPagerAdapter.getLoginView().getPwdValue());
        SettingsUtils.setTKServer(myFragmentPagerAdapter.getLoginView().getPlatform());
        Log.w("SetupWizard", "Login : id = " + SettingsUtils.getUserId() + ", platform = " + SettingsUtils.getTKServer());

        // Listeners are registered and the flag is set before the background connect starts, so
        // every step callback reaches processStep and the flag is already true when
        // CONNECTION_FINISHED is handled.
        ConnectionManager.addProcessListener(SetupWizardActivity.this);
        ConnectionManager.addListener(SetupWizardActivity.this);
        wasTryingToLogin = true;
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                ConnectionManager.resetConnection();
                ConnectionManager.connect();
            }
        });
    }

    /**
     * Same flow as doLogin, but it stores the sign-up fields, marks the account status UNKNOWN and
     * calls createUser instead of connect.
     */
    private void doCreateAccount() {
        myFragmentPagerAdapter.getSignUp().enableSignup(false);
        pd.setTitle(getResources().getString(R.string.login));
        pd.setMessage(getResources().getString(R.string.user_creation));
        pd.setCancelable(false);
        pd.setCanceledOnTouchOutside(false);
        pd.show();

        SettingsUtils.resetAccount();

        SettingsUtils.setUserId(myFragmentPagerAdapter.getSignUp().getEmail());
        SettingsUtils.setPwd(myFragmentPagerAdapter.getSignUp().getPwd());
        SettingsUtils.setEmail(myFragmentPagerAdapter.getSignUp().getEmail());
        SettingsUtils.setUserRegion(myFragmentPagerAdapter.getSignUp().getRegion());
        SettingsUtils.setTKServer(myFragmentPagerAdapter.getSignUp().getPlatform());
        SettingsUtils.setAccountValidationStatus(TKAccountStatus.UNKNOWN);
        Log.w("SetupWizard", "Create account : id = " + SettingsUtils.getUserId() + ", email = " + SettingsUtils.getEmail() + ", region = " + SettingsUtils.getUserRegion() + ", platform = " + SettingsUtils.getTKServer());
        wasTryingToCreateAccount = true;
        ConnectionManager.addProcessListener(SetupWizardActivity.this);
        ConnectionManager.addListener(SetupWizardActivity.this);
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ConnectionManager.resetConnection();
                    ConnectionManager.createUser();
                } catch (Throwable t) {
                    Log.e("SetupWizard", "Could not create the user", t);
                    ConnectionManager.removeListener(SetupWizardActivity.this);
                    ConnectionManager.removeProcessListener(SetupWizardActivity.this);
                    wasTryingToCreateAccount = false;
                    UIHelper.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            pd.dismiss();
                            myFragmentPagerAdapter.getSignUp().enableSignup(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Lazily creates and keeps one instance of each page fragment, so the getters used by the
     * activity return the same objects that getItem hands to the pager.
     */
    private class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        private LoginView login;
        private SignUpFragment signup;
        private SucceedLoginFragment suceedView;

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        public LoginView getLoginView() {
            if (login == null) {
                login = LoginView.newInstance("login");
            }
            return login;
        }

        public SignUpFragment getSignUp() {
            if (signup == null) {
                signup = SignUpFragment.newInstance("signup");
            }
            return signup;
        }

        public SucceedLoginFragment getSucceedLogin() {
            if (suceedView == null) {
                suceedView = SucceedLoginFragment.newInstance("succeedLogin");
            }
            return suceedView;
        }

        @Override
        public int getCount() {
            return NUMBER_OF_PAGE;
        }

        @Override
        public Fragment getItem(int pos) {
            // Maps positions 0, 1 and 2 to the sign-up, login and result fragments; any other
            // position returns null, and with getCount at 3 the pager asks only for 0 to 2.
            return pos == 0 ? getSignUp() : pos == 1 ? getLoginView() : pos == 2 ? getSucceedLogin() : null;
        }
    }


    @Override
    public void userEmailRetrieved() {

    }

    @Override
    public void connectionStateChanged() {
        // Posted to the main thread because it touches the skip button; the >= test relies on
        // ConnectionManager states being ordered ints with logged in and above meaning connected.
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // state 4 and above: connected
                skip.setEnabled(ConnectionManager.getCurrentState() >= ConnectionManager.CON_STATE_LOGGED_IN);
            }
        });
    }

    AlertDialog dialog;

    /**
     * Resolves the string resource and delegates, so every progress message update goes through
     * the main-thread post below.
     */
    private void showStep(int pId) {
        showStep(getString(pId));
    }

    private void showStep(final String pMsg) {
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                pd.setMessage(pMsg);
            }
        });
    }

    @Override
    public void processStep(int pStep) {
        Log.w("SetupWizard", "ConnectionProcess step : " + pStep);
        // Every step except CONNECTION_FINISHED only updates the progress message; step values not
        // listed here are logged and ignored.
        switch (pStep) {
            case ConnectionManager.CREATING_ACCOUNT:
                showStep(R.string.step_creating_account_);
                break;
            case ConnectionManager.INITIATING_ACCOUNT_CREATION:
                showStep(R.string.step_initiating_account_creation);
                break;
            case ConnectionManager.GETTING_EMAIL:
                showStep(R.string.step_getting_user_email);
                break;
            case ConnectionManager.INITIATING_CONNECTION:
                showStep(R.string.step_initiating_connection);
                break;
            case ConnectionManager.INITIATING_DISCONNECTION:
                showStep(R.string.step_initiating_disconnection);
                break;
            case ConnectionManager.DISCONNECTION_FINISHED:
                showStep(R.string.step_disconnection_finished);
                break;
            case ConnectionManager.CONNECTION_FINISHED: {
                // connection process finished
                showStep(R.string.step_connection_finished);
                pd.dismiss();
                final int cs = ConnectionManager.getCurrentState();
                // Outcome examples: after doCreateAccount with state CRED_VALID, the
                // account-created page; after doLogin with state at least LOGGED_IN, the
                // login-done page; from the start button with neither flag set, finish(); anything
                // else falls to the error switch.
                if (cs == ConnectionManager.CON_STATE_CRED_VALID && wasTryingToCreateAccount) {
                    showCreateAccountDone();
                } else if (cs >= ConnectionManager.CON_STATE_LOGGED_IN) {
                    if (wasTryingToLogin) {
                        showLoginDone();
                    } else {
                        finish();
                    }
                } else {
                    final ConnectionManager.ConnectionError conError = ConnectionManager.getConnectionError();
                    switch (conError) {
                        case ACTIVATION_MAIL:
                            UIHelper.showAlert(getString(R.string.error_title), getString(R.string.something_wrong));
                            break;
                        // CONNECTION falls through to USER_UNKNOWN and shares the
                        // invalid-credentials alert; error values not listed show no alert.
                        case CONNECTION:
                            // no break;
                        case USER_UNKNOWN:
                            UIHelper.showAlert(getString(R.string.error_invalid_credentials), connectionError);
                            break;
                        case USER_ALREADY_EXISTS:
                            UIHelper.showAlert(getString(R.string.error_title), getString(R.string.step_user_already_exists));
                            break;
                        case USER_NOT_ACTIVATED:
                            // During account creation this error means the name is taken; during
                            // login it offers to resend the activation mail.
                            if (wasTryingToCreateAccount) {
                                UIHelper.showAlert(getString(R.string.error_title), getString(R.string.signup_msg__user_name_not_available));
                            } else {
                                showAccountCreatedNotActivated();
                            }
                            break;
                    }
                }
                // The flags are copied into finals because the posted Runnable may run after the
                // lines below have reset both fields to false, which would skip field validation.
                final boolean validateSignUp = wasTryingToCreateAccount;
                final boolean validateLogin = wasTryingToLogin;
                UIHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (validateSignUp) {
                            myFragmentPagerAdapter.getSignUp().validateFields();
                        } else if (validateLogin) {
                            myFragmentPagerAdapter.getLoginView().validateFields();
                        }
                    }
                });
                // Unregistering is done on a pool thread rather than on the thread delivering this
                // callback.
                ThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        ConnectionManager.removeListener(SetupWizardActivity.this);
                        ConnectionManager.removeProcessListener(SetupWizardActivity.this);
                    }
                });
                wasTryingToLogin = false;
                wasTryingToCreateAccount = false;
            }
            break;
        }
    }

    private void showAccountCreatedNotActivated() {
        UIHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SetupWizardActivity.this);
                // The "__MAIL__" placeholder in the message is replaced with the stored email.
                builder.setMessage(getString(R.string.signup_msg__account_created_not_activated).replace("__MAIL__", SettingsUtils.getEmail()));
                builder.setPositiveButton(getString(R.string.Send), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        UserManager.sendAccountActivationMail();
                    }
                });
                // Wait only closes the dialog and leaves the account unchanged.
                builder.setNegativeButton(getString(R.string.Wait), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                builder.show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the wizard only when the skip button is shown; otherwise it is ignored, so
        // the user can leave only through a finishing path.
        if (skip.getVisibility() != View.INVISIBLE) {
            finish();
        }
    }

}
