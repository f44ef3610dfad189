/*
 * Builds and shows a dialog that edits an existing subscription: the address always, and the
 * identifier and password only when the provider is Xtream. Values come from on-screen fields or
 * from a phone-side form. Every path ends in save: the editor action on the last field, and the
 * phone form's validate button or received fields. A ContextHolder is shared by the callbacks and
 * gets the dialog only after it is created. save validates the values, closes the dialog, and
 * calls the page's modify callback only when something changed.
 */
package com.quavolix.app.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quavolix.app.epgcore.EpgSourceSettings;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.saisiemobile.FenetreSaisie;
import com.quavolix.app.saisiemobile.FormulaireChamps;
import com.quavolix.app.ui.common.DialogButtons;
import com.quavolix.app.ui.common.OuvertureUniqueKt;

import java.util.Map;

import java.util.List;
import unnamed.ContextHolder;
import unnamed.EqualsUtil;
import unnamed.ListUtilsKt;
import unnamed.StringUtils;
import kotlin.Unit;

// QuavoLix — modifier (adresse / identifiant / mot de passe) un abonnement
// existant, depuis la télécommande ou via le formulaire de saisie du téléphone.
public final class AdresseFournisseurKt {
    public static final void changerAdresseDialog(SettingsPage page, SettingsPage.ProviderOption provider) {
        final Tr tr = Tr.INSTANCE;
        // Only the address field always exists; the identifier and password fields are null for
        // non-Xtream providers, and every later step checks for that null.
        EditText champAdresse = createChamp(page, tr.t("Adresse : http://…"), 17, provider.getAdresseModifiable());
        EditText champIdentifiant = provider.getXtream() ? createChamp(page, tr.t("Identifiant"), 524289, provider.getIdentifiant()) : null;
        // The hint asks for the password when getMotDePasseManquant is true, the same condition
        // under which save makes the password required.
        EditText champMotDePasse = provider.getXtream() ? createChamp(page, provider.getMotDePasseManquant() ? tr.t("Mot de passe (à saisir)") : tr.t("Mot de passe"), 524433, provider.getMotDePasse()) : null;
        (champMotDePasse == null ? champAdresse : champMotDePasse).setImeOptions(6);
        // The callbacks below capture this holder before the dialog exists; its dialog is filled
        // in only after create.
        ContextHolder contextHolder = new ContextHolder();
        // The phone-form fields use the keys "adresse", "identifiant" and "mdp", which are the
        // same keys fillAndSave reads back.
        List listBuilder = ListUtilsKt.createListBuilder();
        listBuilder.add(new FormulaireChamps.Champ("adresse", tr.t("Adresse du fournisseur"), null, false, false, false, 44, null));
        if (provider.getXtream()) {
            listBuilder.add(new FormulaireChamps.Champ("identifiant", tr.t("Identifiant"), null, false, false, false, 44, null));
            // The fifth argument follows getMotDePasseManquant, like the required-password rule
            // applied in save.
            listBuilder.add(new FormulaireChamps.Champ("mdp", tr.t("Mot de passe"), null, false, provider.getMotDePasseManquant(), false, 36, null));
        }
        List unmodifiableList = ListUtilsKt.build(listBuilder);
        String title = tr.t("Modifier l’abonnement");
        String message = tr.t("Tapez ici l’information demandée : elle est envoyée à la télé.");
        FormulaireChamps formulaireChamps = new FormulaireChamps(title, message, unmodifiableList, null, null, null, 56, null);

        // Saisie depuis le téléphone : valider, annuler, ou champs reçus.
        FenetreSaisie fenetreSaisie = FenetreSaisie.INSTANCE;
        // Validate runs save, cancel only dismisses the dialog, and a received map of fields goes
        // to fillAndSave.
        FenetreSaisie.Bas bas = fenetreSaisie.bas(page.getActivity$app(), formulaireChamps,
                () -> {
                    save(champAdresse, champIdentifiant, champMotDePasse, provider, contextHolder, page);
                    return Unit.INSTANCE;
                },
                () -> {
                    ((AlertDialog) contextHolder.value).dismiss();
                    return Unit.INSTANCE;
                },
                champsRecus -> fillAndSave(champAdresse, champIdentifiant, champMotDePasse, provider, contextHolder, page, (Map) champsRecus));

        DialogButtons dialogButtons = DialogButtons.INSTANCE;
        // The title is formatted with the provider name, and the explanatory message is chosen by
        // the Xtream flag.
        AlertDialog.Builder builder = dialogButtons.builder(page.getActivity$app()).setTitle(tr.f("Modifier · %1$s", provider.getName())).setMessage(tr.t(provider.getXtream() ? "Changez l’adresse, l’identifiant ou le mot de passe de cet abonnement (après une sauvegarde restaurée, le mot de passe est à saisir). Vos favoris, votre historique et vos réglages sont conservés ; rien n’est téléchargé tant que vous n’avez pas lancé « Mettre à jour »." : "Changez l’adresse si votre fournisseur en a une nouvelle. Vos favoris, votre historique et vos réglages sont conservés ; rien n’est téléchargé tant que vous n’avez pas lancé « Mettre à jour »."));

        // Fields are stacked in the order address, identifier, password, with the phone-form view
        // last.
        LinearLayout linearLayout = new LinearLayout(page.getActivity$app());
        linearLayout.setOrientation(1);
        linearLayout.setPadding(48, 0, 48, 0);
        linearLayout.addView(champAdresse);
        if (champIdentifiant != null) {
            linearLayout.addView(champIdentifiant);
        }
        if (champMotDePasse != null) {
            linearLayout.addView(champMotDePasse);
        }
        linearLayout.addView(bas.getVue());
        AlertDialog dialog = builder.setView(linearLayout).create();
        // This must be set before any callback runs, because save and cancel cast and dismiss
        // contextHolder.value.
        contextHolder.value = dialog;
        (champMotDePasse == null ? champAdresse : champMotDePasse).setOnEditorActionListener((view, actionId, event) -> {
            // Returning true marks the editor action as handled after saving.
            save(champAdresse, champIdentifiant, champMotDePasse, provider, contextHolder, page);
            return true;
        });

        // The phone-side form is stopped on every close, whether by save, cancel or back.
        dialog.setOnDismissListener(di -> bas.arreter());
        // Styling, the phone-form styling and the widening run after showUnique, so they act on a
        // dialog that is already shown.
        OuvertureUniqueKt.showUnique(dialog);
        Activity activity = page.getActivity$app();
        dialogButtons.style(activity, dialog);
        bas.styler(page.getActivity$app());
        fenetreSaisie.elargir(page.getActivity$app(), dialog);
    }

