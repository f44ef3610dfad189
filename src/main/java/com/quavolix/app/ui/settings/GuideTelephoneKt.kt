/*
 * Builds the guide part of the settings page: a dialog that adds a personal XMLTV guide into the
 * first free slot of two, the guide status rows, and a row that opens the country guides page. The
 * add dialog can be filled on the TV through two EditTexts or through the FenetreSaisie form. Both
 * paths end in one local save function, which validates the address, finds a slot again, stores
 * the guide, closes the dialog and reapplies the sources. The status rows rely on page.luEnFond
 * returning null while its background read is still running.
 */
@file:JvmName("GuideTelephoneKt")
package com.quavolix.app.ui.settings

import android.app.AlertDialog
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.epgcore.EtatGuide
import com.quavolix.app.epgcore.EtatGuideManagerKt.etatGuide
import com.quavolix.app.i18n.Tr
import com.quavolix.app.saisiemobile.FenetreSaisie
import com.quavolix.app.saisiemobile.FormulaireChamps
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique
import com.quavolix.app.ui.guides.PageMesGuides

/**
 * Ajoute un guide personnel (nom + adresse XMLTV) dans le premier emplacement
 * libre, saisi sur la télé ou par le formulaire de [FenetreSaisie], avec un
 * « Tester » qui fait essayer l'adresse par [EpgManager.testGuideUrl].
 */
fun saisirGuideAuTelephone(page: SettingsPage, epg: EpgManager, ids: ConnectionProfile) {
    // Checked before anything is built, so a user with both slots full gets an explanation instead
    // of a form that could never save.
    if (emplacementLibre(page, epg) == null) {
        DialogButtons.builder(page.activity)
            .setTitle(Tr.t("Les deux emplacements sont pris"))
            .setMessage(
                Tr.t("Retirez d’abord un des deux guides personnels (« Modifier » puis « Retirer »), puis recommencez.")
            )
            .setPositiveButton(Tr.t("OK"), null)
            .show()
        return
    }
    val nomEt = EditText(page.activity).apply {
        setSingleLine(true)
        hint = Tr.t("Nom (ex. : Guide Suisse)")
    }
    val adresseEt = EditText(page.activity).apply {
        setSingleLine(true)
        hint = Tr.t("Adresse : https://…/guide.xml.gz")
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
    }
    val status = TextView(page.activity).also { page.ui.textPx(it, 0.016f) }
    // lateinit because enregistrerGuide and the FenetreSaisie callbacks refer to the dialog before
    // it is created further down; they only run once it is shown.
    lateinit var dialog: AlertDialog

    /**
     * Inscrit le guide au premier emplacement libre, ferme la fenêtre et
     * applique la nouvelle source ; sinon affiche la raison du refus.
     */
    fun enregistrerGuide(nom: String, adresse: String) {
        val refus = adresseInvalide(adresse)
        if (refus != null) {
            status.text = refus as CharSequence
            return
        }
        // The free slot is looked up again at save time rather than reusing the result of the
        // first check.
        val slot = emplacementLibre(page, epg)
        if (slot == null) {
            status.text = Tr.t("Les deux emplacements sont pris.")
            return
        }
        epg.sourceSettings.setCustom(slot, nom, adresse)
        dialog.dismiss()

        // The key of the slot just filled is passed, so applyGuideSources knows which source is
        // new.
        page.applyGuideSources(epg, ids, EpgSourceSettings.customKey(slot))
        // Once the page is released, the section is not redrawn and focus is not moved.
        if (page.released) return
        page.showSection(page.section)
        page.focusOptions()
    }

    val champs = FormulaireChamps(
        Tr.t("Guide personnel"),
        Tr.t(
            "Collez l’adresse du guide (.xml, .xml.gz ou .zip contenant un fichier XML), " +
                "testez-la, puis envoyez-la à la télé."
        ),
        listOf(
            FormulaireChamps.Champ("nom", Tr.t("Nom du guide"), "", false, false, false),
            FormulaireChamps.Champ(
                "adresse", Tr.t("Adresse du guide"), "https://…/guide.xml.gz", false, true, false,
            ),
        ),
        // « Tester » : la raison du refus, sinon le résultat de l'essai de l'adresse.
        { it: Map<String, String> ->
            val adresse = it["adresse"].orEmpty().trim()
            // An invalid address returns the refusal text without calling testGuideUrl, so only
            // valid addresses are tried.
            adresseInvalide(adresse) ?: epg.testGuideUrl(adresse, 25_000L)
        },
        { it: Map<String, String> -> adresseInvalide(it["adresse"].orEmpty()) },
        emptyMap(),
    )

    val bas = FenetreSaisie.bas(
        page.activity,
        champs,
        {
            // Null text becomes an empty string, which adresseInvalide then refuses.
            val nom = nomEt.text?.toString()?.trim().orEmpty()
            val adresse = adresseEt.text?.toString()?.trim().orEmpty()
            enregistrerGuide(nom, adresse)
        },
        { dialog.dismiss() },
    ) { modifier: Map<String, String> ->
        if (!page.released) {
            // Values sent from the form take the same save path as the TV buttons, but only while
            // the page is still alive.
            enregistrerGuide(modifier["nom"].orEmpty(), modifier["adresse"].orEmpty())
        }
    }

    val root = LinearLayout(page.activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(48, 0, 48, 0)
        addView(nomEt)
        addView(adresseEt)
        addView(status)
        addView(bas.vue)
    }

    dialog = DialogButtons.builder(page.activity)
        .setTitle(Tr.t("Guide personnel"))
        .setMessage(
            Tr.t(
                "Fichier XMLTV : il passe avant les guides publics, sans contacter le fournisseur IPTV."
            )
        )
        .setView(root)
        .create()

    // Stops the bottom part of FenetreSaisie on every close: save, cancel or back.
    dialog.setOnDismissListener { bas.arreter() }
    showUnique(dialog)

    // Styling runs after showUnique because AlertDialog creates its buttons and window content
    // only when shown.
    DialogButtons.style(page.activity, dialog)
    bas.styler(page.activity)
    FenetreSaisie.elargir(page.activity, dialog)
}

