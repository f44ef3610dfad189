/*
 * Stand-in for the Google Cast SessionManager (play-services-cast-framework is not served here):
 * the cast sessions. No cast device is ever found here, so no session starts: a adds and d removes a
 * listener that is never told anything, c gives no current session and b has none to end.
 */
package com.google.android.gms.cast.framework;

public final class SessionManager {
    /** Adds a session listener. */
    public void a(SessionManagerListener<CastSession> listener) {
    }

    /** Removes a session listener. */
    public void d(SessionManagerListener<CastSession> listener) {
    }

    /** The current session: none. */
    public CastSession c() {
        return null;
    }

    /** Ends the current session, stopping the TV's playback if asked. */
    public void b(boolean stopCasting) {
    }
}
