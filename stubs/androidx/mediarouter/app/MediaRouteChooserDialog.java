/*
 * Stand-in for the androidx MediaRouteChooserDialog (androidx.mediarouter is not served here): the
 * dialog listing the TVs that match its selector p. e is its router, o the callback it listens
 * with, C whether it is attached to a window, and c refreshes its list (no TV is found here, so the
 * list stays empty).
 */
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

public class MediaRouteChooserDialog extends Dialog {
    public final MediaRouter e = new MediaRouter();
    public final MediaRouter.Callback o = new MediaRouter.Callback() {
    };
    public MediaRouteSelector p;
    public boolean C;

    public MediaRouteChooserDialog(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        C = true;
    }

    @Override
    public void onDetachedFromWindow() {
        C = false;
        super.onDetachedFromWindow();
    }

    public void c() {
    }
}
