/*
 * Declares a login activity with no behaviour beyond the base Activity.
 */
package com.teldafen.activities;

import android.app.Activity;

public class LoginActivity extends Activity {
}
