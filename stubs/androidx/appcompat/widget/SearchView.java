/*
 * Stand-in for androidx.appcompat's SearchView (appcompat is not served here): a plain row with a
 * query field and the fields and hooks the project's search listeners read and call. The hooks
 * that refresh the library's own buttons and suggestions do nothing here.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;

public class SearchView extends LinearLayout {
    /** The query text field. */
    public EditText A;
    /** Two views the query watcher shows or hides as the query changes. */
    public View F;
    public View H;
    /** Flags the query watcher reads before showing F or H. */
    public boolean b0;
    public boolean i0;
    /** The suggestions adapter, or null. */
    public CursorAdapter c0;
    /** The last query text seen. */
    public CharSequence j0;
    /** Told when the query field gains or loses focus. */
    public View.OnFocusChangeListener mOnQueryTextFocusChangeListener;

    public SearchView(Context context) {
        super(context);
        A = new EditText(context);
        F = new View(context);
        H = new View(context);
        addView(A);
    }

    public void n(int position) {
    }

    public void q() {
    }

    public void r() {
    }

    public void t() {
    }

    public void u(boolean hasText) {
    }
}
