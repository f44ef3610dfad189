/*
 * Pairs a platform MediaRouter route with an id; details starts null and is the only mutable
 * field.
 */
package unnamed;

import android.media.MediaRouter;

public final class RouteHolder {
    public final MediaRouter.RouteInfo route;
    public final String id;
    public RouteDetails details;

    public RouteHolder(MediaRouter.RouteInfo route, String id) {
        this.route = route;
        this.id = id;
    }
}
