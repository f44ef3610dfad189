/*
 * Routes an editor action from a text field to one of five screen handlers, chosen by a kind byte
 * fixed at construction, with the captured target as the handler's first argument. The handler's
 * boolean is returned to the framework, which treats true as the action being consumed.
 */
package unnamed;

import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.quavolix.app.assistant.EcranBienvenue;
import com.quavolix.app.opensubtitles.OpenSubtitlesDialogs;
import com.quavolix.app.ui.guides.PageMesChainesGuides;
import com.quavolix.app.ui.recherche.EnteteRecherche;
import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.replay.ReplayPageColonnesKt;

public final class EditorActionDispatcher implements TextView.OnEditorActionListener {
    public final byte kind;
    public final Object target;

    /**
     * The target's type must match the kind; case 2 expects an EditText, the other cases expect
     * their screen object.
     */
    public EditorActionDispatcher(Object obj, byte b) {
        this.kind = b;
        this.target = obj;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        byte kind = this.kind;
        Object target = this.target;
        switch (kind) {
            case 0:
                return EcranBienvenue.handleEditorAction((EcranBienvenue) target, textView, i, keyEvent);
            case 1:
                return EnteteRecherche.handleEditorAction((EnteteRecherche) target, textView, i, keyEvent);
            case 2:
                return OpenSubtitlesDialogs.handleEditorAction((EditText) target, textView, i, keyEvent);
            case 3:
                return PageMesChainesGuides.handleEditorAction((PageMesChainesGuides) target, textView, i, keyEvent);
            // Kind 4 and any unlisted byte value both reach the replay handler.
            default:
                return ReplayPageColonnesKt.handleEditorAction((ReplayPage) target, textView, i, keyEvent);
        }
    }
}
