package com.facebook;

import android.os.Bundle;

/** Reaches the stand-in's package-private state for ShareTest: signing out, and what was sent. */
public final class FacebookTestHooks {
    private FacebookTestHooks() {
    }

    /** Signs out: the next test starts with no session. */
    public static void signOut() {
        Session.setActiveSession(null);
    }

    /** The parameters of the last request sent to this graph path with this method, or null. */
    public static Bundle lastSent(String graphPath, HttpMethod method) {
        for (int i = RequestAsyncTask.executed.size() - 1; i >= 0; i--) {
            Request r = RequestAsyncTask.executed.get(i);
            if (r.graphPath.equals(graphPath) && r.httpMethod == method) return r.parameters;
        }
        return null;
    }
}
