/*
 * Stand-in for the Google Cast SessionManagerListener (play-services-cast-framework is not served
 * here): told of the steps of a cast session's life.
 */
package com.google.android.gms.cast.framework;

public interface SessionManagerListener<T> {
    void onSessionEnded(T session, int error);

    void onSessionEnding(T session);

    void onSessionResumeFailed(T session, int error);

    void onSessionResumed(T session, boolean wasSuspended);

    void onSessionResuming(T session, String sessionId);

    void onSessionStartFailed(T session, int error);

    void onSessionStarted(T session, String sessionId);

    void onSessionStarting(T session);

    void onSessionSuspended(T session, int reason);
}
