/*
 * Recovers VOD playback after a failure by sitting between the fullscreen player screen and the
 * playback engine. Every screen and engine callback is routed here, and errors then pass through a
 * fixed chain of specialised helpers: incomplete file, alternate looping, decoder, backup sound
 * and the watchdog. The first helper that accepts an error wins. Otherwise `DecisionVod.conduite`
 * picks one outcome: fail, resume, retry after a refusal, software decoding, or a lighter version
 * of a 4K film. All delayed relaunches share one pending main-thread Runnable, which is cancelled
 * on open, on close and before any new one is scheduled.
 */
package com.quavolix.app.lofavod

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.PlaybackException
import com.quavolix.app.equalizer.EqualizerRenderersFactory
import com.quavolix.app.i18n.Marque
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messagesclient.SuiviFournisseur
import com.quavolix.app.playback.PlaybackFailure
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.TexteRefus
import com.quavolix.app.surveillance.ProfilFilm
import com.quavolix.app.vod.player.DecodeurImageRetenu
import com.quavolix.app.vod.player.RegleLoopingAlternatif
import com.quavolix.app.vod.player.SecoursDecodeur
import com.quavolix.app.vod.player.VodFullscreenPlayer
import com.quavolix.app.vod.player.VodPlayerEngine
import com.quavolix.app.vod.player.finApresCoupure
import com.quavolix.app.vod.player.isSeries
import com.quavolix.app.vod.player.refreshStatus
import com.quavolix.app.vod.player.showSplash
import java.io.InterruptedIOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * La reprise du film après une panne : relances, secours du décodeur,
 * looping alternatif et test de connexion, branchés sur le lecteur VOD.
 */
