/*
 * Stand-in for the Google Cast CastContext (play-services-cast-framework is not served here): the
 * entry to Google Cast. Google Cast is not in this build, so getSharedInstance gives a failed task
 * and no context is ever made; a context would find no device (state 1), offer no selector and hold
 * a session manager with no session.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

public final class CastContext {
    /** The session manager. */
    public final SessionManager c = new SessionManager();

    private CastContext() {
    }

    public static Task<CastContext> getSharedInstance(Context context, Executor executor) {
        return Task.forException(new IllegalStateException("Google Cast is not available in this build"));
    }

    /** The cast state: 1, no device. */
    public int a() {
        return 1;
    }

    /** The route selector of the cast devices: none. */
    public MediaRouteSelector b() {
        return null;
    }

    public void addCastStateListener(CastStateListener listener) {
    }

    /** Removes a cast state listener. */
    public void e(CastStateListener listener) {
    }
}
