/*
 * Reacts to decoder failures in the film and series player by picking what happens next: restart
 * with the next decoder, offer lighter or other versions, or show a failure message. ouverture
 * must run first for each URL, because it starts the gardien's reading and installs the callbacks
 * that lead to plusAucunDecodeur, formatNonLisible and decodeurTropLent. surErreur then routes
 * each playback error through gardien.apresEchec. positionEchec carries the failure position from
 * surErreur or echecEnLoopingAlternatif into plusAucunDecodeur, so another version resumes where
 * the image stopped.
 */
package com.quavolix.app.lofavod

import android.app.Activity
import android.os.Handler
import androidx.media3.common.PlaybackException
import com.quavolix.app.decodeur.GardienDecodeur
import com.quavolix.app.decodeur.MemoireFormatNonLisible
import com.quavolix.app.decodeur.PropositionAutreVersion
import com.quavolix.app.decodeur.RecitDecodeur
import com.quavolix.app.decodeur.TextesDecodeur
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messagesclient.BoiteMessages
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine
import com.quavolix.app.vod.player.isSeries
import com.quavolix.app.vod.player.refreshStatus
import com.quavolix.app.vod.player.showSplash

/**
 * Gestion des échecs de décodeur du lecteur de films et de séries :
 * décodeur suivant, version plus légère, autres versions ou message d'échec.
 *
 * [ligne] pose les lignes du journal.
 * [ecran] est le VodFullscreenPlayer : les gestes d'écran (montrer l'échec,
 * les autres versions, la qualité en cours) viennent de là.
 */
