/*
 * Requeries the owner's cursor when observed content changes and stores requery()'s result in the
 * owner's dataValid flag. It does nothing unless autoRequery is on and the cursor is non-null and
 * open.
 */
package unnamed;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;

public final class CursorRefreshObserver extends ContentObserver {
    public final CursorHost owner;

    public CursorRefreshObserver(CursorHost owner) {
        // The no-argument Handler binds to the constructing thread's Looper, so onChange runs on
        // that thread.
        super(new Handler());
        this.owner = owner;
    }

    @Override
    public final void onChange(boolean selfChange) {
        CursorState cursorState = this.owner;
        if (cursorState.autoRequery) {
            Cursor cursor = cursorState.cursor;
            if (cursor != null && !cursor.isClosed()) {
                cursorState.dataValid = cursorState.cursor.requery();
            }
        }
    }

    @Override
    public final boolean deliverSelfNotifications() {
        // Returning true makes change notifications this observer triggers itself also lead to a
        // requery.
        return true;
    }
}
