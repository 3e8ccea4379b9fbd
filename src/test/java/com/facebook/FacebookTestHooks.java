package com.facebook;

import android.os.Bundle;

import java.util.Arrays;

/** Reaches the stand-in's package-private state for ShareTest: a signed-in session, and what was sent. */
public final class FacebookTestHooks {
    private FacebookTestHooks() {
    }

    /** An opened session holding these permissions, as a sign-in leaves it. */
    public static void signIn(String... permissions) {
        Session.setActiveSession(new Session(SessionState.OPENED, Arrays.asList(permissions)));
    }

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
