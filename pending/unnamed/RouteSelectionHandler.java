/*
 * Handles session updates for a RouterState. An update on the pending requested session builds a
 * DynamicRouteEntry from the details and starts a TransferNotifier to move selection to it. An
 * update on the selected session refreshes the selected route and, if it is dynamic, its member
 * list.
 */
package unnamed;

import java.util.Collection;

public final class RouteSelectionHandler {
    public final RouterState router;

    public RouteSelectionHandler(RouterState router) {
        this.router = router;
    }

    public void onRouteChanged(RouteSession route, RouteDetails details, Collection routes) {
        RouterState router = this.router;
        if (route == router.requestedSession && details != null) {
            ProviderEntry provider = router.requestedRoute.provider;
            String descriptorId = details.getId();
            String uniqueId = router.makeUniqueId(provider, descriptorId);
            RouteEntry newRoute = new DynamicRouteEntry(provider, descriptorId, uniqueId);
            newRoute.applyDetails(details);
            if (router.selectedRoute != newRoute) {
                RouteSession requestedSession = router.requestedSession;
                RouteEntry requestedRoute = router.requestedRoute;
                TransferNotifier notifier = router.transferNotifier;
                // Only one transfer runs at a time: an earlier notifier is cancelled before the
                // new one starts. The request is then cleared, so later updates for that session
                // no longer match the first branch.
                if (notifier != null) {
                    notifier.cancel();
                    router.transferNotifier = null;
                }

                (router.transferNotifier = new TransferNotifier(router, newRoute, requestedSession, 3, true, requestedRoute, routes)).start();
                router.requestedRoute = null;
                router.requestedSession = null;
                return;
            }
        } else if (route == router.selectedSession) {
            if (details != null) {
                router.updateRoute(router.selectedRoute, details);
            }

            // Member lists are updated even when details is null; asDynamic giving null means the
            // route has no members to update.
            DynamicRouteEntry dynamicRoute = router.selectedRoute.asDynamic();
            if (dynamicRoute != null) {
                dynamicRoute.updateMembers(routes);
            }
        }
    }
}
