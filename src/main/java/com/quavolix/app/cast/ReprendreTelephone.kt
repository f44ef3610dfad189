/*
 * Supplies the steps that RegleOrdreEnvoi.EtapesReprise calls to move playback from the television
 * back to the phone, each delegating to the shared CastEnvoi. arreterTele runs its stop calls
 * through surEcranEtAttendre, then stops every relay. The waits and the provider release come from
 * CastEnvoi and ProviderNetworkGate. reprendreTelephone posts to envoi.handler, so the final step
 * runs on that handler's thread.
 */
package com.quavolix.app.cast

import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.ProviderNetworkGate
import unnamed.Preconditions
import com.google.android.gms.cast.framework.CastSession

/**
 * Les étapes de la reprise sur le téléphone d'une lecture en cours sur la télé ([RegleOrdreEnvoi]) :
 * arrêt de la télé, attente de l'arrêt et de la connexion rendue, fermeture de la session, puis
 * reprise au point sur l'appareil.
 */
class ReprendreTelephone(private val position: Long,
                         private val envoi: CastEnvoi,
                         private val s: CastSession,
                         private val d: DemandeEnvoi) : RegleOrdreEnvoi.EtapesReprise {

    override fun attendreTeleArretee() = envoi.attendreArret(s)
    /**
     * Returns the position fixed at construction, not one read from the device.
     */
    override fun positionTele(): Long = position

    override fun attendreConnexionRendue() = envoi.attendrePauseFournisseur()

    override fun libererTele() {
        ProviderNetworkGate.libererTele()
    }

    override fun arreterTele() {
        envoi.surEcranEtAttendre {
            Preconditions.checkMainThread()
            s.remoteMediaClient?.stop()
        }
        envoi.relaisEnvoi.toutArreter("reprise sur l'appareil")
    }

    override fun reprendreTelephone(positionEnMillis: Long) {
        envoi.handler.post { reprendreTelephoneApres(envoi, this, d, positionEnMillis) }
    }

    companion object {
        /** Sur le fil principal : fermeture silencieuse de la session, puis reprise au point sur l'appareil. */
        private fun reprendreTelephoneApres(envoi: CastEnvoi, etapes: ReprendreTelephone, envoyer: DemandeEnvoi, position: Long) {
            envoi.arretVoulu = false
            runCatching {
                envoi.contexte?.let {
                    Preconditions.checkMainThread()
                    it.sessionManager?.endCurrentSession(true)
                }
            }.exceptionOrNull()?.let { Erreurs.noter("cast", "fermer la session après la reprise", it) }
            // The remote is closed before playback resumes on the phone; a failure while closing
            // the session is only logged, so the resume still runs.
            envoi.fermerTelecommande()  // restitution silencieuse : fermeture, puis reprise
            envoyer.reprendreTelephone.invoke(position)
        }
    }
}
