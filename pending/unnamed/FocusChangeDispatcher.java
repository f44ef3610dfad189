/*
 * Routes focus changes for one button on a ConnectionPage to a handler chosen by mode. Mode 0 goes
 * to onDeleteButtonFocusChanged, 1 to onSecondaryButtonFocusChanged, and any other value to
 * onConnectButtonFocusChanged. Each handler gets the page and button captured at construction,
 * plus the view and focus flag from the event.
 */
package unnamed;

import android.view.View;
import android.widget.Button;

import com.quavolix.app.ui.connection.ConnectionPage;
import com.quavolix.app.ui.connection.ConnectionPageFormulaireKt;

public final class FocusChangeDispatcher implements View.OnFocusChangeListener {
    public final byte mode;
    public final ConnectionPage page;
    public final Button button;

    public FocusChangeDispatcher(final ConnectionPage page,
                                 final Button button,
                                 final byte mode) {
        this.mode = mode;
        this.page = page;
        this.button = button;
    }

    @Override
    public final void onFocusChange(final View view, final boolean hasFocus) {
        // Any mode outside 0 and 1, including a negative byte, falls to the connect handler.
        switch (mode) {
            case 0:
                ConnectionPageFormulaireKt
                        .onDeleteButtonFocusChanged(this.page, this.button,
                                view, hasFocus);
                break;

            case 1:
                ConnectionPageFormulaireKt
                        .onSecondaryButtonFocusChanged(this.page, this.button,
                                view, hasFocus);
                break;

            default:
                ConnectionPageFormulaireKt
                        .onConnectButtonFocusChanged(this.page, this.button,
                                view, hasFocus);
                break;
        }
    }
}
