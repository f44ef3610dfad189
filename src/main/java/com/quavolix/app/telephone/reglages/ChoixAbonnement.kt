/*
 * Handles the settings that choose which stored subscription is active. ouvrir reads the profiles
 * in the background, logs any failure and shows an empty list instead. Back on screen it builds a
 * choice panel with the active entry preselected. Picking an entry calls utiliser, which activates
 * that profile in the background and, on success, reopens startup with it.
 */
package com.quavolix.app.telephone.reglages

import com.quavolix.app.data.ProfileStore
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.ProviderPlaybackGuard
import com.quavolix.app.telephone.TelephoneActivity
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.PanneauChoix
import com.quavolix.app.telephone.cadre.RegleChoix

/**
 * RÉGLAGE — choix de la liste affichée.
 */
object ChoixAbonnement {

    fun ouvrir(telephone: CadreTelephone) {
        telephone.enFond {
            val abonnements = runCatching { ProfileStore(telephone.activity).list() }
                .onFailure { Erreurs.noter("telephone", "lire les abonnements", it) }
                .getOrElse { emptyList() }
            telephone.surEcran {
                val actif = abonnements.firstOrNull { it.active }
                val options = abonnements.map { entry ->
                    RegleChoix.Element(
                        entry.id.toString(),
                        entry.profile.name.ifBlank { entry.profile.serverUrl ?: "" },
                        null,
                    )
                }
                PanneauChoix(
                    telephone,
                    Tr.t("Mes chaînes"),
                    emptyList(),
                    options,
                    actif?.id?.toString(),
                ) { element ->
                    element.id?.toLongOrNull()?.let { id -> utiliser(telephone, id) }
                }.ouvrir()
            }
        }
    }

    fun utiliser(telephone: CadreTelephone, id: Long) {
        // Playback is paused or force-closed before the lookup, so it stops even when the chosen
        // entry is already active.
        if (ProviderNetworkGate.isPlaybackReserved()) telephone.enPause()
        ProviderPlaybackGuard.forceClose()
        telephone.enFond {
            val store = ProfileStore(telephone.activity)
            val entry = store.list().firstOrNull { it.id == id }
            // Abonnement déjà actif : rien à changer.
            if (entry != null && entry.active) return@enFond
            // If activation fails it is logged, profil stays null, and nothing changes on screen.
            val profil = runCatching { store.activate(id) }
                .onFailure { Erreurs.noter("telephone", "activer l'abonnement", it) }
                .getOrNull()
            telephone.surEcran {
                if (profil != null) {
                    (telephone.activity as? TelephoneActivity)?.demarrage
                        ?.ouvrir(profil, true)
                }
            }
        }
    }

}
