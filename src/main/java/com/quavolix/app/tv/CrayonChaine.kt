/*
 * Shows a per-channel pencil menu whose choices come from RegleCrayon.choixChaine, based on
 * whether the channel already has a chosen name for this provider. Renaming and reverting both end
 * in Correction.enregistrer, which stores the name through NomsChoisis, runs the rattacher and
 * apres callbacks, shows a toast, then reads the attached guide in the background and writes a
 * correction line to the activity log. Renaming opens a text dialog in one of two forms: plain
 * Save and Cancel buttons, or a FenetreSaisie input panel below the field. In both forms, a name
 * that NomsChoisis.nomValide rejects keeps the dialog open.
 */
package com.quavolix.app.tv

import android.app.Activity
import android.app.AlertDialog
import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.quavolix.app.MainActivity
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.guideRattacheApresRenommage
import com.quavolix.app.fiche.RegleCrayon
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.hote.runExternalEpgIfDue
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.saisiemobile.FenetreSaisie
import com.quavolix.app.saisiemobile.FormulaireChamps
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique

object CrayonChaine {

    fun ouvrir(
        activity: Activity,
        profile: ConnectionProfile,
        item: CatalogItem,
        enFond: (() -> Unit) -> Unit,
        avecBoutons: Boolean = false,
        guide: () -> Unit,
        apres: () -> Unit,
        rattacher: () -> Unit = { (activity as? MainActivity)?.runExternalEpgIfDue(false) },
    ) {
        val fournisseur = FilmRepository.providerKeyOf(profile)
        // A channel counts as renamed when its externalId already has an entry among the names
        // stored under this provider key.
        val renomme = NomsChoisis.lire(activity, fournisseur).containsKey(item.externalId)
        val options = RegleCrayon.choixChaine(renomme)
        // The labels stay in the same order as options, so the index the list click returns maps
        // straight back to options[i].
        val libelles = options.map {
            when (it) {
                RegleCrayon.ChoixChaine.RENOMMER -> Tr.t("Renommer la chaîne")
                RegleCrayon.ChoixChaine.GUIDE -> Tr.t("Choisir son guide")
                RegleCrayon.ChoixChaine.FOURNISSEUR -> Tr.t("Revenir au nom du fournisseur")
            }
        }
        // A single Correction is built before the menu opens, so the rename and revert choices
        // share the same callbacks.
        val correction = Correction(activity, profile, fournisseur, item, enFond, apres, rattacher)
        DialogButtons.style(
            activity,
            DialogButtons.builder(activity)
                .setTitle(NomChaine.affiche(item))
                .setItems(libelles.toTypedArray()) { _, i ->
                    when (options[i]) {
                        RegleCrayon.ChoixChaine.RENOMMER -> correction.renommer(avecBoutons)
                        RegleCrayon.ChoixChaine.GUIDE -> guide()
                        // An empty name means going back to the provider's name, as the toast text
                        // in enregistrer shows.
                        RegleCrayon.ChoixChaine.FOURNISSEUR -> correction.enregistrer("")
                    }
                }
                .setNegativeButton(Tr.t("Annuler"), null)
                .show(),
        )
    }

