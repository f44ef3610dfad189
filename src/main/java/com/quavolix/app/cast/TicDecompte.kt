/*
 * Runs once per second on envoi.handler, sending the remaining seconds to the receiver and
 * decrementing envoi.decompte. When the count reaches zero, the next-episode lambda of the current
 * request, if there is one, runs on envoi.fil. Its result is posted back to the handler to be
 * launched; a null result or a failure releases the television instead.
 */
package com.quavolix.app.cast

import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.ui.marvin.lancerSurFil
import org.json.JSONObject

/**
 * Le décompte avant l'épisode suivant, diffusé seconde par seconde vers le récepteur Cast ; à zéro,
 * l'épisode suivant est préparé puis lancé.
 */
class TicDecompte(private val envoi: CastEnvoi) : Runnable {
    override fun run() {
        if (envoi.decompte > 0) {
            // → émet { genreMessage: "decompte", secondes: X }
            envoi.envoyerAuRecepteur(JSONObject()
                .put("genreMessage", "decompte").put("secondes", envoi.decompte))
            envoi.prevenir()
            // For example, starting at 3, the receiver gets 3, 2 and 1, one second apart; after 1
            // is sent the count becomes 0 and no further tick is posted.
            envoi.decompte--
            if (envoi.decompte > 0) {
                envoi.handler.postDelayed(this, 1000)
            } else {
                envoi.demande?.suivant?.let { suivant ->
                    // La préparation du suivant se fait sur le fil dédié ; le lancement repasse
                    // sur le fil principal.
                    envoi.fil.lancerSurFil { preparerSuivant(this@TicDecompte, envoi, suivant) }
                }
            }
        }
    }

    companion object {
        /** Pas de suivant → on lâche la télé et on prévient ; sinon on le lance. */
        private fun traiterEpisodeSuivant(envoi: CastEnvoi, demande: DemandeEnvoi?) {
            if (demande != null) {
                envoi.lancer(demande)
            } else {
                ProviderNetworkGate.libererTele()
                envoi.prevenir()
            }
        }

        /** Calcul du suivant sur le fil dédié, puis lancement sur le fil principal. */
        private fun preparerSuivant(tic: TicDecompte, envoi: CastEnvoi, suivant: () -> DemandeEnvoi?) {
            // An exception from suivant is logged and treated like a null result.
            val resultat = runCatching { suivant() }
            resultat.exceptionOrNull()?.let { Erreurs.noter("cast", "préparer l'épisode suivant", it) }
            val nouveauEnvoi = resultat.getOrNull()
            envoi.handler.post { traiterEpisodeSuivant(envoi, nouveauEnvoi) }
        }
    }
}
