/*
 * Stand-in for the Google Cast CastButtonFactory (play-services-cast-framework is not served here):
 * a sets a route button up for the cast devices; there are none here, so it leaves it as it is.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;

import androidx.mediarouter.app.MediaRouteButton;

public final class CastButtonFactory {
    private CastButtonFactory() {
    }

    public static void a(Context context, MediaRouteButton button) {
    }
}