/** Message de refus si l'adresse n'est pas en http:// ou https://, sinon `null`. */
private fun adresseInvalide(adresse: String): String? =
    if (EpgSourceSettings.isValidUrl(adresse)) null
    else Tr.t("Adresse invalide : elle doit commencer par http:// ou https://")

/** Premier emplacement personnel libre, ou `null` si les deux sont pris. */
private fun emplacementLibre(page: SettingsPage, epg: EpgManager): Int? =
    (1..2)
        .firstOrNull { epg.sourceSettings.custom(it) == null }

/**
 * Rangées « ÉTAT DU GUIDE » : l'[EtatGuide.Etat] lu en fond, ou une rangée
 * d'attente tant que la lecture est en cours.
 */
fun etatGuideRows(page: SettingsPage, epg: EpgManager, ids: ConnectionProfile) {
    // Returns null while the background read keyed "guide.etat" has not produced a result.
    val etat = page.luEnFond("guide.etat", "settings", "lire l'état du guide") {
        etatGuide(epg, ids)
    }
    if (etat == null) {
        // Lecture encore en cours : titre et rangée d'attente.
        if (page.enLecture("guide.etat")) {
            page.groupTitle(Tr.t("ÉTAT DU GUIDE"))
            page.body.addView(page.note(RegleLigneLueEnFond.enAttente()))
        }
        return
    }
    page.groupTitle(Tr.t("ÉTAT DU GUIDE"))
    for (ligne in etat.lignes) {
        // Each line reads like "✓ title : text", with ✗ when ok is false.
        page.body.addView(page.note((if (ligne.ok) "✓ " else "✗ ") + ligne.titre + " : " + ligne.texte))
    }
    // The fusion note is optional. The base note is always added last.
    etat.fusion?.let { page.body.addView(page.note(it)) }
    page.body.addView(page.note(etat.base))
}

/**
 * Adds an action row whose button opens PageMesGuides.
 */
fun paysGuideRow(page: SettingsPage, epg: EpgManager, ids: ConnectionProfile) {
    page.actionRow(
        Tr.t("Pays des guides"),
        Tr.t("Le guide de votre fournisseur et ceux des pays : cochez ceux que vous voulez, à tout moment.") +
            "\n\n" +
            Tr.t("Les guides des pays cochés dans Mes guides complètent celui de votre fournisseur. Une chaîne a le mauvais guide : OK maintenu sur la chaîne, puis « Guide pas bon ? »."),
        Tr.t("Ouvrir"),
    ) {
        // Guide sources are reloaded only when the page reports a change and the settings page has
        // not been released.
        PageMesGuides(page.activity, epg, ids, false) { changed ->
            if (changed && !page.released) page.onGuideSourcesChanged()
        }
    }
}
