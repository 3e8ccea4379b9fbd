package com.teldafen.activities.extern.social;

import android.app.Activity;

/**
 * Empty activity that adds nothing to the platform Activity.
 */
public class TwitterLogin extends Activity {

}
