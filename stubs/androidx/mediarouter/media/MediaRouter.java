/*
 * Stand-in for the androidx MediaRouter (androidx.mediarouter is not served here): finds the routes
 * (TVs) a selector asks for and tells its callbacks. Cast devices are not searched for here, so a
 * (add a callback for a selector) and g (remove it) find nothing to tell.
 */
package androidx.mediarouter.media;

public class MediaRouter {
    public void a(MediaRouteSelector selector, Callback callback, int flags) {
    }

    public void g(Callback callback) {
    }

    /** Told when routes come, change or go. */
    public abstract static class Callback {
    }
}
