/*
 * Stand-in for the androidx MediaRouteSelector (androidx.mediarouter is not served here): which
 * kinds of routes (TVs) a route chooser offers.
 */
package androidx.mediarouter.media;

public final class MediaRouteSelector {
}
