/*
 * Builds and shows the reminder that the trial ends within a day. It formats the end time carried
 * by the reminder, stacks a header, a price row and a reassurance text in one layout, and connects
 * the positive button to the caller's callback. The dialog is shown at once and no state is kept
 * between calls.
 */
package com.quavolix.app.licence

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.UiKit
import java.text.SimpleDateFormat
import java.util.Date
import unnamed.ThemeColors
/**
 * Rappel de fin d'essai, moins de 24 h avant la fin : « Votre essai se termine demain à XX:XX ».
 * « Activer maintenant » lance l'activation.
 */
object FenetreRappelEssai {

    private fun ignorerSuite(suite: RegleAchat.Suite) {}

    /**
     * Ferme le flux d'achat éventuel à la fermeture de la fenêtre.
     */
    private fun fermerAchat(play: AchatPlay?, di: DialogInterface) { play?.fermer() }

    /** Affiche le prix reçu si la fenêtre est encore ouverte. */
    private fun afficherPrix(dialog: AlertDialog, vue: TextView, m: String?) {
        if (dialog.isShowing && m != null) {
            vue.text = m
            vue.visibility = View.VISIBLE
        }
    }

    /**
     * Affiche le rappel et appelle [surActiver] si l'utilisateur choisit d'activer.
     */
    fun montrer(activity: Activity, licence: EtatLicence, rappel: RappelFinEssai.Rappel, surActiver: () -> Unit) {
        // Attaching a dialog to an activity that is finishing or destroyed can fail with a window
        // error, so in that case nothing is shown.
        if (activity.isFinishing || activity.isDestroyed) return
        val kit = UiKit(activity)
        // Heure de fin de l'essai, dans la langue d'interface.
        val hm = SimpleDateFormat("HH:mm", Tr.locale()).format(Date(rappel.finMs))
        // The demain flag of the reminder chooses between the "tomorrow" and "today" wording, and
        // hm fills the %1$s placeholder.
        val challengeAfficher = if (rappel.demain) Tr.f("Votre essai se termine demain à %1\$s", hm)
            else Tr.f("Votre essai se termine aujourd’hui à %1\$s", hm)
        val corps = ThemeColors.linearLayout(activity, 1).apply {
            setPadding(kit.vw(0.02f), kit.vh(0.016f), kit.vw(0.02f), kit.vh(0.008f))
            val vues = VuesLicence
            addView(vues.enTete(activity, CarteLicence.Teinte.ORANGE,
                Tr.t("ESSAI GRATUIT"), Tr.t("Moins de 24 h d’essai"),
                challengeAfficher, Tr.t("24 h")))
            // The price comes from the licence state through prixServeur. Only the row returned by
            // lignePrix is added to the layout.
            val pf = vues.lignePrix(activity, vues.prixServeur(licence),
                Tr.t("une seule fois · pour cet appareil"))
            val rowPrix = pf.ligne
            val priceView = pf.prix
            addView(rowPrix)
            addView(vues.texte(activity, Tr.t("Pas d’abonnement, mises à jour comprises. Vous gardez vos chaînes, favoris et réglages."),
                0.017f).apply {
                setPadding(0, kit.vh(0.010f), 0, 0)
                setLineSpacing(0f, 1.15f)
            })
        }
        // show() both displays the dialog and returns it. AlertDialog buttons dismiss the dialog
        // after their listener runs, so "Plus tard" with a null listener simply closes it.
        val dialog = DialogButtons.builder(activity).setView(corps)
            .setPositiveButton(Tr.t("Activer maintenant")) { _, _ -> surActiver.invoke() }
            .setNegativeButton(Tr.t("Plus tard"), null).show()
        dialog.setOnDismissListener { fermerAchat(null, it) }
        // getButton only returns a button once the dialog is shown, which is why this call comes
        // after show(). It puts key and D-pad focus on "Activer maintenant".
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }
}
