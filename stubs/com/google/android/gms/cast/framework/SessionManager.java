/*
 * Stand-in for the Google Cast SessionManager (play-services-cast-framework is not served here):
 * the cast sessions. When a TV's route is selected, a session starts: its listeners (added with
 * a, removed with d) are told it is starting, then, once the receiver is up, that it has started;
 * getCurrentCastSession gives the current session and endCurrentSession ends it, stopping the TV's
 * playback if asked, and tells the listeners it is ending, then that it has ended. The cast state
 * follows (3 connecting, 4 connected, 2 not connected). Everything runs on the main thread.
 */
package com.google.android.gms.cast.framework;

import android.os.Handler;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SessionManager {
    private final CastContext context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<SessionManagerListener<CastSession>> listeners = new CopyOnWriteArrayList<>();
    private CastSession current;

    SessionManager(CastContext context) {
        this.context = context;
    }

    /** Adds a session listener. */
    public void a(SessionManagerListener<CastSession> listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Removes a session listener. */
    public void d(SessionManagerListener<CastSession> listener) {
        listeners.remove(listener);
    }

    /** The current session, null when there is none. */
    public CastSession getCurrentCastSession() {
        return current;
    }

    /** Ends the current session, stopping the TV's playback if asked. */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = current;
        if (session == null) return;
        current = null;
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnding(session);
        if (stopCasting) session.getRemoteMediaClient().stop();
        context.router().unselect();
        main.post(() -> {
            session.setConnected(false);
            context.setState(2);
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionEnded(session, 0);
        });
    }

    /** The TV's route was chosen: a session with it starts. */
    void start(CastDevice device) {
        CastSession session = new CastSession(device);
        current = session;
        context.setState(3);
        for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarting(session);
        main.post(() -> {
            if (current != session) return;
            session.setConnected(true);
            context.setState(4);
            String id = UUID.randomUUID().toString();
            for (SessionManagerListener<CastSession> l : listeners) l.onSessionStarted(session, id);
        });
    }

    /** Told by the router when a TV's route is selected or let go. */
    final MediaRouter.Callback routes = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            CastDevice device = context.device(route);
            if (device != null) start(device);
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (current != null && context.device(route) == current.getCastDevice()) endCurrentSession(false);
        }
    };
}
