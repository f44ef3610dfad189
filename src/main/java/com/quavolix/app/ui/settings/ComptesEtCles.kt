/*
 * Builds the accounts-and-keys section of the settings page and its dialogs, all as extensions on
 * SettingsPage. comptesEtCles lays out the key groups and two action rows. One row opens a help
 * dialog with steps and a QR code. The other opens a dialog hosting an entry form that is filled
 * in on a phone. Values submitted from the phone pass through enregistrerClesRecues, which stores
 * each non-blank field, shows a summary and redraws the page so the reminder rows built by
 * rappelCleTmdb and rappelCleOpenSubtitles show the new state.
 */
package com.quavolix.app.ui.settings

import android.app.AlertDialog
import android.widget.ImageView
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings
import com.quavolix.app.saisiemobile.FenetreSaisie
import com.quavolix.app.saisiemobile.FormulaireChamps
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique

/**
 * Saisie des clés sur le téléphone : le formulaire s’ouvre à distance et les
 * valeurs reçues sont enregistrées ici.
 */
private fun SettingsPage.clesAuTelephone() {
    // Declared before it is assigned because the form callbacks below close over it. It is set at
    // the create call, and the callbacks can only fire once the dialog is shown; a callback
    // running earlier would throw on the uninitialized variable.
    lateinit var dialog: AlertDialog
    // The field ids such as "tmdb" and "os_cle" are the keys later looked up in the received map,
    // so renaming one here needs the same change in enregistrerClesRecues.
    val formulaire =
        FormulaireChamps(
            Tr.t("Comptes et clés"),
                Tr.t(
                    "Collez les clés que vous voulez enregistrer ; laissez vide ce qui ne change pas.",
                ),
                listOf(
                    FormulaireChamps.Champ(
                        "tmdb",
                        Tr.t("Clé TMDB"),
                        Tr.t("Clé API (v3) ou jeton de lecture (v4)"),
                        false, true, false,
                    ),
                    FormulaireChamps.Champ("os_cle", Tr.t("Clé OpenSubtitles"), "", false, true, false),
                    FormulaireChamps.Champ("os_identifiant", Tr.t("Identifiant OpenSubtitles"), "", false, true, false),
                    FormulaireChamps.Champ(
                        "os_mot_de_passe",
                        Tr.t("Mot de passe OpenSubtitles"),
                        "", true, true, false,
                    ),
                ),
                null, null, emptyMap(),
        )
    // The first two callbacks only close the dialog. The last one receives the submitted values,
    // closes the dialog, then saves them.
    val bas =
        FenetreSaisie.bas(
            activity,
            formulaire,
            { dialog.dismiss() },
            { dialog.dismiss() },
        ) { valeurs: Map<String, String> ->
            dialog.dismiss()
            // La page des réglages a pu être libérée entre-temps.
            if (!released) enregistrerClesRecues(valeurs)
        }
    val builder =
        DialogButtons
            .builder(activity)
            .setTitle(Tr.t("Tapez vos clés sur le téléphone"))
    val encart =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 0, 48, 0)
            addView(bas.vue)
        }
    dialog = builder.setView(encart).create()
    // Every dismissal, whether from a callback, the back key or another path, stops the form
    // through this listener, so none leaves it running.
    dialog.setOnDismissListener { bas.arreter() }
    dialog.showUnique()
    // Styling and widening come after showing because an AlertDialog creates its buttons and
    // window layout only when shown.
    DialogButtons.style(activity, dialog)
    bas.styler(activity)
    FenetreSaisie.elargir(activity, dialog)
}

/**
 * Enregistre chaque clé remplie reçue depuis le formulaire téléphone, puis
 * affiche un résumé de ce qui a été reçu.
 */
private fun SettingsPage.enregistrerClesRecues(valeurs: Map<String, String>) {
    // Collects the labels of the saved fields for the summary, in the fixed order TMDB key,
    // OpenSubtitles key, username, password.
    val recues = mutableListOf<String>()
    // Missing or blank fields are skipped, so an empty field leaves the stored value untouched.
    // Example: {"tmdb": "  abc ", "os_cle": ""} stores "abc" as the TMDB key, skips os_cle, and
    // the summary reads "Enregistré : clé TMDB."
    valeurs["tmdb"]?.trim()?.takeIf { it.isNotEmpty() }?.let {
        store.setTmdbApiKey(it)
        recues += Tr.t("clé TMDB")
    }
    val os = OpenSubtitlesSettings(activity)
    valeurs["os_cle"]?.trim()?.takeIf { it.isNotEmpty() }?.let {
        // A failure here is logged through Erreurs.noter and does not stop the remaining fields
        // from being processed.
        runCatching { os.setApiKey(it) }.onFailure {
            Erreurs.noter("settings", "enregistrer la clé OpenSubtitles reçue", it)
        }
        recues += Tr.t("clé OpenSubtitles")
    }
    valeurs["os_identifiant"]?.trim()?.takeIf { it.isNotEmpty() }?.let {
        runCatching { os.setUsername(it) }.onFailure {
            Erreurs.noter("settings", "enregistrer l'identifiant OpenSubtitles reçu", it)
        }
        recues += Tr.t("identifiant OpenSubtitles")
    }
    // Unlike the other fields, the password is not trimmed, so surrounding spaces are kept as
    // typed; only an empty string is skipped.
    valeurs["os_mot_de_passe"]?.takeIf { it.isNotEmpty() }?.let {
        runCatching { os.setPassword(it) }.onFailure {
            Erreurs.noter("settings", "enregistrer le mot de passe OpenSubtitles reçu", it)
        }
        recues += Tr.t("mot de passe OpenSubtitles")
    }
    val resume =
        if (recues.isEmpty()) {
            Tr.t("Rien de nouveau n’a été tapé.")
        } else {
            Tr.f("Enregistré : %1\$s.", recues.joinToString(", "))
        }
    DialogButtons
        .builder(activity)
        .setTitle(Tr.t("Comptes et clés"))
        .setMessage(resume)
        .setPositiveButton(Tr.t("OK"), null)
        .show()
    // Les réglages refletent les nouveaux etats (ex: "pas de cle" -> "enregistree").
    redrawKeepingFocus()
}

