/*
 * Shows a dialog with one text field prefilled with the current value and hands the trimmed text
 * to the caller's action when Enregistrer is pressed.
 */
package com.quavolix.app.telephone.reglages;

import android.text.InputType;
import android.widget.EditText;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.ui.common.DialogButtons;

import kotlin.jvm.functions.Function1;
import unnamed.StringUtils;

// La petite boîte de saisie d'une clé ou d'un compte.
public final class SaisieCle {

    public static final SaisieCle INSTANCE = new SaisieCle();

    private SaisieCle() {
    }

    public final void ouvrir(CadreTelephone cadre, String titre, String valeurActuelle, Function1 action) {
        final EditText champ = new EditText(cadre.getActivity());

        // A null current value opens an empty field.
        champ.setText(valeurActuelle != null ? valeurActuelle : "");
        champ.setSingleLine(true);
        // Suggestions are off so the keyboard does not offer words while a key or account name is
        // typed.
        champ.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        champ.setPadding(cadre.getKit().dp(16), cadre.getKit().dp(12), cadre.getKit().dp(16), cadre.getKit().dp(12));


        DialogButtons.INSTANCE.builder(cadre.getActivity())
                .setTitle(titre)
                .setView(champ)
                .setPositiveButton(Tr.INSTANCE.t("Enregistrer"), (dialogue, which) -> {
                    // Only Enregistrer calls action, with surrounding spaces removed; an emptied
                    // field passes an empty string, and Annuler closes without calling it.
                    action.invoke(StringUtils.trim(champ.getText().toString()).toString());
                }
                )
                .setNegativeButton(Tr.INSTANCE.t("Annuler"), null)
                .show();
    }
}
