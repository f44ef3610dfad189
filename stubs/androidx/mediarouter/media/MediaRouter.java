/*
 * Stand-in for the androidx MediaRouter (androidx.mediarouter is not served here): the routes
 * (TVs) that route providers publish, one router for the application as getInstance gives it.
 * addCallback adds a callback for a selector and removeCallback removes it; selecting a route, or
 * unselecting the selected one, tells every callback, on the main thread where routes are chosen.
 */
package androidx.mediarouter.media;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaRouter {
    private static MediaRouter global;

    private final Context application;
    private final List<RouteInfo> routes = new ArrayList<>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private RouteInfo selected;

    private MediaRouter(Context application) {
        this.application = application;
    }

    /** The router of the application the context belongs to. */
    public static synchronized MediaRouter getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (global == null || global.application != application) global = new MediaRouter(application);
        return global;
    }

    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** A route provider publishes its route, as the Cast framework does for each device it finds. */
    public RouteInfo addRoute(String id, String name, String description, List<String> controlCategories) {
        RouteInfo route = new RouteInfo(this, id, name, description, controlCategories);
        routes.add(route);
        return route;
    }

    public List<RouteInfo> getRoutes() {
        return new ArrayList<>(routes);
    }

    public void selectRoute(RouteInfo route) {
        if (route == selected) return;
        unselect();
        selected = route;
        for (Callback callback : callbacks) callback.onRouteSelected(this, route);
    }

    /** Lets go of the selected route, if any. */
    public void unselect() {
        RouteInfo before = selected;
        if (before == null) return;
        selected = null;
        for (Callback callback : callbacks) callback.onRouteUnselected(this, before);
    }

    /** Told when a route is selected or unselected. */
    public abstract static class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route) {
        }
    }

    /** A route: a TV, its name, and the control categories it answers to. */
    public static final class RouteInfo {
        private final MediaRouter router;
        private final String id;
        private final String name;
        private final String description;
        private final List<String> categories;

        RouteInfo(MediaRouter router, String id, String name, String description, List<String> categories) {
            this.router = router;
            this.id = id;
            this.name = name;
            this.description = description;
            this.categories = new ArrayList<>(categories);
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        /** Whether the route has one of the selector's categories. */
        public boolean matchesSelector(MediaRouteSelector selector) {
            for (String category : selector.getControlCategories()) {
                if (categories.contains(category)) return true;
            }
            return false;
        }

        public void select() {
            router.selectRoute(this);
        }
    }
}
