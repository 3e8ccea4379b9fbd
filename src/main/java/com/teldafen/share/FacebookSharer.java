/*
 * Drives Facebook sharing of a trip through two dialog fragments on the main activity: a login
 * fragment when no Facebook session is open, and a sharing fragment once it is. A
 * UiLifecycleHelper tracks the session, and the host must forward its saved state, onResume,
 * onPause, onDestroy and onActivityResult to it through this class. Session changes after show()
 * has been called reopen the sharing screen on login or tear it down when the session closes.
 */
package com.teldafen.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.teldafen.activities.UIHelper;
import com.teldafen.activities.extern.social.FacebookLogin;
import com.teldafen.activities.extern.social.FacebookSharing;
import com.teldafen.models.trip.Trip;
import com.teldafen.ui.activities.TKMainActivity;

public class FacebookSharer
    {

    //
    // data
    //

    private Activity mOwner;
    private Fragment mFragment;
    private UiLifecycleHelper mUiHelper;
    private Trip mTrip;
    private boolean isLoggedInFacebook;
    private boolean isSharingOpened;
    private FacebookLogin mFbLogin;
    private FacebookSharing mFbSharing;
    /**
     * A sharing fragment handed over by setSharingToInit and waiting for the next setTrip on any
     * instance, which adopts it and clears this slot.
     */
    private static FacebookSharing toInit;

    //
    // init
    //

    public void setTrip(Trip trip)
        {
        mTrip = trip;
        // A pending fragment wins over the current one: it is adopted, given the lifecycle helper
        // and the trip, and the slot is emptied so no other sharer takes it.
        if (toInit != null)
            {
            mFbSharing = toInit;
            initializeSharing();
            toInit = null;
            }
        else if (mFbSharing != null)
            {
            mFbSharing.setTrip(mTrip);
            }
        }

    public static void setSharingToInit(FacebookSharing sharing)
        {
        toInit = sharing;
        }

    public FacebookSharer(Fragment fragment, Activity owner, Bundle savedInstanceState)
        {
        super();
        mFragment = fragment;
        mOwner = owner;
        mUiHelper = new UiLifecycleHelper(mOwner, new Session.StatusCallback()
        {
        public void call(Session session, SessionState state, Exception exception)
            {
            onSessionStateChange(session, state, exception);
            }
        });

        // Passes the host's saved state to the helper, as the host's own onCreate would.
        mUiHelper.onCreate(savedInstanceState);

        Session currentSession = Session.getActiveSession();

        isSharingOpened = false;
        // Starts from the active session so show() picks login or sharing correctly before any
        // callback arrives.
        isLoggedInFacebook = currentSession != null && currentSession.isOpened();
        }

    //
    // Session callback
    //

    protected void onSessionStateChange(Session session, SessionState state, Exception exception)
        {
        // The flag is always updated, even when no screen is open.
        isLoggedInFacebook = (session != null) && state.isOpened();

        if (isSharingOpened)
            {
            if (state.isOpened())
                {
                show(); // shows sharing screen
                }
            else if (state.isClosed())
                {
                hide(); // closes sharing screen
                }
            }// if not -> silent login => ignore event
        }

    //
    // Show - hide
    //

    public void show()
        {
        // Does nothing while the main activity is bundled, so no fragment transaction is started
        // then.
        if (!TKMainActivity.isMainActivityBundled())
            {
            isSharingOpened = true;
            FragmentTransaction ft = TKMainActivity.getMyFragmentManager().beginTransaction();
            // Removes whichever fragments exist first, each removal adding a back-stack entry, so
            // only the one chosen below stays.
            hide(ft);

            if (isLoggedInFacebook)
                {
                if (mFbSharing == null)
                    {// was not instantiated
                    mFbSharing = new FacebookSharing(0);
                    initializeSharing();
                    // Container id 0 attaches the fragment without a view container; it is only
                    // added on first use and re-shown afterwards.
                    ft.add(0, mFbSharing, null); // instantiation - initializes UI
                    }
                else
                    {
                    mFbSharing.initUI();
                    UIHelper.showDialogFragment(mFbSharing, ft);
                    }
                }
            else
                {// if not logged in show login window
                if (mFbLogin == null)
                    {
                    mFbLogin = new FacebookLogin();
                    mFbLogin.setFragment(mFragment);
                    ft.add(0, mFbLogin, null); // instantiation
                    }
                else
                    {
                    UIHelper.showDialogFragment(mFbLogin, ft);
                    }
                }
            // One commit applies the removals and the add or show together.
            ft.commit();
            }
        }

    private void initializeSharing()
        {
        // no null check: callers always set mFbSharing first
        mFbSharing.setUILifecycleHelper(mUiHelper);
        mFbSharing.setTrip(mTrip);
        }

    private void hide()
        {
        FragmentTransaction ft = TKMainActivity.getMyFragmentManager().beginTransaction();
        hide(ft);
        ft.commit();
        }

    private void hide(FragmentTransaction ft)
        {
        if (mFbLogin != null)
            {
            ft.remove(mFbLogin);
            ft.addToBackStack(null);
            }

        if (mFbSharing != null)
            {
            ft.remove(mFbSharing);
            ft.addToBackStack(null);
            }
        }

    public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
        // Forwards results so the helper can finish a Facebook login started from the login
        // fragment.
        mUiHelper.onActivityResult(requestCode, resultCode, data);
        }

    /*
     * Call the method when you know sharing will be finished and it is useless to keep any window open
     */
    public void close()
        {
        // Unlike hide, these removals add no back-stack entries, so back navigation does not bring
        // the fragments back.
        if (!TKMainActivity.isMainActivityBundled())
            {
            FragmentTransaction ft = TKMainActivity.getMyFragmentManager().beginTransaction();
            if (mFbLogin != null)
                {
                ft.remove(mFbLogin);
                }
            if (mFbSharing != null)
                {
                ft.remove(mFbSharing);
                }
            ft.commit();
            }
        }

    //
    // Life cycle manager
    //

    public void onDestroy()
        {
        // The host must forward its lifecycle calls here so the helper can track the session.
        mUiHelper.onDestroy();
        }

    public void onResume()
        {
        mUiHelper.onResume();
        }

    public void onPause()
        {
        mUiHelper.onPause();
        }

    }
