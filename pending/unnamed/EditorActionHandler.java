/*
 * Receives editor actions from a TextView and forwards the view, action id and key event, together
 * with values captured at construction, to one of two static handlers. The handler's boolean is
 * returned as the listener result, telling the TextView whether the action was consumed. The first
 * constructor sets kind 0 for AdresseFournisseurKt with three EditTexts, a
 * SettingsPage.ProviderOption and its SettingsPage. The second sets kind 1 for
 * OpenSubtitlesDialogs with an OpenSubtitlesSettings, two EditTexts, an Activity and a Function0.
 * The same fields hold different types per kind, so the kind and the field contents must always
 * come from the same constructor.
 */
package unnamed;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.quavolix.app.opensubtitles.OpenSubtitlesDialogs;
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.ui.settings.AdresseFournisseurKt;
import com.quavolix.app.ui.settings.SettingsPage;
import kotlin.jvm.functions.Function0;

public final class EditorActionHandler implements TextView.OnEditorActionListener {
    public final byte kind;
    public final EditText firstEdit;
    public final EditText secondEdit;
    /**
     * An EditText for kind 0 and an OpenSubtitlesSettings for kind 1.
     */
    public final Object primary;
    /**
     * A SettingsPage.ProviderOption for kind 0 and an Activity for kind 1.
     */
    public final Object secondary;
    public final ContextHolder holder;
    /**
     * A SettingsPage for kind 0 and a Function0 for kind 1.
     */
    public final Object owner;

    public EditorActionHandler(EditText editText, EditText editText2, EditText editText3, SettingsPage.ProviderOption providerOption, ContextHolder contextHolder, SettingsPage settingsPage) {
        // Pins kind 0 so onEditorAction casts primary, secondary and owner back to the types
        // stored here.
        this.kind = (byte) 0;
        this.firstEdit = editText;
        this.secondEdit = editText2;
        this.primary = editText3;
        this.secondary = providerOption;
        this.holder = contextHolder;
        this.owner = settingsPage;
    }

    @Override // android.widget.TextView.OnEditorActionListener
    public final boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
        byte kind = this.kind;
        Object owner = this.owner;
        Object secondary = this.secondary;
        Object primary = this.primary;
        switch (kind) {
            case 0:
                // The view, action id and key event arrive last, after all captured values, in the
                // order the handler declares.
                return AdresseFournisseurKt.bindAdresseFournisseurControls$lambda$4$lambda$3(firstEdit, secondEdit, (EditText) primary, (SettingsPage.ProviderOption) secondary, holder, (SettingsPage) owner, view, i, keyEvent);
            default:
                return OpenSubtitlesDialogs.onOpenSubtitlesLoginDialog$lambda$15((OpenSubtitlesSettings) primary, firstEdit, secondEdit, (Activity) secondary, holder, (Function0) owner, view, i, keyEvent);
        }
    }

    public EditorActionHandler(OpenSubtitlesSettings openSubtitlesSettings, EditText editText, EditText editText2, Activity activity, ContextHolder contextHolder, Function0 callable0) {
        // Pins kind 1, which routes to the OpenSubtitles handler and casts the shared fields to
        // the types stored here.
        this.kind = (byte) 1;
        this.primary = openSubtitlesSettings;
        this.firstEdit = editText;
        this.secondEdit = editText2;
        this.secondary = activity;
        this.holder = contextHolder;
        this.owner = callable0;
    }
}
