/*
 * Keeps a MediaRouteButtonView in step with the media router: every provider and route event,
 * whatever its arguments, makes the owner run refreshRoute. Router parameter changes only touch
 * the fixed-icon flag.
 */
package unnamed;

public final class MediaRouteCallback extends MediaRouterCallback {
    public final MediaRouteButtonView owner;

    public MediaRouteCallback(MediaRouteButtonView mediaRouteButtonView) {
        this.owner = mediaRouteButtonView;
    }

    @Override // unnamed.MediaRouterCallback
    public final void onProviderAdded() {
        this.owner.refreshRoute();
    }

    @Override // unnamed.MediaRouterCallback
    public final void onProviderRemoved() {
        this.owner.refreshRoute();
    }

    @Override // unnamed.MediaRouterCallback
    public final void onProviderChanged() {
        this.owner.refreshRoute();
    }

    @Override // unnamed.MediaRouterCallback
    public final void onRouteAdded(RouteSession sessionInfo, RouteRecord routeInfo) {
        this.owner.refreshRoute();
    }

    @Override // unnamed.MediaRouterCallback
    public final void onRouteRemoved(RouteSession sessionInfo, RouteRecord routeInfo) {
        this.owner.refreshRoute();
    }

    @Override // unnamed.MediaRouterCallback
    public final void onRouteChanged(RouteSession sessionInfo, RouteRecord routeInfo) {
        this.owner.refreshRoute();
    }

    @Override // unnamed.MediaRouterCallback
    public final void onRouteSelected(RouteRecord routeInfo) {
        this.owner.refreshRoute();
    }

    @Override // unnamed.MediaRouterCallback
    public final void onRouteUnselected() {
        this.owner.refreshRoute();
    }

    /**
     * Null params count as no fixed icon. The drawable state is refreshed only when mIsFixedIcon
     * actually flips, so a change from false to true refreshes once, while true to true does
     * nothing.
     */
    @Override // unnamed.MediaRouterCallback
    public final void onRouterParamsChanged(RouterParams mediaRouterParams) {
        boolean fixedIcon = mediaRouterParams != null ? mediaRouterParams.extras.getBoolean("androidx.mediarouter.media.MediaRouterParams.FIXED_CAST_ICON") : false;
        MediaRouteButtonView mediaRouteButtonView = this.owner;
        if (mediaRouteButtonView.mIsFixedIcon != fixedIcon) {
            mediaRouteButtonView.mIsFixedIcon = fixedIcon;
            mediaRouteButtonView.refreshDrawableState();
        }
    }
}