/**
 * Section « Comptes et clés » des réglages.
 */
internal fun SettingsPage.comptesEtCles() {
    // The call order here is the on-screen order of the section.
    tmdbGroup()
    onlineSubtitlesGroup(this)
    actionRow(
        label = Tr.t("Obtenir une clé OpenSubtitles gratuite"),
        subtitle = Tr.t("Étapes et QR code à scanner avec votre téléphone."),
        buttonText = Tr.t("Voir"),
        onClick = { aideCleOpenSubtitles() },
    )
    // Réglages qui se font depuis le téléphone.
    groupTitle(Tr.t("SUR LE TÉLÉPHONE"))
    actionRow(
        label = Tr.t("Tapez vos clés sur le téléphone"),
        subtitle =
            Tr.t(
                "Scannez : une page s’ouvre sur votre téléphone, vous collez la clé, elle arrive ici. Aucune saisie à la télécommande.",
            ),
        buttonText = Tr.t("Ouvrir"),
        true,
        onClick = { clesAuTelephone() },
    )
}

/**
 * Dialogue d’aide « Obtenir une clé OpenSubtitles gratuite » : les 3 étapes
 * numérotées, un QR code de l’adresse du site (à scanner avec le téléphone)
 * et l’adresse en clair.
 */
private fun SettingsPage.aideCleOpenSubtitles() {
    val vue =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 0, 48, 0)
        }
    vue.addView(
        note(
            buildString {
                append(Tr.t("1. Créez un compte gratuit sur opensubtitles.com."))
                append("\n")
                append(Tr.t("2. Profil › API consumers › New consumer."))
                append("\n")
                append(Tr.t("3. Copiez la clé, puis « Tapez vos clés sur le téléphone » ou « Clé OpenSubtitles »."))
            },
        ),
    )
    val urlOpenSubtitles = "https://www.opensubtitles.com"
    // qrBitmap can return null, and then only the numbered steps and the plain address appear. The
    // bitmap and its view use the same size, so the code is shown without scaling.
    val qr = qrBitmap(this, urlOpenSubtitles, ui.vh(0.30f))
    if (qr != null) {
        vue.addView(
            ImageView(activity).apply { setImageBitmap(qr) },
            LinearLayout.LayoutParams(ui.vh(0.30f), ui.vh(0.30f)).apply { topMargin = ui.vh(0.012f) },
        )
    }
    vue.addView(note(urlOpenSubtitles))
    DialogButtons
        .builder(activity)
        .setTitle(Tr.t("Obtenir une clé OpenSubtitles gratuite"))
        .setView(vue)
        .setPositiveButton(Tr.t("OK"), null)
        .show()
}

/**
 * Ligne de rappel de la clé TMDB : état de la clé et bouton « Ouvrir ».
 */
internal fun SettingsPage.rappelCleTmdb() {
    // The label reflects whether a TMDB key is stored at the moment the row is built. Both
    // reminder rows open the same card index through cartes.
    actionRow(
        label = if (store.tmdbApiKey() != null) Tr.t("Clé TMDB : enregistrée") else Tr.t("Clé TMDB : pas de clé"),
        subtitle =
            Tr.t(
                "Les fiches des films et séries (résumés, acteurs, photos) viennent de TMDB. La clé se règle dans Comptes et clés.",
            ),
        buttonText = Tr.t("Ouvrir"),
        onClick = { cartes.ouvrir(2) },
    )
}

/**
 * Ligne de rappel de la clé OpenSubtitles : état de la clé et bouton « Ouvrir ».
 */
internal fun SettingsPage.rappelCleOpenSubtitles() {
    // hasKey is read once when the row is built, so the label changes only after a redraw, such as
    // the one enregistrerClesRecues triggers.
    val present = OpenSubtitlesSettings(activity).hasKey()
    actionRow(
        label = if (present) Tr.t("Sous-titres en ligne : clé enregistrée") else Tr.t("Sous-titres en ligne : pas de clé"),
        subtitle =
            Tr.t(
                "Quand un film n’a pas de sous-titres, quavoLix les cherche sur OpenSubtitles. La clé et le compte se règlent dans Comptes et clés.",
            ),
        buttonText = Tr.t("Ouvrir"),
        onClick = { cartes.ouvrir(2) },
    )
}
