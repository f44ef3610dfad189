/*
 * Keeps a SearchView's stored query and its visible controls in step with the text field as the
 * user types. Only onTextChanged does any work; the other two callbacks are empty.
 */
package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.SearchView;

public final class SearchTextWatcher implements TextWatcher {
    public final SearchView searchView;

    public SearchTextWatcher(SearchView view) {
        this.searchView = view;
    }


    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }


    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        SearchView searchView = this.searchView;
        // j0 is refreshed from A before the empty check, so the check and the later calls see the
        // current text.
        searchView.j0 = searchView.A.getText();
        boolean isEmpty = TextUtils.isEmpty(searchView.j0);
        // u is passed true only when the text is non-empty.
        searchView.u(!isEmpty);
        // 8 is View.GONE and 0 is View.VISIBLE: when i0 is set, b0 is clear and the text is empty,
        // F is hidden and H shown; otherwise H is hidden.
        int i = 8;
        if (searchView.i0 && !searchView.b0 && isEmpty) {
            searchView.F.setVisibility(8);
            i = 0;
        }
        searchView.H.setVisibility(i);
        searchView.q();
        searchView.t();
        s.toString();
    }

    @Override
    public final void afterTextChanged(Editable editable) {
    }
}
