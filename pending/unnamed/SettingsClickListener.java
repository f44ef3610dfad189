/*
 * One click listener serves three settings actions, chosen by kind. Kind 0 forwards a PIN entry to
 * ParentalLock, kind 1 forwards a code entry to ProfilsGestion, and any other value forwards a row
 * click to LignesCourtesKt. The fields are typed loosely and cast back in onClick, so each kind
 * stores different objects in the same slots.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.parental.ParentalLock;
import com.quavolix.app.profils.ProfilsGestion;
import com.quavolix.app.ui.settings.LignesCourtesKt;
import com.quavolix.app.ui.settings.PanneauDetail;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class SettingsClickListener implements View.OnClickListener {
    public final byte kind;
    /**
     * Holds an Activity for kinds 0 and 1, but an Function1 for the row-click form; onClick
     * casts it according to kind.
     */
    public final Object activity;
    public final Function1 callback;
    /**
     * Holds an AlertDialog for kinds 0 and 1 and a Function0 for kind 2.
     */
    public final Object dialog;
    /**
     * Holds an EditText for kinds 0 and 1 and a PanneauDetail for kind 2; anchorView likewise
     * holds a TextView or a LinearLayout.
     */
    public final Object detail;
    public final View anchorView;
    public final String label;
    public final String value;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ParentalLock.submitPinFromClick((EditText) this.detail, (TextView) this.anchorView, this.label, (AlertDialog) this.dialog, this.callback, (Activity) this.activity, this.value, view);
                return;
            case 1:
                ProfilsGestion.validerCode((EditText) this.detail, (TextView) this.anchorView, this.label, (AlertDialog) this.dialog, this.callback, (Activity) this.activity, this.value, view);
                return;
            default:
                LignesCourtesKt.ligneClick(this.callback, (PanneauDetail) this.detail, (LinearLayout) this.anchorView, this.label, this.value, (Function0) this.dialog, (Function1) this.activity, view);
                return;
        }
    }

    /**
     * Row-click form. It always sets kind 2, so onClick takes the default branch, whose casts
     * match these argument types.
     */
    public SettingsClickListener(Function1 callback, PanneauDetail panneauDetail, LinearLayout linearLayout, String str, String str2, Function0 clickAction, Function1 actionCallback) {
        this.kind = (byte) 2;
        this.callback = callback;
        this.detail = panneauDetail;
        this.anchorView = linearLayout;
        this.label = str;
        this.value = str2;
        this.dialog = clickAction;
        this.activity = actionCallback;
    }

    /**
     * Dialog form. The caller passes kind 0 or 1, because any other value reaches the default
     * branch, whose casts expect the row-click objects.
     */
    public SettingsClickListener(byte kind, Function1 callback, Activity activity, AlertDialog alertDialog, EditText editText, TextView view, String label, String value) {
        this.kind = kind;
        this.detail = editText;
        this.anchorView = view;
        this.label = label;
        this.dialog = alertDialog;
        this.callback = callback;
        this.activity = activity;
        this.value = value;
    }
}
