/*
 * Runs one of two actions on a stored SearchView: kind 0 calls its r method, and any other kind
 * passes null to swapCursor on the object held in c0.
 */
package unnamed;

import androidx.appcompat.widget.SearchView;

public final class SearchCloseTask implements Runnable {
    public SearchCloseTask(SearchView view, byte kind) {
        this.kind = kind;
        this.searchView = view;
    }

    @Override
    public final void run() {
        byte kind = this.kind;
        SearchView view = this.searchView;
        switch (kind) {
            case 0:
                view.r();
                return;
            default:
                CursorState cursorState = view.c0;
                // A null or non-CursorHost value fails the instanceof test and is left alone.
                if (cursorState instanceof CursorHost) {
                    cursorState.swapCursor(null);
                    return;
                }
                return;
        }
    }

    public final byte kind;
    public final SearchView searchView;
}
