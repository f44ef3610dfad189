/*
 * Shows a privacy notice only once. afficherSiBesoin checks the stored flag and passes the display
 * to FenetreDevant.quandLibre. afficherInformation checks the flag again, marks it as seen, and
 * shows the dialog, recording any failure instead of throwing it.
 */
package com.quavolix.app.licence

import android.app.Activity
import android.app.AlertDialog
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.FenetreDevant

/**
 * Information de confidentialité : ce que la vérification de licence transmet, et que les
 * identifiants IPTV restent sur l'appareil.
 */
object InfoConfidentialite {

    /** Montre l'information si elle n'a jamais été vue, en la marquant vue avant de l'afficher. */
    private fun afficherInformation(store: SettingsStore, activity: Activity) {
        // The flag is checked again because several calls to afficherSiBesoin can each schedule
        // this function before it runs. Only the first run shows the notice.
        if (store.infoConfidentialiteVue()) return
        // The flag is set before the dialog is built, so if showing fails the notice still counts
        // as seen and is not tried again.
        store.setInfoConfidentialiteVue(true)
        // Any exception from building or showing the dialog is caught here and logged through
        // Erreurs.noter under "licence", so the caller never receives it.
        runCatching {
            DialogButtons.builder(activity)
                .setTitle(Tr.t("Confidentialité"))
                .setMessage(Tr.t("Pour vérifier la licence, quavoLix envoie à Sowedo l’identifiant de cet appareil, son modèle, sa version d’Android et la version d’quavoLix, au lancement et au retour de veille (au plus une fois par heure) ; cela permet aussi de recevoir les messages de Sowedo.") +
                    " " + EcransLicence.texteRapports() + " " + Tr.t("Vos identifiants IPTV ne quittent jamais cet appareil, sauf si vous ouvrez une vidéo dans un autre lecteur."))
                .setPositiveButton(Tr.t("OK"), null)
                .show().getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
        }.onFailure { Erreurs.noter("licence", "afficher l'information de confidentialité", it) }
    }

    /** Affiche l'information de confidentialité si elle n'a pas déjà été vue. */
    fun afficherSiBesoin(activity: Activity) {
        val store = SettingsStore(activity)
        // This early check avoids scheduling anything when the notice has already been seen.
        if (store.infoConfidentialiteVue()) return
        FenetreDevant.quandLibre(activity,
            { afficherInformation(store, activity) })
    }
}