class LofaVod private constructor(
    private val ecran: VodFullscreenPlayer,
    private val engine: VodPlayerEngine,
    private val activity: Activity,
) {
    /**
     * Main-looper handler, so every delayed relaunch runs on the UI thread alongside the player
     * callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val test = TestConnexionVod(ecran, engine, activity, ::ligne)
    /**
     * The watchdog calls back `surPanne` when a relaunch is due, `surAbandon` when attempts run
     * out, `proposerTest` before waiting, and `annoncerReprise` to show the attempt counter.
     */
    private val sentinelle = SentinelleVod(
        engine.player, ::surPanne, ::surAbandon, ::proposerTest, ::annoncerReprise, ::ligne,
    ) { motif -> sentinelleRecordFrozenImage(motif) }
    /**
     * These helpers relaunch through `relancerApres` with a 3500 ms delay. They therefore share
     * the single `attente` slot, and a later schedule or `annulerAttente` cancels theirs.
     */
    private val alternatif = LoopingAlternatifVod(ecran, engine, activity, ::ligne) { motif, position ->
        relancerApres(motif, position, 3500)
    }
    /**
     * The third lambda lets a decoder failure fall back to alternate looping, entered as ECHEC at
     * the given position.
     */
    private val decodeur = DecodeurVod(ecran, engine, activity, handler, ::ligne,
        { motif, position -> relancerApres(motif, position, 3500) },
        { position -> alternatif.basculer(RegleLoopingAlternatif.Entree.ECHEC, position) })
    private val sonSecours = SonSecoursVod(ecran, engine, activity, ::ligne) { motif, position ->
        relancerApres(motif, position, 3500)
    }
    private val fichierIncomplet = FichierIncompletVod(ecran, engine, ::ligne) { motif, position ->
        relancerApres(motif, position, 3500)
    }

    /**
     * Set once an HTTP-coded server error has had its single relaunch. Passed to
     * `DecisionVod.conduite` and cleared on each opening and on Retry.
     */
    private var relanceServeurFaite = false
    /**
     * Elapsed-realtime stamp of the last seek. An error less than `SAUT_RECENT_MS` (10 s) after it
     * is reported to the incomplete-file helper as following a recent seek.
     */
    private var dernierSautMs = 0L
    // Position demandée à l'ouverture : sert de reprise tant que le lecteur
    // ne donne pas encore de position.
    private var positionOuverture = 0L
    /**
     * Captured at close from `ecran.failed`. The next opening builds a fresh player only when this
     * is true.
     */
    private var derniereLectureEnEchec = false
    // Type de la relance, fixé à la première tentative.
    private var typeRelance = RegleRelanceVod.Type.DEMARRAGE_REFUSE

    /**
     * The only pending delayed relaunch, or null. Each Runnable clears it when it runs, so
     * `annulerAttente` never removes a stale one.
     */
    private var attente: Runnable? = null
    /**
     * Elapsed-realtime deadline taken from the connection test. Until then, errors caused by an
     * `InterruptedIOException` are swallowed.
     */
    private var ignorerAnnulationJusqua = 0L
    /**
     * True once software decoding has been tried for this opening. `conduite` uses it so the
     * fallback is not repeated.
     */
    private var secoursImageEssaye = false

    init {
        // `surOuverture` resets the shared state before the decoder and alternate-looping helpers
        // see the new opening.
        ecran.surOuverture = { motif, position ->
            surOuverture(position)
            decodeur.ouverture(motif)
            alternatif.ouverture(motif)
        }
        ecran.surReessai = this::surReessai
        ecran.surFermeture = this::surFermeture
        ecran.bloquerLecture = { format -> decodeur.formatDejaRefuse(format) }
        // When the engine rebuilds its player, the watchdog must observe the new instance or it
        // would watch a dead one.
        engine.quandLecteurReconstruit { _, nouveau -> sentinelle.changerLecteur(nouveau) }
        ecran.surLoopingAlternatif = { entree, position -> alternatif.basculer(entree, position) }
        engine.surRetourNormal = this::retourAuModeNormal
        ecran.surSautDemande = this::surSaut
        ecran.onEnded = this::surFinDeLecture
        ecran.surLecteurExterne = alternatif::lecteurExterne
        ecran.erreurGeree = this::surErreur
    }

    /**
     * Constant true, so every check on it takes the spaced-relaunch branch.
     */
    private val relancesEspacees: Boolean
        get() = true

    /** L'image s'est figée : l'événement est noté au journal d'activité. */
    private fun sentinelleRecordFrozenImage(motif: String) {
        // Any failure while logging is swallowed, so recording a frozen image cannot disturb
        // playback.
        try { ActivityLog(activity).record(ActivityLog.Event.VOD_IMAGE_FIGEE, motif) } catch (_: Throwable) {}
    }

    /** Le fichier incomplet s'arrête à sa vraie fin : le film est terminé. */
    private fun endFilmAfterCut() {
        filmFiniApresCoupure(positionDeReprise(), finReelle = true)
    }

    /** Réouverture demandée par « Réessayer » : lecteur neuf, compteurs remis à zéro. */
    private fun reopenAfterRetry(motif: String) {
        // Resets the server-relaunch flag, rebuilds the player and restarts the watchdog. Only
        // then does it reopen at `failedPositionMs`, the position `surPanne` stored at the last
        // resume.
        relanceServeurFaite = false
        engine.lecteurNeuf()
        sentinelle.demarrer()
        relancer(motif, ecran.failedPositionMs)
    }

    /** Après l'attente : ne lance [bloc] que si la reprise est permise et le flux inchangé. */
    private fun retryIfCurrent(pourquoi: String, bloc: () -> Unit) {
        // Compares the URL captured when the wait was scheduled with the current one. If the user
        // switched films meanwhile, the reopen is dropped.
        attente = null
        if (!repriseAutorisee() || pourquoi != ecran.lastUrl) return
        bloc()
    }

    private fun annoncerReprise(essai: Int, total: Int) {
        ecran.splash?.show(Tr.f("Connexion perdue : nouvel essai %1\$d sur %2\$d…", essai, total))
    }

    private fun proposerTest(): Boolean {
        // Returns false when no test is started, so the watchdog keeps its own retry. Returns true
        // when the test takes over.
        if (!ecran.isOpen || ecran.failed || ecran.modal != null || !ecran.autreLecteurPossible || test.enCours) return false
        val debit = engine.debitMesureBps
        val (requis, flag) = engine.debitRequis()
        // The test starts only when the measured bitrate is too low for what the current stream
        // requires.
        if (DecisionVod.debitSuffisant(debit, requis)) return false
        // Débit trop faible : la reprise automatique attend la fin du test.
        annulerAttente()
        sentinelle.suspendre()
        // When the test ends, it hands back its cancel-ignore deadline and a position. The
        // watchdog resumes and the current URL is reopened there.
        test.lancer(requis, flag, sentinelle.coupuresRecentes()) { position ->
            ignorerAnnulationJusqua = test.ignorerAnnulationJusqua()
            sentinelle.reprendre()
            val motif = ecran.lastUrl
            if (motif != null) relancer(motif, position)
        }
        return true
    }

    private fun quatreKSansDecodeur(e: PlaybackException) {
        val position = positionDeReprise()
        val rang = ecran.rangQualiteEnCours()
        // Picks the highest quality rank below the current one. For example, current rank 3 with
        // others ranked 1 and 2 gives rank 2. A rank of 0, or no lower rank, leaves null.
        val demotion = if (rang > 0) ecran.autresQualites().filter { it.rang < rang }.maxByOrNull { it.rang } else null
        if (demotion == null) {
            ligne("Image : film 4K en HEVC non décodable par cette télé, aucune version plus légère connue : message affiché")
            ecran.montrerEchec(e, Tr.t("Votre télé n'arrive pas à décoder ce film en 4K, et le fournisseur n'en propose pas de version plus légère."))
            return
        }
        ligne("Image : film 4K en HEVC non décodable par cette télé : lecture de la version " + demotion.libelle + " à la même minute")
        ecran.failed = false
        ecran.showSplash(ecran.isSeries())
        ecran.splash?.show(Tr.f("Votre télé ne décode pas ce film en 4K : lecture en %1\$s…", demotion.libelle))
        // Tunnelling is disabled and the engine stopped first. The lighter version starts 1500 ms
        // later, and only if the screen is still open.
        engine.sansTunnelPourLaVersionPlusLegere()
        engine.stop()
        ecran.refreshStatus()
        annulerAttente()
        val run = Runnable {
            attente = null
            if (ecran.isOpen) demotion.lancer(position)
        }
        attente = run
        handler.postDelayed(run, QUATRE_K_ATTENTE_MS)
    }

    private fun relancer(motif: String, positionRelance: Long) {
        // Kept so `positionDeReprise` can fall back to it while the new player still reports 0.
        positionOuverture = positionRelance
        engine.play(motif, positionRelance)
        // Told after `play` so the watchdog counts from this opening.
        sentinelle.nouvelleOuverture()
        ecran.refreshStatus()
    }

    private fun relancerApres(motif: String, positionRelance: Long, delai: Long) {
        // Cancels any earlier wait. The Runnable rechecks permission and the URL when it fires, so
        // a closed screen or a new film makes it a no-op.
        annulerAttente()
        val run = Runnable {
            attente = null
            if (repriseAutorisee() && ecran.lastUrl == motif) relancer(motif, positionRelance)
        }
        attente = run
        handler.postDelayed(run, delai)
    }

    /** Une relance après une erreur : le type se fige à la première tentative. */
    private fun relancerApresErreur(type: DecisionVod.Panne, attenteServeurMs: Long?): Boolean {
        // The relaunch type is fixed on the first attempt from whether an image was ever shown.
        // Later attempts keep it even if an image appears.
        if (sentinelle.tentativesFaites() == 0) {
            typeRelance = RegleRelanceVod.INSTANCE.type(sentinelle.imageVue())
        }
        if (typeRelance == RegleRelanceVod.Type.DEMARRAGE_REFUSE && !sentinelle.imageVue()) {
            ecran.showSplash(ecran.isSeries())
        }
        // Returns the watchdog's answer, which `surErreur` passes back as its own result.
        return sentinelle.signaler(type, attenteServeurMs)
    }

    /** Le décodeur de la télé a échoué : reprise avec le décodeur logiciel, retenu pour ce codec. */
    private fun reprendreAvecImageLogicielle() {
        val motif = ecran.lastUrl ?: return
        val position = positionDeReprise()
        secoursImageEssaye = true
        // Sets the process-wide software-decoding flag and remembers the codec for later openings.
        // Stop and relaunch after 3500 ms then follow, as in the other recovery paths.
        EqualizerRenderersFactory.imageLogicielleTemporaire = true
        DecodeurImageRetenu.INSTANCE.retenir(activity, engine.codecImage())
        ligne(Marque.appliquer("Image : le décodeur de la télé a échoué, essai automatique avec le décodeur d'quavoLix (logiciel), reprise à ") + position + " ms")
        ecran.failed = false
        ecran.showSplash(ecran.isSeries())
        ecran.splash?.show(Tr.t("Image : essai avec le décodeur d'quavoLix…"))
        engine.stop()
        ecran.refreshStatus()
        relancerApres(motif, position, 3500)
    }

    private fun repriseAutorisee(): Boolean =
        DecisionVod.repriseAutorisee(ecran.isOpen, ecran.failed, ecran.autreLecteurAffiche)

    private fun retourAuModeNormal() {
        // Engine callback when tunnelled playback fails: replay in normal mode at the resume
        // position.
        val motif = ecran.lastUrl ?: return
        val position = positionDeReprise()
        ligne("Synchronisation : le tunnel a échoué, reprise en mode normal à " + position / 1000 + " s")
        ecran.failed = false
        ecran.showSplash(ecran.isSeries())
        engine.stop()
        ecran.refreshStatus()
        relancerApres(motif, position, 3500)
    }

    /** Toutes les reprises ont échoué : l'échec est affiché et la lecture arrêtée. */
    private fun surAbandon(pourquoi: DecisionVod.Panne) {
        if (!ecran.isOpen) return
        // The count logged is the size of `ProfilFilm.attentesMs`, not the attempts actually made.
        ligne("Abandon : " + pourquoi.texte + ", " + ProfilFilm.attentesMs.size + " reprises sans effet")
        // Shown as a timeout failure, with the breakdown's text as the message.
        ecran.montrerEchec(PlaybackException(pourquoi.texte, null, PlaybackException.ERROR_CODE_TIMEOUT), pourquoi.texte)
        engine.stop()
    }

    private fun surErreur(e: PlaybackException): Boolean {
        // Returns true when the error is taken in hand here: swallowed, scheduled or shown. Only
        // the ECHEC branch returns false.
        if (test.enCours) return true
        if (SystemClock.elapsedRealtime() < ignorerAnnulationJusqua) {
            // Walks the whole cause chain, since the interruption may be wrapped several levels
            // deep.
            for (cause in generateSequence<Throwable>(e) { it.cause }) if (cause is InterruptedIOException) return true
        }
        val code = PlaybackFailure.httpStatus(e)
        val exo = e.errorCode
        if (exo == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED) {
            sentinelle.lignePause2001(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()))?.let { ligne(it) }
        }
        // The simple class name of the direct cause; it feeds the decoder-failure classification.
        val imageAbimee = e.cause?.javaClass?.simpleName
        signalerAuSuivi(code, exo)
        // Coupure tout près de la fin : le film est considéré comme terminé.
        if (relancesEspacees && RegleRelanceVod.INSTANCE.coupure(code, exo) && sentinelle.imageVue() &&
            RegleRelanceVod.INSTANCE.finProche(positionDeReprise(), engine.player.duration)) {
            filmFiniApresCoupure(positionDeReprise()); return true
        }
        // The order matters: the first helper to return true owns the error. The incomplete-file
        // helper gets `endFilmAfterCut` so it can end the film at the file's real end.
        if (fichierIncomplet.surErreur(e, sentinelle.imageVue(), sentinelle.tentativesFaites() > 0,
            SystemClock.elapsedRealtime() - dernierSautMs < SAUT_RECENT_MS, ::endFilmAfterCut)) return true
        if (alternatif.surErreur(e, code, positionDeReprise(), decodeur)) return true
        if (decodeur.surErreur(e, positionDeReprise())) return true
        if (sonSecours.surErreur(e, positionDeReprise())) return true
        if (alternatif.apresEchecNormal(e, code, positionDeReprise())) return true
        val decodeurVideoAbime = SecoursDecodeur.echecDecodeurVideo(exo, imageAbimee)
        // A 4K HEVC check on the current codec and size, made only after a video-decoder failure.
        val quatreK = decodeurVideoAbime && SecoursDecodeur.estQuatreKHevc(
            engine.codecImage(), engine.largeurImage(), engine.hauteurImage(),
        )
        // If software decoding itself failed, the remembered choice for this codec is dropped.
        if (decodeurVideoAbime && imageLogicielle()) DecodeurImageRetenu.INSTANCE.oublier(activity, engine.codecImage())
        if (decodeurVideoAbime) {
            ligne("Image : échec du décodeur d'image (" + (e.cause?.message ?: "?") + ") · " + (engine.codecImage() ?: "?") +
                " " + engine.largeurImage() + "x" + engine.hauteurImage() + " · décodeur " +
                (if (imageLogicielle()) "logiciel" else "de la télé") + " · à " + positionDeReprise() / 1000 + " s")
        }

        // One decision from the HTTP code, the player error code, the cause name and the recovery
        // flags, mapped to exactly one action.
        return when (
            DecisionVod.conduite(code, e.errorCode, imageAbimee, quatreK,
            secoursImageEssaye, imageLogicielle(), sentinelle.repriseEncorePossible(), relanceServeurFaite, relancesEspacees)
        ) {
            DecisionVod.Conduite.ECHEC -> {
                if (code != null) ligne("Erreur du fournisseur $code : jamais relancée")
                false
            }
            // A coded server error marks its single relaunch. The result is whether the watchdog
            // accepted the breakdown.
            DecisionVod.Conduite.REPRISE -> {
                if (code != null) {
                    relanceServeurFaite = true
                    ligne("Erreur du serveur $code : une seule relance")
                }
                if (relancesEspacees) relancerApresErreur(DecisionVod.Panne.COUPURE, null)
                else sentinelle.signaler(DecisionVod.Panne.COUPURE)
            }
            DecisionVod.Conduite.RELANCE_REFUS -> {
                // The attempt number shown is the attempts made plus one, out of the `DELAIS_MS`
                // count. The provider's Retry-After value is passed on as the wait.
                ligne("Refus du fournisseur $code : relance n°${sentinelle.tentativesFaites() + 1} sur ${RegleRelanceVod.DELAIS_MS.size}")
                relancerApresErreur(DecisionVod.Panne.REFUS_OCCUPE, PlaybackFailure.retryAfterMs(e))
            }
            DecisionVod.Conduite.DECODEUR_LOGICIEL -> {
                reprendreAvecImageLogicielle()
                true
            }
            DecisionVod.Conduite.QUATRE_K -> {
                quatreKSansDecodeur(e)
                true
            }
        }
    }

    /** Le décodage d'image logiciel est-il actif pour cette lecture ? */
    private fun imageLogicielle(): Boolean = EqualizerRenderersFactory.imageLogicielleTemporaire

    private fun ligne(msg: String) {
        engine.noteJournal(msg)
    }

    /** Coupure en fin de film : pas de reprise, le film est traité comme terminé. */
    private fun filmFiniApresCoupure(position: Long, finReelle: Boolean = false) {
        // `finReelle` separates the incomplete file's true end from a cut shortly before the end.
        ligne("Coupure à " + position / 1000 + " s, " +
            (if (finReelle) "fin réelle du fichier incomplet" else "moins de 30 s avant la fin") +
            " : film terminé, pas de reprise")
        // The watchdog stops first so no relaunch fires during the shutdown. The journal entry,
        // engine stop and end notices follow.
        sentinelle.arreter()
        engine.journal?.finSansReprise(
            RegleRelanceVod.Type.COUPURE.texte,
            RegleRelanceVod.Type.COUPURE.name.lowercase(),
            if (finReelle) "fin réelle du fichier incomplet chez le fournisseur : film terminé" else null,
        )
        engine.stop()
        alternatif.finDuFilm()
        ecran.finApresCoupure()
    }

    private fun surFermeture() {
        annulerAttente()
        // Captured before the helpers reset, so the next opening knows whether this one failed.
        derniereLectureEnEchec = ecran.failed
        sonSecours.fin()
        fichierIncomplet.ouverture()
        engine.lectureFermee()
        sentinelle.arreter()
        test.fermer()
        decodeur.fermeture()
        alternatif.fermeture()
        // Clears the global software-decoding flag so the next film starts with the TV decoder.
        EqualizerRenderersFactory.imageLogicielleTemporaire = false
    }

    /** Fin de lecture : une fin prématurée est traitée comme une coupure. */
    private fun surFinDeLecture(): Boolean {
        // Clamped to 0 because the player can report negative values while the duration is
        // unknown.
        val position = engine.player.currentPosition.coerceAtLeast(0)
        val duree = engine.player.duration.coerceAtLeast(0)
        // An early end counts as a cut unless it is the incomplete file's real end. If the
        // watchdog refuses the breakdown (no attempts left), playback is abandoned.
        if (!fichierIncomplet.finReelle() && DecisionVod.finPrematuree(ecran.isSeries(), position, duree)) {
            ligne("Fin prématurée à " + position / 1000 + " s sur " + duree / 1000 + " s : traitée comme une coupure")
            val panne = DecisionVod.Panne.COUPURE
            if (!sentinelle.signaler(panne)) {
                sentinelle.arreter()
                surAbandon(panne)
            }
            return true
        }
        // A genuine end is passed to the alternate-looping helper. Returning false leaves normal
        // end handling to the screen.
        alternatif.finDuFilm()
        return false
    }

    /** Une ouverture a lieu : on oublie les essais de la lecture précédente. */
    private fun surOuverture(position: Long) {
        annulerAttente()
        positionOuverture = position
        relanceServeurFaite = false
        secoursImageEssaye = false
        EqualizerRenderersFactory.imageLogicielleTemporaire = false
        sonSecours.fin()
        fichierIncomplet.ouverture()
        // A fresh player is built only after a failed previous playback. The flag is then cleared
        // for this one.
        if (derniereLectureEnEchec) engine.lecteurNeuf()
        derniereLectureEnEchec = false
        sentinelle.demarrer()
    }

    private fun surPanne(pourquoi: DecisionVod.Panne) {
        // When resuming is not allowed, the watchdog is told a relaunch is wanted and nothing is
        // played.
        if (!repriseAutorisee()) { sentinelle.relanceVoulue(); return }
        val motif = ecran.lastUrl ?: return
        val position = positionDeReprise()
        // Stored so Retry reopens at the same minute.
        ecran.failedPositionMs = position
        ligne("Reprise à " + position / 1000 + " s (" + pourquoi.texte + ")")
        // Only spaced relaunches are written to the engine journal, with the fixed type and the
        // watchdog's last wait.
        if (DecisionVod.relanceEspacee(pourquoi, relancesEspacees)) {
            engine.journal?.relanceFaite(typeRelance.texte, typeRelance.name.lowercase(), sentinelle.derniereAttenteMs)
        }
        relancer(motif, position)
    }

    /** « Réessayer » : réouverture immédiate, ou après la pause demandée par le fournisseur. */
    private fun surReessai(): Boolean {
        val motif = ecran.lastUrl ?: return false
        // A null wait means the provider's quiet period is too long and the failure stays shown.
        // Zero reopens at once, and any other value delays the reopen.
        val attenteMs = DecisionVod.attenteAvantReessai(ProviderNetworkGate.remainingQuietPeriodMs())
        if (attenteMs == null) {
            ligne("Réessayer : le fournisseur demande une pause trop longue, pas de réouverture")
            ecran.montrerEchec(
                PlaybackException("pause du fournisseur", null, PlaybackException.ERROR_CODE_TIMEOUT),
                TexteRefus.pauseDemandee(),
            )
            return true
        }
        val rouvrir = { reopenAfterRetry(motif) }
        if (attenteMs == 0L) {
            rouvrir()
            return true
        }
        ligne("Réessayer : pause demandée par le fournisseur, réouverture dans " + attenteMs / 1000 + " s")
        annulerAttente()
        // Goes through `retryIfCurrent`, so the delayed reopen is skipped if the film changed or
        // resuming is no longer allowed.
        val run = Runnable { retryIfCurrent(motif, rouvrir) }
        attente = run
        handler.postDelayed(run, attenteMs)
        return true
    }

    private fun surSaut() {
        dernierSautMs = SystemClock.elapsedRealtime()
        sentinelle.apresSaut()
        // Un déplacement pendant l'attente d'une reprise arrête les essais :
        // la lecture repart tout de suite à la position courante.
        if (!relancesEspacees || !sentinelle.repriseEnAttente()) return
        // Posted rather than run inline, so the seek finishes before playback restarts at the
        // current position.
        val motif = ecran.lastUrl ?: return
        sentinelle.relanceVoulue()
        ligne("Reprise : déplacement demandé pendant l'attente, essais arrêtés")
        handler.post {
            if (repriseAutorisee() && ecran.lastUrl == motif) relancer(motif, positionDeReprise())
        }
    }

    private fun signalerAuSuivi(code: Int?, exo: Int) {
        when (code) {
            // Access refusals report the hash of the URL string, not the URL itself.
            401, 403 -> { val t = ecran.lastUrl; SuiviFournisseur.accesRefuse((t ?: "").hashCode().toString()) }
            else -> if (DecisionVod.coupureReseau(code, exo)) SuiviFournisseur.pasDeReponse()
        }
    }

    private fun annulerAttente() {
        attente?.let { handler.removeCallbacks(it) }
        attente = null
    }

    private fun positionDeReprise(): Long {
        val maintenant = engine.player.currentPosition.coerceAtLeast(0)
        // Uses the live position unless it is 0 and an opening position exists. For example, live
        // 0 with an opening at 120000 gives 120000, and live 5000 gives 5000.
        return if (maintenant > 0 || positionOuverture <= 0) maintenant else positionOuverture
    }

    companion object {
        private const val QUATRE_K_ATTENTE_MS = 1500L
        private const val SAUT_RECENT_MS = 10000L

        /**
         * The only way to build the class. The screen and engine callbacks set in `init` keep the
         * instance reachable.
         */
        fun brancher(player: VodFullscreenPlayer, engine: VodPlayerEngine, activity: Activity): LofaVod =
            LofaVod(player, engine, activity)
    }
}
