/*
 * Stand-in for the androidx MediaRouteSelector (androidx.mediarouter is not served here): which
 * kinds of routes (TVs) a route chooser offers, by their control categories.
 */
package androidx.mediarouter.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    private final List<String> categories;

    public MediaRouteSelector(List<String> controlCategories) {
        this.categories = new ArrayList<>(controlCategories);
    }

    public List<String> getControlCategories() {
        return categories;
    }
}