internal class DecodeurVod(
    private val ecran: VodFullscreenPlayer,
    private val engine: VodPlayerEngine,
    private val activity: Activity,
    private val handler: Handler,
    private val ligne: (String) -> Unit,
    private val reprendre: (String, Long) -> Unit,
    private val essayerLoopingAlternatif: (Long) -> Boolean = { false },
) {
    // Getter, not a stored value: each use reads engine.gardienDecodeur again, so it always
    // follows the engine's current gardien.
    private val gardien get() = engine.gardienDecodeur

    // Position au moment de l'échec, reprise pour lancer une autre version.
    private var positionEchec: Long = 0L

    /** Le décodeur a échoué : arrêter la lecture et reprendre à la même
     *  position avec le décodeur suivant, si l'écran est encore ouvert sur
     *  la même URL. */
    private fun decodeurSuivant(positionMs: Long) {
        // With no URL there is nothing to resume, so nothing is stopped or logged.
        val url = ecran.lastUrl ?: return
        ligne("Image : le décodeur a échoué, décodeur suivant, reprise à ${positionMs / 1000} s")
        // Clears the failed flag before restarting, since decodeurTropLent and similar checks
        // ignore a screen marked failed.
        ecran.failed = false
        ecran.showSplash(ecran.isSeries())
        engine.stop()
        ecran.refreshStatus()
        // The resume is deferred, and it only runs if the screen is still open on the same URL. A
        // title changed in the meantime is not replaced by the old one.
        GardienDecodeur.apresRendu(handler, {
            if (ecran.isOpen && ecran.lastUrl == url) reprendre(url, positionMs)
        })
    }

    /** Décodeur logiciel qui perd des images : proposer les versions plus
     *  légères que la qualité en cours, la plus légère d'abord. Aucune
     *  version plus légère : seule une ligne de journal est posée. */
    private fun decodeurTropLent() {
        // Nothing is offered on a closed screen or one already showing a failure.
        if (!ecran.isOpen || ecran.failed) return
        val actuel = ecran.rangQualiteEnCours()
        // A rank of 0 or less means the current quality is unknown, so every other version is
        // kept; otherwise only strictly lower ranks pass. Example: current rank 3 with versions
        // ranked 4, 1, 2 gives 1 then 2.
        val voisins = ecran.autresVersions().filter { actuel <= 0 || it.rang < actuel }
            .sortedBy { it.rang }
        if (voisins.isEmpty()) {
            ligne("Image : le décodeur logiciel perd des images, aucune version plus légère")
            return
        }
        ligne("Image : le décodeur logiciel perd des images, version plus légère proposée")
        val choix = voisins.map { v ->
            PropositionAutreVersion.Choix(v.libelle) {
                // The position is read when the choice is tapped, not when the panel opens; a
                // negative position starts at 0.
                val pos = engine.player.currentPosition
                v.lancer(if (pos < 0) 0L else pos)
            }
        }
        // The dismiss action is empty, so closing this panel leaves playback running.
        PropositionAutreVersion.montrer(activity, true, choix) { }
    }

    /** Aucun décodeur ni aucune autre version : message d'échec affiché à
     *  l'écran et dans la boîte de messages. */
    private fun echec(erreur: PlaybackException?) {
        gardien.issue(RecitDecodeur.Issue.ECHEC)
        ligne("Image : aucun décodeur ni aucune autre version : message affiché")
        // plusAucunDecodeur passes null when no decoder exists at all, so a decoding error is
        // built to give montrerEchec something to show.
        val e = erreur ?: PlaybackException("aucun décodeur", PlaybackException.ERROR_CODE_DECODING_FAILED)
        ecran.montrerEchec(e, TextesDecodeur.INSTANCE.echec())
        // If writing to the message box fails, the error is only recorded; the on-screen failure
        // stays.
        runCatching {
            BoiteMessages.demande(activity, TextesDecodeur.INSTANCE.titreEchec(), TextesDecodeur.INSTANCE.echec())
        }.onFailure { Erreurs.noter("decodeur", "écrire le message d'échec", it) }
    }

    /** Le format n'est pas lisible sur cet appareil (H.264 10 bits) : la
     *  lecture est arrêtée et le message est affiché. */
    private fun formatNonLisible() {
        engine.stop()
        ecran.failed = true
        ligne("Image : format non lisible sur cet appareil (H.264 10 bits), refusé avant lecture")
        val texte = TextesDecodeur.INSTANCE.formatNonLisible(ecran.isSeries())
        ecran.montrerEchec(PlaybackException("format non lisible", PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED), texte)
        runCatching {
            BoiteMessages.demande(activity, TextesDecodeur.INSTANCE.titreEchec(), texte)
        }.onFailure { Erreurs.noter("decodeur", "écrire le message du format non lisible", it) }
    }

    /** Aucun décodeur ne lit ce titre : toutes les autres versions sont
     *  proposées, la plus légère d'abord ; sans autre version, c'est le
     *  message d'échec. */
    private fun panneauEchec(erreur: PlaybackException?, positionMs: Long) {
        engine.stop()
        ecran.failed = true
        // Unlike decodeurTropLent, every other version is offered, heavier ones too.
        val autres = ecran.autresVersions().sortedBy { it.rang }
        if (autres.isEmpty()) {
            echec(erreur)
            return
        }
        ligne("Image : aucun décodeur de cet appareil ne lit ce titre, ${autres.size} autre(s) version(s) proposée(s)")
        val choix = autres.map { v ->
            PropositionAutreVersion.Choix(v.libelle) {
                // The outcome is reported to the gardien before the chosen version starts.
                gardien.issue(RecitDecodeur.Issue.AUTRE_VERSION)
                v.lancer(positionMs)
            }
        }
        // Closing the panel without a choice falls back to the failure message, unless the player
        // was closed first.
        PropositionAutreVersion.montrer(activity, false, choix) {
            if (ecran.isOpen) echec(erreur)
        }
    }

    /** Plus aucun décodeur : d'abord le looping alternatif, à défaut le
     *  panneau autre version / message d'échec. [erreur] est nul quand c'est
     *  l'absence pure de décodeur qui décide, pas un échec rendu par le
     *  lecteur. */
    private fun plusAucunDecodeur(erreur: PlaybackException?) {
        // Après un échec, la position de l'échec ; sinon la position courante.
        val position = if (erreur != null) positionEchec
            else engine.player.currentPosition.let { if (it < 0) 0L else it }
        // When the alternate looping takes over, no panel is shown; its own failure comes back
        // through echecEnLoopingAlternatif.
        if (essayerLoopingAlternatif(position)) return
        panneauEchec(erreur, position)
    }

    /** Le looping alternatif a échoué à son tour : le panneau prend la
     *  suite à la position de l'échec. */
    fun echecEnLoopingAlternatif(erreur: PlaybackException, positionMs: Long) {
        // Kept so that a later plusAucunDecodeur with an error resumes at this point.
        positionEchec = positionMs
        panneauEchec(erreur, positionMs)
    }

    /** Fermeture du player : fin de la lecture pour le gardien. */
    fun fermeture() {
        gardien.fin()
    }

    /** true si ce format est déjà connu comme non lisible sur l'appareil :
     *  le message est alors posté. */
    fun formatDejaRefuse(url: String): Boolean {
        // In tunnel mode no stored refusal is consulted and playback proceeds.
        if (engine.enTunnel()) return false
        val serie = ecran.isSeries()
        // The stored refusal is keyed by the URL fingerprint and by whether it is a series or a
        // film.
        if (MemoireFormatNonLisible(activity).encoreNonLisible(GardienDecodeur.empreinte(url), if (serie) "serie" else "film")) {
            // The message is posted, then checked again against the open screen and URL, because
            // the caller may start another title before it runs.
            handler.post { if (ecran.isOpen && ecran.lastUrl == url) formatNonLisible() }
            return true
        }
        return false
    }

    /** Ouverture d'une URL : nouvelle lecture pour le gardien (avec la clé de
     *  la série tirée du titre) et branchement des réactions aux échecs. */
    fun ouverture(url: String) {
        val serie = ecran.isSeries()
        val cleSerie = if (serie) GardienDecodeur.empreinte(
            runCatching { ecran.infoProvider()?.title }.getOrNull()) else null
        gardien.nouvelleLecture(GardienDecodeur.empreinte(url), cleSerie,
            if (serie) "serie" else "film")
        engine.cleSerie = cleSerie
        // Each opening reinstalls these callbacks, tying them to this instance and its screen.
        gardien.surAucunDecodeur = { if (ecran.isOpen) plusAucunDecodeur(null) }
        gardien.surFormatNonLisible = { if (ecran.isOpen) formatNonLisible() }
        engine.surDecodeurTropLent = { decodeurTropLent() }
    }

    /** Hook de rendu d'erreur de lecture. true = l'erreur est absorbée ici,
     *  false = le rendu d'erreur existant prend la suite. En mode tunnel, le
     *  lecteur gère seul. */
    fun surErreur(erreur: PlaybackException, positionMs: Long): Boolean {
        if (engine.enTunnel()) return false
        // Format déjà refusé avant lecture : le message est déjà posé.
        if (gardien.refuseAvantLecture) return true
        // NON_CONCERNE hands the error back to the default handling; the other two outcomes are
        // handled here and absorb it.
        return when (gardien.apresEchec(erreur, positionMs)) {
            GardienDecodeur.Suite.NON_CONCERNE -> false
            GardienDecodeur.Suite.REPRENDRE -> { decodeurSuivant(positionMs); true }
            // positionEchec is set before the call, because plusAucunDecodeur reads it whenever an
            // error is passed.
            GardienDecodeur.Suite.EPUISEE -> { positionEchec = positionMs; plusAucunDecodeur(erreur); true }
        }
    }
}
