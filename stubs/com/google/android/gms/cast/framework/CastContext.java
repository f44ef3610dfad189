/*
 * Stand-in for the Google Cast CastContext (play-services-cast-framework is not served here): the
 * entry to Google Cast, one for the application. getSharedInstance reads the app's options
 * provider from the manifest (meta-data OPTIONS_PROVIDER_CLASS_NAME), as the framework does, and
 * fails without it; it then finds one TV, the stand-in (a Google Cast device is not rebuilt here:
 * its player keeps what it is sent and plays no picture), whose route it gives the media router
 * for the options' receiver application. getCastState gives the cast state (2 once the TV is
 * found, 3 connecting, 4 connected), told to the state listeners as it changes; getMergedSelector
 * gives the route selector of that receiver; sessionManager holds the sessions.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.tasks.Task;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import unnamed.CastOptions;

public final class CastContext {
    private static final String OPTIONS_PROVIDER = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    /** The stand-in TV's name: it says what it is. */
    private static final String NAME = "Stand-in TV (Google Cast stand-in)";

    private static CastContext shared;

    /** The session manager. */
    public final SessionManager sessionManager = new SessionManager(this);

    private final Context application;
    private final MediaRouteSelector selector;
    private final CastDevice device;
    private final MediaRouter.RouteInfo route;
    private final List<CastStateListener> listeners = new CopyOnWriteArrayList<>();
    private int state = 1;

    private CastContext(Context application, String receiverApplicationId) {
        this.application = application;
        String category = "com.google.android.gms.cast.CATEGORY_CAST/" + receiverApplicationId;
        selector = new MediaRouteSelector(Collections.singletonList(category));
        device = new CastDevice("stand-in-tv", NAME, addressOnThisMachine());
        route = router().addRoute(device.deviceId, NAME, "Google Cast stand-in", Collections.singletonList(category));
        router().addCallback(selector, sessionManager.routes, 0);
        state = 2;
    }

    public static synchronized Task<CastContext> getSharedInstance(Context context, Executor executor) {
        Context application = context.getApplicationContext();
        if (shared == null || shared.application != application) {
            try {
                shared = new CastContext(application, receiver(application));
            } catch (Exception e) {
                return Task.forException(e);
            }
        }
        return Task.forResult(shared);
    }

    /** The receiver application that the app's options provider names. */
    private static String receiver(Context application) throws Exception {
        Bundle meta = application.getPackageManager()
            .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
        String provider = meta == null ? null : meta.getString(OPTIONS_PROVIDER);
        if (provider == null) {
            throw new IllegalStateException("The fully qualified name of the implementation of OptionsProvider must be"
                + " provided as a metadata in the AndroidManifest.xml with key " + OPTIONS_PROVIDER + ".");
        }
        Object instance = Class.forName(provider).getDeclaredConstructor().newInstance();
        CastOptions options = (CastOptions) instance.getClass().getMethod("getCastOptions", Context.class)
            .invoke(instance, application);
        return options.receiverApplicationId;
    }

    /** The stand-in TV stands on this machine: at its LAN address when it has one, else its loopback. */
    private static InetAddress addressOnThisMachine() {
        try {
            for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!i.isUp() || i.isLoopback()) continue;
                for (InetAddress a : Collections.list(i.getInetAddresses())) {
                    if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a;
                }
            }
        } catch (Exception e) {
            // no interface list: the loopback below
        }
        return InetAddress.getLoopbackAddress();
    }

    MediaRouter router() {
        return MediaRouter.getInstance(application);
    }

    /** The TV behind a route, null for another route. */
    CastDevice device(MediaRouter.RouteInfo r) {
        return r == route ? device : null;
    }

    void setState(int newState) {
        if (newState == state) return;
        state = newState;
        for (CastStateListener l : listeners) l.onCastStateChanged(newState);
    }

    /** The cast state: 1 no device, 2 devices, 3 connecting, 4 connected. */
    public int getCastState() {
        return state;
    }

    /** The route selector of the cast devices for the receiver application. */
    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    public void addCastStateListener(CastStateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Removes a cast state listener. */
    public void removeCastStateListener(CastStateListener listener) {
        listeners.remove(listener);
    }
}
