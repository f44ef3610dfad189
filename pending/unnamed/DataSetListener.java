/*
 * Forwards data-set change events to one of two owners chosen by kind. Kind 0 treats the owner as
 * a CursorHost, copies the validity into its dataValid flag and then notifies it. Any other kind
 * treats the owner as a DropdownMenu, which is refreshed while showing on a change and dismissed
 * on invalidation.
 */
package unnamed;

import android.database.DataSetObserver;

public final class DataSetListener extends DataSetObserver {
    public final byte kind;
    public final Object owner;

    public DataSetListener(Object owner, byte kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onChanged() {
        byte kind = this.kind;
        Object owner = this.owner;
        // A kind that does not match the owner's real type fails here with a ClassCastException.
        switch (kind) {
            case 0:
                ((CursorHost) owner).dataValid = true;
                ((CursorHost) owner).notifyDataSetChanged();
                return;
            default:
                if (((DropdownMenu) owner).menu.isShowing()) {
                    ((DropdownMenu) owner).refreshMenu();
                    return;
                }
                return;
        }
    }

    @Override
    public final void onInvalidated() {
        byte kind = this.kind;
        Object owner = this.owner;
        switch (kind) {
            case 0:
                ((CursorHost) owner).dataValid = false;
                ((CursorHost) owner).notifyDataSetInvalidated();
                return;
            default:
                ((DropdownMenu) owner).dismiss();
                return;
        }
    }
}
