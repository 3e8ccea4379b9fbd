/*
 * Every method is a no-op: isInitialized always reports false, getters return null and setters
 * discard their argument.
 */
package com.teldafen.activities.settings;

public class SettingsStore {

    public static boolean isInitialized() { return false; }

    public static void setServerName(String val) {}

    public static String getServerName() { return null; }

    public static void setEmail(String val) {}

    public static String getEmail() { return null; }
}
