package com.teldafen.activities;

/**
 * The launcher activity: the start-up of MainActivity as it is.
 */
public class LauncherActivity extends MainActivity {
}
