/*
 * Stand-in for the androidx MediaRouteChooserDialog (androidx.mediarouter is not served here): the
 * dialog listing the TVs that match its selector p. e is its router, o the callback it listens
 * with while it is attached to a window (C), and refreshRoutes refreshes its list. Choosing a TV
 * selects its route, and the dialog closes once the route is selected.
 */
package androidx.mediarouter.app;

import android.app.Dialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import java.util.ArrayList;
import java.util.List;

public class MediaRouteChooserDialog extends Dialog {
    public final MediaRouter e;
    public final MediaRouter.Callback o = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            dismiss();
        }
    };
    public MediaRouteSelector p;
    public boolean C;

    private final List<MediaRouter.RouteInfo> routes = new ArrayList<>();
    private final ArrayAdapter<String> names;

    public MediaRouteChooserDialog(Context context) {
        super(context);
        e = MediaRouter.getInstance(context);
        setTitle("Cast to");
        names = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, new ArrayList<>());
        ListView list = new ListView(context);
        list.setAdapter(names);
        list.setOnItemClickListener((parent, view, position, id) -> routes.get(position).select());
        setContentView(list);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        C = true;
        e.addCallback(p, o, 1);
        refreshRoutes();
    }

    @Override
    public void onDetachedFromWindow() {
        C = false;
        e.removeCallback(o);
        super.onDetachedFromWindow();
    }

    /** Lists the routes of the router that match the selector. */
    public void refreshRoutes() {
        routes.clear();
        names.clear();
        if (p == null) return;
        for (MediaRouter.RouteInfo route : e.getRoutes()) {
            if (route.matchesSelector(p)) {
                routes.add(route);
                names.add(route.getName());
            }
        }
    }
}
