/*
 * A Runnable that performs one of three keyboard actions on a ConnectionPage and its EditText,
 * chosen by the mode byte given at construction, so one class can serve several deferred tasks.
 */
package unnamed;

import android.widget.EditText;

import com.quavolix.app.ui.connection.ConnectionPage;
import com.quavolix.app.ui.connection.ConnectionPageFormulaireKt;
import com.quavolix.app.ui.connection.ConnectionPageOutilsKt;

public final class ConnectionRunnable implements Runnable {
    public final byte mode;
    public final EditText text;
    public final ConnectionPage page;

    public ConnectionRunnable(ConnectionPage connectionPage, EditText editText, byte i) {
        this.mode = i;
        this.page = connectionPage;
        this.text = editText;
    }

    @Override
    public final void run() {
        // Mode 0 runs the editor-action handler and mode 1 the posted variant; every other value
        // falls through to the plain showKeyboard helper in ConnectionPageOutilsKt.
        switch (this.mode) {
            case 0:
                ConnectionPageFormulaireKt.onEditorActionShowKeyboard(this.page, this.text);
                return;
            case 1:
                ConnectionPageFormulaireKt.postShowKeyboard(this.page, this.text);
                return;
            default:
                ConnectionPageOutilsKt.showKeyboard(this.page, this.text);
                return;
        }
    }
}
