/*
 * Sends a film to a Cast television through a RelaisMkv server running on the device. versionPasse
 * first decides how the send leaves: through the relay, directly to the TV, or not as is, with an
 * alternate version offered instead. preparer then starts the relay and blocks its caller, polling
 * every 250 ms for up to five minutes, and returns the address to give the TV. Once the relay is
 * ready, a tick on the handler runs every second to follow the TV, pause and resume it, watch the
 * battery and pre-start the next episode. The volatile `relais` field is shared by both threads,
 * which compare it by identity to notice that arreter cleared or replaced it.
 */
package com.quavolix.app.cast.relais

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.MediaFormat
import android.os.BatteryManager
import android.os.Handler
import android.os.SystemClock
import com.quavolix.app.cast.DemandeEnvoi
import com.quavolix.app.cast.Envoi
import com.quavolix.app.cast.HoteCast
import com.quavolix.app.cast.TextesCast
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.voixclaires.VoixClaires
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import java.io.IOException
import java.net.Inet4Address
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Envoi d'un film vers la télé par un [RelaisMkv] servi depuis l'appareil : préparation,
 * surveillance chaque seconde, puis arrêt.
 */
internal class EnvoiRelais(
    private val hote: HoteCast,
    private val handler: Handler,
    private val prevenir: () -> Unit,
    private val surErreur: (Throwable) -> Unit,
) {
    private val activite: Activity = hote.activite
    /**
     * Application context, used for relays, the service, preferences, the log and battery reads;
     * only the first-send dialog uses the activity.
     */
    private val appli = activite.applicationContext

    /**
     * Null means no relay send is running. Both the preparation loop and the tick compare this
     * field by identity to detect a stop.
     */
    @Volatile
    private var relais: RelaisMkv? = null
    /**
     * True only while the TV was paused by this class for slowness, so a REPRISE never resumes a
     * pause the user made.
     */
    private var pauseLenteur: Boolean = false
    /**
     * Reset to false by each new preparation; while true, saut ignores the ready range and always
     * asks for a restart.
     */
    @Volatile
    internal var unSeulBloc: Boolean = false
    /**
     * Never reset, so the low-battery warning appears at most once per instance.
     */
    private var batterieAvertie: Boolean = false
    /**
     * elapsedRealtime of the last battery read; starting at 0 lets the first check run at once
     * unless the device booted less than a minute ago.
     */
    private var derniereBatterie: Long = 0L

    // Adresse de la télé à laquelle le relais en cours sert le film.
    @Volatile
    private var ipTeleCourante: String? = null

    // Pourcentage de préparation, null hors préparation.
    @Volatile
    internal var preparation: Int? = null

    // Identifiant de l'envoi qu'on fait passer par le relais après un refus de la télé.
    @Volatile
    private var relaisForce: String? = null

    /**
     * Verdict of the last versionPasse, exposed by getDepartChoisi.
     */
    @Volatile
    private var dernierDepart: RegleDepartEnvoi.Depart? = null

    /**
     * Set only for SANS_ENCODEUR and AUTRE_CONNUE, and cleared at the start of each versionPasse.
     */
    @Volatile
    internal var refus: RegleDepartEnvoi.Depart? = null

    /**
     * Alternate version picked by an AUTRE_CONNUE verdict, or null.
     */
    @Volatile
    internal var versionChoisie: DemandeEnvoi? = null

    /**
     * Kept for callers only; cleared by each new preparation.
     */
    @Volatile
    internal var aReprendre: Pair<DemandeEnvoi, Long>? = null

    /**
     * Read afresh each time it is used; until a setter replaces it, preparerSuivant sees no
     * request.
     */
    internal var demandeCourante: () -> DemandeEnvoi? = { null }

    /**
     * Until set, surveiller sees no session, reads phase 0 and position 0, and never pauses the
     * TV.
     */
    internal var sessionCourante: () -> CastSession? = { null }

    // Relais déjà démarré pour l'épisode suivant, avec l'identifiant de son envoi.
    private var suivant: Pair<String, RelaisMkv>? = null

    /**
     * Set once the next episode has been requested, so a single background thread is ever started;
     * only toutArreter clears it.
     */
    private var suivantDemande: Boolean = false

    /**
     * Captures the relay at run time and reposts itself only while that same object is current.
     * arreter or a new relay therefore ends the chain, and errors in surveiller are logged without
     * ending it.
     */
    private val surveillanceTick: Runnable = object : Runnable {
        override fun run() {
            val courant = relais ?: return
            try {
                surveiller(courant)
            } catch (e: Throwable) {
                Erreurs.noter("cast", "surveiller le relais", e)
            }
            if (relais === courant) {
                handler.postDelayed(this, 1000L)
            }
        }
    }

    fun actif(): Boolean = relais != null

    fun getVersionChoisie(): DemandeEnvoi? = versionChoisie

    fun setVersionChoisie(versionChoisie: DemandeEnvoi?) {
        this.versionChoisie = versionChoisie
    }

    fun getDemandeCourante(): () -> DemandeEnvoi? = demandeCourante

    fun setDemandeCourante(demandeCourante: () -> DemandeEnvoi?) {
        this.demandeCourante = demandeCourante
    }

    fun getSessionCourante(): () -> CastSession? = sessionCourante

    fun setSessionCourante(sessionCourante: () -> CastSession?) {
        this.sessionCourante = sessionCourante
    }

    fun getUnSeulBloc(): Boolean = unSeulBloc

    fun setUnSeulBloc(unSeulBloc: Boolean) {
        this.unSeulBloc = unSeulBloc
    }

    fun getRelais(): RelaisMkv? = relais

    fun getDepartChoisi(): RegleDepartEnvoi.Depart? = dernierDepart

    fun getRefus(): RegleDepartEnvoi.Depart? = refus

    fun getAReprendre(): Pair<DemandeEnvoi, Long>? = aReprendre

    fun setAReprendre(aReprendre: Pair<DemandeEnvoi, Long>?) {
        this.aReprendre = aReprendre
    }

    fun getPreparation(): Int? = preparation

    fun imageHevc(): Boolean {
        // False when there is no relay or its stream info is not known yet.
        val mime = relais?.infos?.imageMime ?: return false
        return mime == MediaFormat.MIMETYPE_VIDEO_HEVC
    }

    /** Ramène une position de la télé à sa place dans le film. */
    fun positionFilm(teleMs: Long): Long = relais?.let {
        // Without a relay, the TV position is returned unchanged.
        RegleSautRelais.positionFilm(teleMs, it.decalageMs)
    } ?: teleMs

    fun dernierePositionFilm(): Long = relais?.let { positionFilm(it.positionTeleMs) } ?: 0L

    fun dureeFilmMs(): Long = relais?.dureeFilmMs() ?: 0L

    fun saut(directionMs: Long): RegleSautRelais.Saut? {
        val courant = relais ?: return null
        // With a single block, every jump becomes a restart at directionMs clamped to zero; -5000
        // gives Relance(0).
        if (unSeulBloc) {
            return RegleSautRelais.Saut.Relance(maxOf(0L, directionMs))
        }
        // Otherwise the jump is judged against the film range already prepared and the relay's
        // offset.
        return RegleSautRelais.saut(
            directionMs, courant.debutPretFilmMs(), courant.finPreteFilmMs(), courant.decalageMs,
        )
    }

    /** Après un refus de la télé, fait passer l'envoi par le relais, une seule fois par envoi. */
    fun relaisApresRefus(drap: Envoi): Boolean {
        if (drap.direct) return false
        if (!RegleDepartEnvoi.relayable(drap.format)) return false
        if (!CapaciteRelais.possible()) return false
        // A second refusal for the same send id returns false, so that send is relayed at most
        // once; versionPasse forgets the id when another send starts.
        if (relaisForce == drap.id) return false
        relaisForce = drap.id
        return true
    }

    /** Prépare le relais pour la télé de la session et donne l'adresse à lui envoyer, ou null. */
    fun preparer(teleAdresse: CastSession, envoi: Envoi, ef: () -> Boolean): String? {
        // The cast device is read on the handler's thread, preferring an IPv4 address. The result
        // is null if the read fails or five seconds pass, and preparer must not run on that
        // thread, or the post could not run before the wait ends.
        val cible = handlerAttendre {
            val ip = (teleAdresse.castDevice?.inetAddress as? Inet4Address)?.hostAddress
                ?: teleAdresse.castDevice?.inetAddress?.hostAddress
            Pair(ip, teleAdresse.castDevice?.friendlyName)
        }
        val ip = cible?.first
        if (ip == null) {
            message(TextesRelais.teleSansAdresse())
            return null
        }
        // A missing or blank device name is replaced by the generic TV label.
        val nom = cible.second?.takeIf { !it.isBlank() } ?: TextesCast.laTele()
        return try {
            // Any throwable during preparation is logged, stops the relay and shows the generic
            // message, and the result is null.
            preparerPour(envoi, ip, nom, ef)
        } catch (e: Throwable) {
            Erreurs.noter("cast", "préparer le relais", e)
            preparation = null
            arreter("erreur interne")
            message(TextesRelais.impossible())
            null
        }
    }

    private fun preparerPour(envoi: Envoi, ip: String, nom: String, ef: () -> Boolean): String? {
        premiereFois()
        // Reprend le relais de l'épisode suivant s'il a été préparé pour ce même envoi.
        val deja = suivant?.takeIf { it.first == envoi.id }?.second
        if (deja == null) suivant?.second?.arreter()
        suivant = null
        // A reused relay is already started, which is why demarrer is only called when deja is
        // null.
        val courant = deja ?: RelaisMkv(appli, envoi.adresse, envoi.format, envoi.departMs, envoi.langueSon, ip, voixClairesAllumees())
        // Per-send state is reset before the service and server start, so the tick and saut never
        // see values from the previous film.
        relais = courant
        aReprendre = null
        pauseLenteur = false
        unSeulBloc = false
        ipTeleCourante = ip

        // The service is started before the server, using the TV's name.
        if (!ServiceRelais.enMarche) {
            ServiceRelais.Companion.demarrer(appli, nom)
        }
        if (deja == null && !courant.demarrer()) {
            arreter("serveur impossible")
            message(TextesRelais.impossible())
            return null
        }

        // Progress 0 marks the start of preparation; prevenir lets the host refresh its display.
        preparation = 0
        prevenir.invoke()
        val limite = SystemClock.elapsedRealtime() + ATTENTE_MAX_MS
        while (!courant.pretADemarrer()) {
            // On cancel or replacement, the relay is stopped only if it is still ours, so a newer
            // relay started meanwhile is left running.
            if (ef() || relais !== courant) {
                preparation = null
                if (relais === courant) arreter("préparation annulée")
                return null
            }
            courant.erreur?.let { erreur ->
                preparation = null
                arreter(raison(erreur))
                // Too many download retries go to surErreur on the handler; every other error only
                // shows a message.
                if (erreur is TamponEntree.TropDeRelances) {
                    handler.post { surErreur.invoke(erreur) }
                    return null
                }
                surErreurPreparation(erreur)
                return null
            }
            if (SystemClock.elapsedRealtime() > limite) {
                preparation = null
                arreter("trop lent au départ")
                message(TextesRelais.tropLent())
                return null
            }
            // Progress is published only when it changes, not on every 250 ms turn.
            val pct = courant.pourcent()
            if (pct != preparation) {
                preparation = pct
                prevenir.invoke()
            }
            Thread.sleep(250)
        }
        preparation = null
        prevenir.invoke()

        // Address built for the TV's IP; without it the relay is useless and is stopped.
        val adresse = courant.adresseListe(ip)
        if (adresse == null) {
            arreter("adresse de l'appareil inconnue")
            message(TextesRelais.impossible())
            return null
        }
        // Removing before posting keeps a single tick chain; the first tick runs one second after
        // the TV gets the address.
        handler.removeCallbacks(surveillanceTick)
        handler.postDelayed(surveillanceTick, 1000L)
        return adresse
    }

    /**
     * Provider refusals and image or sound extraction failures get their own message; anything
     * else gets the generic one.
     */
    private fun surErreurPreparation(e: Throwable) {
        val texte = when {
            e is TamponEntree.Refus -> TextesRelais.refusFournisseur()
            e is ExtractionRelais.Impossible && e.raison == ExtractionRelais.Raison.IMAGE ->
                TextesRelais.imageImpossible()
            e is ExtractionRelais.Impossible && e.raison == ExtractionRelais.Raison.SON ->
                TextesRelais.sonImpossible()
            else -> TextesRelais.impossible()
        }
        message(texte)
    }

    /**
     * Quand la fin d'un épisode approche et que le film est tout téléchargé, démarre à part
     * le relais de l'épisode suivant.
     */
    private fun preparerSuivant(courant: RelaisMkv) {
        if (suivantDemande || suivant != null) return
        // Only starts once the current film is fully downloaded.
        if (!courant.toutTelecharge) return
        val ep = demandeCourante.invoke() ?: return
        if (ep.envoi.type != Envoi.Type.EPISODE) return
        val chargerSuivant = ep.suivant ?: return
        val duree = courant.dureeFilmMs()
        if (duree <= 0L) return
        // Example: with a duration of 3,600,000 ms and a film position of 3,500,000, 100,000 ms
        // remain, which is at most SUIVANT_MS, so it proceeds; at 3,400,000 it waits.
        if (duree - positionFilm(courant.positionTeleMs) > SUIVANT_MS) return

        // Set before the address is read, so a missing IPv4 address also ends the attempts until
        // toutArreter.
        suivantDemande = true
        val ip = (sessionCourante.invoke()?.castDevice?.inetAddress as? Inet4Address)?.hostAddress
            ?: return
        // Loading the episode, probing its tracks and starting a server all block, so they run on
        // a daemon thread.
        Thread {
            val demande = runCatching { chargerSuivant.invoke() }
                .onFailure { Erreurs.noter("cast", "préparer l'épisode suivant pour le relais", it) }
                .getOrNull() ?: return@Thread
            val prochain = demande.envoi
            if (!RegleDepartEnvoi.relayable(prochain.format) || !CapaciteRelais.possible()) {
                return@Thread
            }
            // The track probe is cancelled as soon as the current relay is gone.
            val pistes = SonVersions.pistes(appli, prochain.adresse, RegleDepartEnvoi.estMkv(prochain.format)) { relais == null }
            // Judged as a non-direct send with relaying possible; only a RELAIS verdict pre-starts
            // the server.
            val verdict = RegleDepartEnvoi.decider(false, prochain.format, pistes, prochain.langueSon, true)
            if (verdict.depart != RegleDepartEnvoi.Depart.RELAIS) return@Thread

            val infos = RelaisMkv(appli, prochain.adresse, prochain.format, prochain.departMs, prochain.langueSon, ip, voixClairesAllumees())
            if (!infos.demarrer()) return@Thread
            // The check of the current relay and the store into suivant happen on the handler's
            // thread.
            handler.post {
                if (relais != null) {
                    suivant = Pair(prochain.id, infos)
                } else {
                    // Le relais en cours s'est arrêté entre-temps : on abandonne celui-ci.
                    infos.arreter()
                }
            }
        }.apply {
            name = "tvzapeo-relais-suivant"
            isDaemon = true
            start()
        }
    }

    /**
     * Appelée chaque seconde : suit la lecture de la télé, la met en pause quand le fournisseur
     * est trop lent et la relance ensuite.
     */
    private fun surveiller(courant: RelaisMkv) {
        val client = sessionCourante.invoke()?.remoteMediaClient
        val phase = client?.playerState ?: 0
        // The relay is told the TV's position and whether it is playing.
        courant.suivreTele(client?.approximateStreamPosition ?: 0L, phase == MediaStatus.PLAYER_STATE_PLAYING)

        // A relay error is reported and the rest of this tick is skipped; the chain keeps going as
        // long as the same relay stays current.
        courant.erreur?.let {
            surErreur.invoke(it)
            return
        }
        when (RegleAvanceRelais.lenteur(courant.avanceMs(), pauseLenteur, courant.toutPrepare)) {
            // Pauses only a TV that is playing or buffering. It counts the pause and logs the
            // advance in seconds and the rate.
            RegleAvanceRelais.Action.PAUSE -> if (phase == MediaStatus.PLAYER_STATE_PLAYING ||
                phase == MediaStatus.PLAYER_STATE_BUFFERING
            ) {
                pauseLenteur = true
                courant.pausesLenteur += 1
                runCatching { client?.pause() }.onFailure { Erreurs.noter("cast", "pause pour lenteur du fournisseur", it) }
                message(TextesRelais.lenteur())
                runCatching {
                    ActivityLog(appli).record(
                        ActivityLog.Event.ENVOI_TELE,
                        "Relais MKV : fournisseur trop lent · avance ${courant.avanceMs() / 1000} s · débit ${courant.debitKbps() ?: "?"} kbit/s",
                    )
                }
            }
            // Resumes only a pause made here for slowness.
            RegleAvanceRelais.Action.REPRISE -> if (pauseLenteur) {
                pauseLenteur = false
                runCatching { client?.play() }.onFailure { Erreurs.noter("cast", "reprise après lenteur du fournisseur", it) }
            }
            else -> Unit
        }

        // Battery and next-episode checks run on every tick that has no error.
        surveillerBatterie()
        preparerSuivant(courant)
    }

    /** Avertit une fois si la batterie passe sous 15 % hors charge, vérifié au plus une fois par minute. */
    private fun surveillerBatterie() {
        if (batterieAvertie) return
        val maintenant = SystemClock.elapsedRealtime()
        if (maintenant - derniereBatterie < 60_000L) return
        derniereBatterie = maintenant
        // A null receiver returns the last battery broadcast without registering anything.
        val batterie = appli.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        val niveau = batterie.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val echelle = batterie.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val charge = batterie.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Unknown values or a plugged-in device end the check; the minute delay still applies
        // before the next read.
        if (niveau < 0 || echelle <= 0 || charge) return
        // Example: level 14 at scale 100 gives 14, below 15, so the warning appears; level 30 at
        // scale 200 gives 15, so it does not.
        if (niveau * 100 / echelle < 15) {
            batterieAvertie = true
            message(TextesRelais.batterie())
        }
    }

    /**
     * Read when each relay is created and passed to it.
     */
    private fun voixClairesAllumees(): Boolean =
        VoixClaires.disponible() && VoixClaires.actif(appli)

    /**
     * Null without a relay or without the current TV address.
     */
    fun adresseFilm(): String? = relais?.let { courant ->
        ipTeleCourante?.let { courant.adresseFilm(it) }
    }

    /** Arrête le relais en cours ; le service reste en marche si un épisode suivant est prêt. */
    fun arreter(raison: String) {
        // Callbacks are removed even when no relay is running.
        handler.removeCallbacks(surveillanceTick)
        val courant = relais ?: return
        // Cleared before the stop, so the tick and the preparation loop see the change at once.
        relais = null
        preparation = null
        pauseLenteur = false
        runCatching {
            // Writes the relay's report with the stop reason to the log; a failure to log is
            // ignored.
            ActivityLog(appli).record(ActivityLog.Event.ENVOI_TELE, RegleJournalRelais.ligne(courant.releve(raison)))
        }
        courant.arreter()
        // The service keeps running when a next-episode relay is ready to take over.
        if (suivant == null) ServiceRelais.Companion.arreter(appli)
        prevenir.invoke()
    }

    /** Arrête le relais en cours, celui de l'épisode suivant et le service. */
    fun toutArreter(raison: String) {
        // arreter runs first, leaving the service up if suivant exists; then the next relay and
        // the service are stopped unconditionally.
        arreter(raison)
        suivant?.second?.arreter()
        suivant = null
        suivantDemande = false
        ServiceRelais.Companion.arreter(appli)
    }

    /**
     * Décide comment partir vers la télé. Renvoie false quand l'envoi ne doit pas partir tel quel :
     * [getRefus] en donne la raison et [getVersionChoisie] l'autre version à envoyer, s'il y en a une.
     */
    fun versionPasse(ep: DemandeEnvoi, silencieux: () -> Boolean): Boolean {
        val drap = ep.envoi
        refus = null
        versionChoisie = null
        // A forced relay is remembered only for the same send id; any other send forgets it.
        if (relaisForce != drap.id) relaisForce = null
        // A send already refused by the TV goes straight to the relay, with no track probe.
        if (relaisForce == drap.id) {
            dernierDepart = RegleDepartEnvoi.Depart.RELAIS
            runCatching {
                ActivityLog(appli).record(
                    ActivityLog.Event.ENVOI_TELE,
                    "Départ vers la télé : relais · format ${drap.format} · la télé a refusé le fichier tel quel",
                )
            }
            return true
        }

        // Start time, used to log how long the decision took.
        val debut = SystemClock.elapsedRealtime()
        // When no sound check is needed, no tracks are probed and no alternate version is loaded.
        val aTester = RegleDepartEnvoi.sonATester(drap.direct, drap.format)
        val mesurees = if (aTester) SonVersions.pistes(appli, drap.adresse, RegleDepartEnvoi.estMkv(drap.format), silencieux) else null
        val autresVersions = if (aTester) {
            // A version that fails to load becomes null, so the list keeps the same indexes as
            // ep.autresVersions; verdict.autre relies on those indexes.
            ep.autresVersions.map { base ->
                runCatching {
                    base.second.invoke()
                }.onFailure { Erreurs.noter("cast", "préparer une autre version pour l'envoi", it) }
                    .getOrNull()
            }
        } else {
            emptyList()
        }
        val autresPistes = autresVersions.map { version ->
            version?.let { SonVersions.lues(appli, it.envoi.adresse) }
        }
        val autresSons = aTester
        // The decision uses direct mode, format, measured tracks, requested language, relay
        // capability and the tracks of the alternate versions.
        val verdict = RegleDepartEnvoi.decider(
            drap.direct, drap.format, mesurees, drap.langueSon,
            CapaciteRelais.possible(), autresPistes,
        )
        dernierDepart = verdict.depart
        runCatching {
            val pistesRetenues = if (aTester) mesurees else null
            val methode = RegleJournalRelais.depart(
                drap.format, drap.langueSon, autresSons,
                pistesRetenues, verdict,
                SystemClock.elapsedRealtime() - debut,
            )
            ActivityLog(appli).record(ActivityLog.Event.ENVOI_TELE, methode)
        }
        return when (verdict.depart) {
            RegleDepartEnvoi.Depart.RELAIS -> true
            RegleDepartEnvoi.Depart.SANS_ENCODEUR -> {
                refus = verdict.depart
                false
            }
            RegleDepartEnvoi.Depart.AUTRE_CONNUE -> {
                refus = verdict.depart
                // The index of the chosen alternate; an index out of range or a version that
                // failed to load gives null.
                versionChoisie = verdict.autre?.let { autresVersions.getOrNull(it.toInt()) }
                false
            }
            RegleDepartEnvoi.Depart.TELE_DIRECTE -> {
                // A direct send may still warn that the original sound will be played.
                if (verdict.avertir) {
                    message(TextesRelais.sonOrigine())
                }
                true
            }
        }
    }

    // Exécute ef sur le fil du handler et attend son résultat au plus 5 s ; null en cas d'erreur.
    private fun <T> handlerAttendre(ef: () -> T): T? {
        // Counted down by the posted block once it ends, whether it succeeded or failed.
        val jeton = CountDownLatch(1)
        var sortie: T? = null
        handler.post {
            sortie = runCatching {
                ef.invoke()
            }.onFailure { Erreurs.noter("cast", "lire l'adresse de la télé", it) }
                .getOrNull()
            jeton.countDown()
        }
        // After five seconds the current value is returned, which is null if the block has not run
        // yet.
        jeton.await(5, TimeUnit.SECONDS)
        return sortie
    }

    private fun message(texte: String) {
        // Posted, so it can be called from any thread.
        handler.post { hote.message(texte) }
    }

    /** Montre une seule fois la phrase du premier envoi par le relais. */
    private fun premiereFois() {
        // The flag is saved before the dialog is shown, so a dialog that fails to open is not
        // shown again.
        val prefs = appli.getSharedPreferences("cast_relais", Context.MODE_PRIVATE)
        if (prefs.getBoolean("phrase_vue", false)) return
        prefs.edit().putBoolean("phrase_vue", true).apply()
        handler.post {
            runCatching {
                DialogButtons.builder(activite).setMessage(TextesRelais.premiereFois())
                    .setPositiveButton(Tr.t("OK"), null).show()
            }.onFailure { Erreurs.noter("cast", "montrer la phrase du premier envoi d'un MKV", it) }
        }
    }

    /** Raison d'arrêt écrite au journal pour une erreur du relais. */
    fun raison(e: Throwable): String = when (e) {
        is TamponEntree.Refus -> "refus du fournisseur ${e.code}"
        is TamponEntree.TropDeRelances -> "trop de relances du téléchargement"
        is ExtractionRelais.Impossible -> "film impossible (${e.raison.name.lowercase(Locale.ROOT)})"
        is IOException -> "réseau perdu"
        else -> "erreur interne"
    }

    /**
     * ATTENTE_MAX_MS is 300,000 ms, five minutes; SUIVANT_MS is 120,000 ms, two minutes.
     */
    companion object {
        // Attente maximale de la préparation du relais.
        const val ATTENTE_MAX_MS = 5 * 60_000L

        // Reste du film sous lequel on prépare l'épisode suivant.
        const val SUIVANT_MS = 2 * 60_000L
    }
}
