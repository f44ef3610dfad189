/*
 * Stand-in for the Google Cast CastButtonFactory (play-services-cast-framework is not served here):
 * setUpMediaRouteButton sets a route button up for the cast devices. The app's button opens the device picker itself with
 * the cast context's selector, so there is nothing to set on it here.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void setUpMediaRouteButton(Context context, MediaRouteButton button) {
    }
}