    class Correction(
        val activity: Activity,
        val profile: ConnectionProfile,
        val fournisseur: String,
        val item: CatalogItem,
        val enFond: (() -> Unit) -> Unit,
        val apres: () -> Unit,
        val rattacher: () -> Unit,
    ) {
        private fun message(texte: String) = Toast.makeText(activity, texte, Toast.LENGTH_LONG).show()

        /**
         * Saves the name first, so rattacher and apres run after the stored name has changed. The
         * guide lookup and log entry run afterwards through enFond.
         */
        fun enregistrer(nom: String) {
            NomsChoisis.renommer(activity, fournisseur, item.externalId, nom)
            rattacher()
            apres()
            message(
                Tr.t(if (nom.isEmpty()) "Nom du fournisseur remis." else "Chaîne renommée."),
            )
            // The log line records what nomValide makes of the name rather than the raw input.
            val propose = NomsChoisis.nomValide(nom)
            // Only the application context goes into the background block, so that work does not
            // depend on the activity still being alive.
            val appli = activity.applicationContext
            // Relit en fond le guide rattaché à la chaîne renommée et le note au journal.
            enFond {
                // If reading the guide fails, the failure is noted in Erreurs and the result is
                // null, so the log line is still written with no guide.
                val rattache = runCatching {
                    EpgManager.shared(appli, CatalogStore(appli)).guideRattacheApresRenommage(
                        profile,
                        item.externalId,
                    )
                }.onFailure { Erreurs.noter("tv", "lire le guide de la chaîne renommée", it) }.getOrNull()
                ActivityLog(appli).record(
                    ActivityLog.Event.NOMS_CORRECTION,
                    RegleCrayon.ligneSuivi(RegleCrayon.Genre.CHAINE, item.name, propose, guide = rattache),
                )
            }
        }

        fun renommer(avecBoutons: Boolean) {
            val actuel = NomChaine.affiche(item)
            val champ = EditText(activity)
            champ.setSingleLine(true)
            champ.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            champ.imeOptions = EditorInfo.IME_ACTION_DONE
            champ.hint = Tr.t("Nom de la chaîne")
            champ.setText(actuel)
            champ.setSelection(champ.text.length)
            // It is lateinit because valider refers to the dialog before it is created. Both
            // branches assign it before any listener can fire.
            lateinit var dialog: AlertDialog

            // A name that nomValide turns into null only shows a toast and leaves the dialog open.
            // A valid name closes the dialog before saving.
            fun valider(nom: String) {
                if (NomsChoisis.nomValide(nom) == null) {
                    message(Tr.t("Nom vide : rien n'a changé."))
                    return
                }
                dialog.dismiss()
                enregistrer(nom)
            }

            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            layout.setPadding(48, 16, 48, 0)
            layout.addView(champ)
            val builder = DialogButtons.builder(activity)
                .setTitle(Tr.t("Renommer la chaîne"))
                .setView(layout)
            if (avecBoutons) {
                // The Save button gets a null listener here and is wired after show(). This keeps
                // AlertDialog's default click handling from closing the dialog when the name is
                // invalid.
                builder.setPositiveButton(Tr.t("Enregistrer"), null).setNegativeButton(Tr.t("Annuler"), null)
                dialog = builder.create()
                // The keyboard's Done action validates as well. Returning true consumes the event.
                champ.setOnEditorActionListener { _, _, _ ->
                    valider(champ.text?.toString() ?: "")
                    true
                }
                // getButton returns the button only once the dialog is shown, which is why the
                // click listener is set after this call.
                dialog.showUnique()
                DialogButtons.style(activity, dialog)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.setOnClickListener {
                    valider(champ.text?.toString() ?: "")
                }
                return
            }
            // Describes the same single required field for the input panel, prefilled with the
            // displayed name.
            val champs = FormulaireChamps(
                Tr.t("Renommer la chaîne"),
                Tr.t("Tapez le nom de la chaîne : il est envoyé à la télé."),
                listOf(FormulaireChamps.Champ("nom", Tr.t("Nom de la chaîne"), "", false, true, false)),
                null,
                null,
                mapOf("nom" to actuel),
            )
            // The three callbacks validate the field's text, close the dialog, and receive a map
            // of values. The "nom" value from that map is copied into the field and then
            // validated.
            val bas = FenetreSaisie.bas(
                activity,
                champs,
                { valider(champ.text?.toString() ?: "") },
                { dialog.dismiss() },
                { valeurs ->
                    champ.setText(valeurs["nom"] ?: "")
                    valider(valeurs["nom"] ?: "")
                },
            )
            layout.addView(bas.vue)
            dialog = builder.create()
            champ.setOnEditorActionListener { _, _, _ ->
                valider(champ.text?.toString() ?: "")
                true
            }
            // The input panel is stopped however the dialog gets closed.
            dialog.setOnDismissListener { bas.arreter() }
            dialog.showUnique()
            DialogButtons.style(activity, dialog)
            bas.styler(activity)
            FenetreSaisie.elargir(activity, dialog)
        }
    }
}