    // Un champ de saisie en une ligne.
    private static EditText createChamp(SettingsPage page, String hint, int inputType, String text) {
        EditText rendre = new EditText(page.getActivity$app());
        rendre.setSingleLine(true);
        rendre.setHint(hint);
        rendre.setInputType(inputType);
        rendre.setImeOptions(5);
        rendre.setText(text);
        // Puts the cursor after the prefilled value, so typing appends to it.
        rendre.setSelection(rendre.getText().length());
        return rendre;
    }

    // Vérifie les champs, ferme la fenêtre et n'enregistre que s'il y a un changement.
    private static void save(EditText champAdresse, EditText champIdentifiant, EditText champMotDePasse, SettingsPage.ProviderOption provider, ContextHolder contextHolder, SettingsPage page) {
        Editable texteAdresse = champAdresse.getText();
        // The address is trimmed, and a null text counts as empty, which then fails isValidUrl.
        String adresse = StringUtils.trim(texteAdresse == null ? "" : texteAdresse.toString()).toString();
        // On an invalid address the dialog stays open with the error on the field, and nothing is
        // saved.
        if (!EpgSourceSettings.Companion.isValidUrl(adresse)) {
            champAdresse.setError(Tr.INSTANCE.t("Adresse invalide : elle doit commencer par http:// ou https://"));
            return;
        }
        Editable texteIdentifiant = champIdentifiant == null ? null : champIdentifiant.getText();
        String identifiant = StringUtils.trim(texteIdentifiant == null ? "" : texteIdentifiant.toString()).toString();
        Editable texteMotDePasse = champMotDePasse == null ? null : champMotDePasse.getText();
        // Unlike the address and identifier, the password is not trimmed.
        String motDePasse = texteMotDePasse == null ? "" : texteMotDePasse.toString();
        // Only the first failing check shows an error, and the dialog stays open. An empty
        // identifier is always refused; an empty password is refused only when it is marked
        // missing.
        if (champIdentifiant != null && identifiant.length() == 0) {
            champIdentifiant.setError(Tr.INSTANCE.t("Identifiant obligatoire"));
        } else if (champMotDePasse != null && provider.getMotDePasseManquant() && motDePasse.length() == 0) {
            champMotDePasse.setError(Tr.INSTANCE.t("Mot de passe obligatoire"));
        } else {
            // Un mot de passe laissé vide compte comme inchangé.
            boolean inchange = EqualsUtil.areEqual(adresse, provider.getAdresseModifiable()) && (champIdentifiant == null || EqualsUtil.areEqual(identifiant, provider.getIdentifiant())) && (motDePasse.length() == 0 || motDePasse.equals(provider.getMotDePasse()));
            ((AlertDialog) contextHolder.value).dismiss();
            // Example: same address, same identifier and an empty password give inchange true, so
            // the dialog closes and the callback is not called.
            if (inchange) {
                return;
            }
            // Example: an Xtream provider whose identifier changes from "a" to "b", with an empty
            // password, calls invoke(id, address, "b", null). Non-Xtream providers always pass a
            // null identifier.
            page.getOnModifyProvider$app().invoke(provider.getId(), adresse, champIdentifiant == null ? null : identifiant, motDePasse.length() > 0 ? motDePasse : null);
        }
    }

    // Reporte dans les champs les valeurs reçues du téléphone, puis enregistre.
    private static Unit fillAndSave(EditText champAdresse, EditText champIdentifiant, EditText champMotDePasse, SettingsPage.ProviderOption provider, ContextHolder contextHolder, SettingsPage page, Map map) {
        // A blank value from the phone never overwrites the field, so the TV value is kept.
        String adresse = (String) map.get("adresse");
        if (adresse != null && !StringUtils.isBlank(adresse)) {
            champAdresse.setText(adresse);
        }
        String identifiant = (String) map.get("identifiant");
        if (identifiant != null && !StringUtils.isBlank(identifiant) && champIdentifiant != null) {
            champIdentifiant.setText(identifiant);
        }
        String motDePasse = (String) map.get("mdp");
        // The password only has to be non-empty, so a value of spaces alone is still copied.
        if (motDePasse != null && motDePasse.length() > 0 && champMotDePasse != null) {
            champMotDePasse.setText(motDePasse);
        }
        // save validates the merged values; on an error the dialog stays open with the message on
        // the TV field.
        save(champAdresse, champIdentifiant, champMotDePasse, provider, contextHolder, page);
        return Unit.INSTANCE;
    }
}
