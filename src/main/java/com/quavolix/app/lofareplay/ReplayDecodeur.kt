/*
 * Decides what to do when video decoding fails during replay playback, using the engine's decoder
 * guard. `ouverture` starts a new guarded playback for a channel and installs two callbacks: one
 * for when no decoder is left, one for when the software decoder is too slow. `surErreur` sends
 * each playback error to the guard, which chooses to ignore it, resume on the next decoder at the
 * same position, or declare decoders exhausted. When decoders are exhausted, other qualities of
 * the same channel are searched in the background and offered on the handler thread; if there are
 * none, the failure is shown.
 */
package com.quavolix.app.lofareplay

import android.app.Activity
import android.os.Handler
import androidx.media3.common.PlaybackException
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.decodeur.GardienDecodeur
import com.quavolix.app.decodeur.PropositionAutreVersion
import com.quavolix.app.decodeur.RecitDecodeur
import com.quavolix.app.decodeur.RegleAutreVersionChaine
import com.quavolix.app.decodeur.TextesDecodeur
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.lofareplay.ReplayRepository.ReplayChannel
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messagesclient.BoiteMessages
import com.quavolix.app.sante.SanteStore
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine

class ReplayDecodeur(
    private val activity: Activity,
    private val profile: ConnectionProfile,
    private val engine: VodPlayerEngine,
    private val lecteur: VodFullscreenPlayer,
    private val handler: Handler,
    private val enArrierePlan: (() -> Unit) -> Unit,
    private val ligne: (String) -> Unit,
    private val position: () -> Long,
    private val reprendre: (Long) -> Unit,
    private val changerDeChaine: (ReplayChannel, Long) -> Unit,
    private val arreterSurveillance: () -> Unit,
) {
    /**
     * A getter, not a stored value, so every access reads whatever guard the engine holds at that
     * moment.
     */
    private val gardien get() = engine.gardienDecodeur

    fun ouverture(canal: ReplayChannel) {
        // The new playback is keyed on a fingerprint of the channel's external id and labelled
        // "replay", so later failures are counted against this channel.
        gardien.nouvelleLecture(
            GardienDecodeur.empreinte(canal.item.externalId),
            null,
            "replay",
        )
        // The position is read when the callback fires, not when it is installed, and nothing
        // happens if the player has already closed.
        gardien.surAucunDecodeur = { if (lecteur.isOpen) plusAucunDecodeur(null, canal, position()) }
        engine.surDecodeurTropLent = { decodeurTropLent(canal) }
    }

    fun fermeture() = gardien.fin()

    /** Une erreur de lecture arrive : le décodeur peut-il la sauver ? Vrai = on s'en occupe. */
    fun surErreur(erreur: PlaybackException, canal: ReplayChannel): Boolean {
        // The position is captured once, so the log line, the resumption and the exhausted path
        // all use the same value.
        val posMs = position()
        when (gardien.apresEchec(erreur, posMs)) {
            GardienDecodeur.Suite.NON_CONCERNE -> return false
            // Le décodeur suivant reprend à la position actuelle, une fois le rendu fait.
            GardienDecodeur.Suite.REPRENDRE -> {
                // The position is shown in whole seconds by integer division; for example, 83500
                // ms is logged as 83 s.
                ligne("DÉCODEUR : le décodeur d'image a échoué, décodeur suivant à ${posMs / 1000} s")
                GardienDecodeur.apresRendu(handler, { if (lecteur.isOpen) reprendre(posMs) })
                return true
            }
            // This branch then falls through to return true: the error is handled by the variant
            // search or the failure screen.
            GardienDecodeur.Suite.EPUISEE -> plusAucunDecodeur(erreur, canal, posMs)
        }
        return true
    }

    // --- plus aucun décodeur : d'autres qualités, sinon l'échec --- //

    private fun plusAucunDecodeur(erreur: PlaybackException?, canal: ReplayChannel, posMs: Long) {
        arreterSurveillance()
        engine.fermerConnexions()
        // Les variantes se cherchent en arrière-plan, la proposition s'affiche sur le fil du handler.
        enArrierePlan {
            val variantes = variantes(canal.item)
            handler.post {
                // The player may have closed while the background search ran; in that case nothing
                // is shown.
                if (!lecteur.isOpen) return@post
                if (variantes.isEmpty()) {
                    echec(erreur)
                    return@post
                }
                ligne("DÉCODEUR : aucun décodeur ne lit cette chaîne, ${variantes.size} autre(s) qualité(s) proposée(s)")
                // Dismissing the proposal without picking a quality leads to `echec`, but only if
                // the player is still open.
                PropositionAutreVersion.montrer(
                    activity, false,
                    variantes.map { v ->
                        PropositionAutreVersion.Choix(NomChaine.afficheBrut(v.item)) {
                            // The outcome is recorded before switching, and the new channel
                            // resumes at the position captured when decoding failed.
                            gardien.issue(RecitDecodeur.Issue.AUTRE_VERSION)
                            changerDeChaine(v, posMs)
                        }
                    },
                ) { if (lecteur.isOpen) echec(erreur) }
            }
        }
    }

    // --- le décodeur logiciel perd des images --- //

    /** Le décodeur logiciel perd des images : on propose des qualités plus légères. */
    private fun decodeurTropLent(canal: ReplayChannel) {
        // A player that is already closed or already failed gets no offer.
        if (!lecteur.isOpen || lecteur.failed) return
        // Only variants whose quality compares strictly lower than the current one are kept.
        val qualiteActuelle = ChannelVariants.quality(canal.item.name)
        enArrierePlan {
            val plusLegeres = variantes(canal.item).filter {
                ChannelVariants.quality(it.item.name) < qualiteActuelle
            }
            handler.post {
                if (!lecteur.isOpen || plusLegeres.isEmpty()) return@post
                ligne("DÉCODEUR : le décodeur logiciel perd des images, qualité plus légère proposée")
                // Here the proposal is only advice: dismissing it does nothing and playback
                // continues.
                PropositionAutreVersion.montrer(
                    activity, true,
                    plusLegeres.map { v ->
                        PropositionAutreVersion.Choix(NomChaine.afficheBrut(v.item)) {
                            // The position is read when the user chooses, because playback is
                            // still running meanwhile.
                            changerDeChaine(v, position())
                        }
                    },
                ) {}
            }
        }
    }

    /** Aucun décodeur ni aucune autre qualité : le lecteur montre l'échec et un message l'explique. */
    private fun echec(erreur: PlaybackException?) {
        gardien.issue(RecitDecodeur.Issue.ECHEC)
        ligne("DÉCODEUR : aucun décodeur ni aucune autre qualité : message affiché")
        // With no error from the player, a failure with a fixed message and code is built so the
        // failure screen always has an exception to show.
        lecteur.montrerEchec(
            erreur ?: PlaybackException("aucun décodeur", 4003),
            TextesDecodeur.INSTANCE.echec(),
        )
        // If the message box fails, the error is only logged, so the failure already shown on the
        // player stays in place.
        runCatching {
            BoiteMessages.demande(activity, TextesDecodeur.INSTANCE.titreEchec(), TextesDecodeur.INSTANCE.echec())
        }.onFailure { Erreurs.noter("decodeur", "écrire le message d'échec", it) }
    }

    /** Les autres qualités de la même chaîne présentes dans l'archive, les chaînes connues mortes exclues. */
    private fun variantes(item: CatalogItem): List<ReplayChannel> = runCatching {
        // With no cached archive, the result is an empty list, which sends the exhausted path to
        // `echec`.
        val archive = ReplayArchiveCache.pour(activity.filesDir, profile)
            .read()?.archive ?: return@runCatching emptyList()
        val store = CatalogStore(activity)
        // Only ids with a positive archive value are candidates, and the current channel is
        // removed.
        val idsArchive = archive.filterValues { it > 0 }.keys - item.externalId
        val cle = store.providerKey(profile)
        val candidats = store.liveItemsByIds(cle, idsArchive.toList())
        val mortes = SanteStore(activity)
            .chainesMortes(cle, candidats.map { it.externalId })
            .map { it.first }
            .toSet()
        // Each kept variant is paired with its archive value, falling back to 0. Any exception in
        // this block is logged and also yields an empty list.
        RegleAutreVersionChaine.versions(
            item, candidats,
            { it.name }, { it.externalId },
            mortes,
        ).map { ReplayChannel(it, archive[it.externalId] ?: 0) }
    }.onFailure { Erreurs.noter("decodeur", "chercher les autres qualités d'une chaîne du replay", it) }
        .getOrDefault(emptyList())
}
