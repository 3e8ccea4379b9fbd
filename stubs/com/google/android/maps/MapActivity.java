// Stand-in for the Google Maps API v1 add-on (not on Maven Central): the activity base class TKMapActivity extends.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity
{
}
