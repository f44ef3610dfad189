/*
 * Routes key events from a list to one of four static handlers chosen by kind. Each handler
 * receives the list view, its items and a ContextHolder along with the raw key arguments. The
 * handler's boolean is returned unchanged, so true marks the key as consumed and false lets the
 * view system go on processing it.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.quavolix.app.ui.common.CalyneCatalogue;
import com.quavolix.app.ui.common.ChoixFiltreKt;
import com.quavolix.app.ui.films.FilmVersionsKt;

import java.util.ArrayList;
import java.util.List;

public final class ListKeyHandler implements View.OnKeyListener {
    public final byte kind;
    public final ListView listView;
    public final List items;
    public final ContextHolder handler;

    public ListKeyHandler(final ListView listView, final List items, final ContextHolder handler, final byte kind) {
        this.kind = kind;
        this.listView = listView;
        this.items = items;
        this.handler = handler;
    }

    @Override
    public final boolean onKey(final View view, final int keyCode, final KeyEvent keyEvent) {
        switch(this.kind) {
            case 0: {
                return CalyneCatalogue.onListKey(this.listView, this.items, this.handler, view, keyCode, keyEvent);
            }
            case 1: {
                return ChoixFiltreKt.onFiltreKey(this.listView, this.items, this.handler, view, keyCode, keyEvent);
            }
            case 2: {
                return ChoixFiltreKt.onCategorieKey(this.listView, this.items, this.handler, view, keyCode, keyEvent);
            }
            // Any kind above 2 uses the film-versions handler, which needs items to be an
            // ArrayList; another List type throws ClassCastException here.
            default: {
                return FilmVersionsKt.handleListKey(this.listView, ((ArrayList)this.items), this.handler, view, keyCode, keyEvent);
            }
        }
    }
}
