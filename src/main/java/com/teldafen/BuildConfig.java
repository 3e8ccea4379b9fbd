package com.teldafen;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
