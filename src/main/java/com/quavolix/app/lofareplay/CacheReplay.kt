/*
 * Caches a replay stream from a network source into a disk ring that the player drains through
 * lire, and hides provider cuts from the player. demarrer starts two daemon threads. travailler
 * reads the connection, splits it into 188-byte TS packets, tracks media time from PCR and writes
 * whole packets to the ring. surveiller closes a silent connection so that the worker reconnects.
 * On a cut, reconnecter rewinds the ring to the last PCR anchor and reopens at the enclosing
 * minute, and raccorder then drops packets until the anchor and the already-stored packets are
 * passed. The threads share state through volatile fields, and verrou wakes the reader whenever
 * bytes are written or the cache ends or fails.
 */
package com.quavolix.app.lofareplay

import com.quavolix.app.i18n.Marque
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.playback.PlaybackFailure
import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException
import java.util.Locale

/**
 * Le cache du replay.
 *
 * Il lit le flux du replay chez le fournisseur et le stocke dans un anneau sur disque, que le lecteur consomme via [lire].
 * Quand le fournisseur coupe avant la fin, il rouvre à la minute de la position courante et raccorde sur le PCR en
 * écartant ce qui est déjà stocké : le lecteur ne voit rien.
 *
 * Position du flux = décalage initial + secondes de média reçues (mesurées sur le PCR).
 */
class CacheReplay(
    private val source: SourceReseau,
    internal val anneau: AnneauFichier,
    internal val cfg: Config,
    internal val horloge: () -> Long = { System.currentTimeMillis() },
    internal val journal: (String) -> Unit = {},
    private val surReconnexion: (Boolean) -> Unit = {},
    /** s'il retombe à faux (le lecteur a quitté le replay), le cache s'arrête. */
    internal val lecteurActif: () -> Boolean = { true },
    /** traces de diagnostic (moniteur de débit, saut d'horloge). */
    internal val trace: (String) -> Unit = {},
    private val reserveLecteurS: () -> Double = { 0.0 },
) {
    // Settings shared by the worker and monitor threads; every field is a val, so they never
    // change after construction.
    class Config(
        /** décalage (ms, replay relatif) du début du flux : base de la position. */
        val decalageInitialMs: Long,
        /** fin demandée (ms, replay relatif) : sans [maintenantRelatifMs], une fermeture à moins de 3 s de cette fin
         *  est la fin normale du flux. */
        val finRelativeMs: Long,
        /** position du direct (ms, replay relatif) ; quand elle est présente, c'est elle qui dit si une fermeture est
         *  la fin normale du flux. */
        val maintenantRelatifMs: (() -> Long)? = null,
        /** écart au direct sous lequel une fermeture est la fin normale du flux. */
        val proximiteDirectMs: Long = 120_000,
        val presDuDirect: RegleFinPresDuDirect.Seuils = RegleFinPresDuDirect.Seuils(),
        /** aucun octet pendant ce délai = coupure : on ferme et on rouvre. */
        val silenceMs: Long = 7_000,
        val silenceTolereMs: Long = 30_000,
        val reserveBasseS: Double = 8.0,
        /** pause avant de rouvrir. */
        val liberationMs: Long = 3_500,
        /** attentes après un refus du fournisseur à la réouverture. */
        val attentesRefusMs: LongArray = longArrayOf(4_000, 6_000, 8_000),
        val essaisOuverture: Int = 4,
        /** coupures tolérées dans [fenetreReconnexionsMs] avant d'abandonner. */
        val maxReconnexions: Int = 5,
        val fenetreReconnexionsMs: Long = 180_000,
        /** raccord : délai max pour retrouver l'ancre PCR. */
        val joindreMaxMs: Long = 120_000,
        /** raccord : au-delà de ce délai, si le lecteur n'a plus rien à lire, le raccord s'abandonne. */
        val joindreLentMs: Long = 25_000,
        /** écart PCR toléré au raccord (ticks à 27 MHz). */
        val toleranceRaccordPcr: Long = 10_800_000,
        val pasMs: Long = 250,
        /** avance disque (secondes) à partir de laquelle la lecture du fournisseur est ralentie. */
        val avancePacageDebutS: Double = 150.0,
        /** avance (secondes) sous laquelle la lecture du fournisseur repart à pleine vitesse (hystérésis). */
        val avancePacageFinS: Double = 90.0,
        /** active le pacage ; sinon le cache lit le fournisseur le plus vite possible. */
        val pacageActif: Boolean = true,
        /** fenêtre du moniteur de débit. */
        val fenetreDebitMs: Long = 10_000,
        /** sous ce ratio du débit de la vidéo, le fournisseur livre trop lentement (tracé). */
        val ratioDebitLent: Double = 0.8,
        /** au démarrage, ce début du flux (ms de média) n'est pas stocké (0 = inerte). */
        val sautInitialMs: Long = 0,
        /** seuil de réserve (secondes : disque + tampon du lecteur) pour la relance sur réserve. */
        val seuilReserveS: Double = 20.0,
        val attentesReserveMs: LongArray = ReserveLofa.ATTENTES_MS,
    )

    // Reassembles 188-byte packets from arbitrary read chunks and hands each one to surPaquet; it
    // is reset on reconnect so that no partial packet from the cut stream reaches the new one.
    private val alignement = AlignementTs()
    // Batch of 64 packets (12,032 bytes) filled by ajouterPaquet and flushed to the ring by vider,
    // so the ring only receives whole packets.
    private val lot = ByteArray(188 * 64)
    // PID whose PCR drives media time, fixed to the first PID seen carrying a PCR; it is -1 until
    // then and goes back to -1 only on the restart from zero in reconnecter.
    private var pidPcr = -1
    private var premierPcr = -1L
    // Last PCR counted on pidPcr, the anchor both for media time and for the splice after a
    // reopen; -1 means no anchor, which makes the position null and media time zero.
    private var ancrePcr = -1L
    // Wall-clock times of recent counted reconnects, pruned to fenetreReconnexionsMs before each
    // new one.
    private val reconnexions = ArrayList<Long>()

    /** suivi des pistes sur ce que le lecteur lit. */
    private val pistes = PistesTs()

    /** tables du flux lu par le lecteur (leurs changements sont tracés). */
    private val tables = TablesTs()

    /** écarte les paquets des pistes privées. */
    private val filtrePistes = FiltrePistesTs()

    /** débit entrant lissé (ligne de gel). */
    private val debit60 = DebitGlissant()
    // Tracks pacing pauses; its fin is called whenever pacing is off.
    private val suiviPacage = SuiviPacage()

    /** sauts d'horloge relevés pour le recalage pub. */
    val recalage = RecalagePub()

    // Set to stop everything; every loop checks it and nothing here clears it.
    @Volatile internal var arretDemande = false
    // Monitor on which lire waits and which signaler notifies.
    private val verrou = Object()

    // Connection being read, or null while reconnecting; surveiller and arreter close it from
    // other threads to unblock the worker's read.
    @Volatile internal var fluxCourant: FluxReseau? = null
    // True while the writer waits for ring space, so that the silence and rate checks ignore that
    // time.
    @Volatile internal var etatPlein = false
    // Set by terminerFlux at a normal end; lire then returns -1 once the ring is drained.
    @Volatile internal var fini = false
    // Holds the first failure only, kept by echouer; lire throws it once the ring is empty, and
    // the worker loop stops on it.
    @Volatile internal var echec: IOException? = null
    // Wall-clock time of the last bytes received; it is also pushed forward after intended waits
    // so that surveiller does not read them as silence.
    @Volatile internal var derniereReceptionMs = 0L

    /** une reconnexion cachée est en cours. */
    @Volatile var reconnexionEnCours = false
        private set

    /** raison d'une relance sur réserve en attente. */
    @Volatile internal var relanceReserve: String? = null

    /** raison d'une coupure demandée : [lireConnexion] la rend au lieu d'une erreur de lecture. */
    @Volatile private var coupureDemandee: String? = null

    /** compteur de reconnexions réparées. */
    @Volatile var reconnexionsFaites = 0
        private set

    /** minute (ms, replay relatif) demandée à la dernière réouverture. */
    @Volatile var minuteRouverteMs: Long = -1L
        private set

    @Volatile internal var finPresDuDirectMs: Long = -1

    /** résultat de la dernière tentative de réouverture ("?" tant qu'il n'y en a pas eu). */
    @Volatile internal var dernierResultat = "?"

    // True while pacing slows provider reads; it is flipped only in pacer, with hysteresis.
    @Volatile internal var enPacage = false
    @Volatile private var octetsLus = 0L
    // Count of PCR jumps outside the normal step; only the first five are traced.
    @Volatile private var sautsHorloge = 0

    // Packets still to drop during a splice: those stored since the anchor that the ring could not
    // take back.
    private var aSauter = 0
    private var ancreTrouvee = false
    private var enRaccord = false
    private var fenetreDebutMs = 0L
    private var fenetreOctets0 = 0L
    private var fenetreSalie = false
    private var lotN = 0
    // Media seconds counted from PCR steps since the first anchor, with the skipped start
    // included; positionRelativeMs adds this to decalageInitialMs.
    private var mediaS = 0.0
    // Part of mediaS that fell in the initial skip and was not stored, so the rate estimate leaves
    // it out.
    private var mediaSauteeS = 0.0
    // Set when a first large read does not look like TS: bytes are then stored as they come, with
    // no PCR, position or splice.
    private var modeBrut = false
    private var octetsDepuisAncre = 0L
    private var octetsEcrits = 0L
    private var octetsRecus = 0L
    private var octetsSautes = 0L
    // Bytes inspected for TS detection; detection stops after 400.
    private var premiersOctets = 0
    private var raccordDepuisMs = 0L
    private var refusReprise: SuiviRefusReprise? = null

    // Stores one packet in the batch unless it falls in the initial skip, then advances media time
    // when the packet carries a PCR on pidPcr. For example, with the anchor at 27,000,000 ticks
    // and this PCR at 40,500,000, ecart is 13,500,000 and mediaS grows by 0.5 s. octetsDepuisAncre
    // counts the bytes stored from the anchor packet on, and reconnecter uses it to rewind.
    private fun ajouterPaquet(bs: ByteArray, pidPcr: Int, premierPcr: Long) {
        // saut initial : ces paquets ne sont pas stockés, mais leur durée est comptée à part
        val saute = cfg.sautInitialMs > 0 && reconnexionsFaites == 0 && mediaS * 1000.0 < cfg.sautInitialMs
        // The initial skip only applies before the first reconnect; skipped packets are not
        // batched, but their PCR steps still count into mediaS and mediaSauteeS.
        if (!saute) {
            if (lotN + 188 > lot.size) vider()
            bs.copyInto(lot, lotN, 0, 188)
            lotN += 188
        }
        if (premierPcr >= 0 && this.pidPcr < 0) {
            this.pidPcr = pidPcr; this.premierPcr = premierPcr
        }
        if (premierPcr >= 0 && pidPcr == this.pidPcr) {
            if (ancrePcr >= 0) {
                val ecart = PaquetTs.diff(premierPcr, ancrePcr)
                // Steps from 0 to 2 s count as media; a negative gap or a larger one is a clock
                // jump in the stream and is kept out of the position.
                if (ecart in 0..PAS_PCR_MAX) {
                    mediaS += ecart / 27_000_000.0
                    if (saute) mediaSauteeS += ecart / 27_000_000.0
                } else {
                    // SAUT D'HORLOGE du flux : ignoré dans le calcul de la position
                    if (ecart > 0) recalage.noter((mediaS * 1000).toLong(), (ecart / 27_000_000.0 * 1000).toLong())
                    sautsHorloge++
                    if (sautsHorloge <= 5) trace("cache : saut de l'horloge du flux de ${"%.1f".format(Locale.FRANCE, ecart / 27_000_000.0)} s " +
                        "(coupure de pub ?) : ignoré dans le calcul de la position")
                }
            }
            // Every PCR on pidPcr becomes the new anchor, even after a jump, so counting resumes
            // from the new clock value.
            ancrePcr = premierPcr
            // The anchor packet itself counts as stored, which is why the splice later skips it
            // too.
            octetsDepuisAncre = if (saute) 0L else 188L
        } else if (this.pidPcr >= 0 && !saute) {
            octetsDepuisAncre += 188
        }
    }

    // Blocks the worker while the ring has less than octets free, polling every 50 ms until the
    // player frees space or a stop is asked. It reports the wait through etatPlein. On leaving, it
    // resets the silence clock and marks the rate window as spoiled, since no bytes were read
    // during the wait on purpose.
    private fun attendrePlace(octets: Long) {
        if (anneau.libre() < octets) {
            etatPlein = true
            trace("cache : ANNEAU PLEIN (" + CacheReplayRelevesKt.instantane(this@CacheReplay) +
                Marque.appliquer(") : quavoLix ne lit plus le fournisseur tant que le lecteur n'a pas consommé"))
            while (anneau.libre() < octets && !arretDemande) dormir(50)
            etatPlein = false
            // l'attente était voulue : elle ne compte pas comme un silence du fournisseur
            derniereReceptionMs = horloge()
            fenetreSalie = true
            if (!arretDemande) trace(Marque.appliquer("cache : anneau libéré : quavoLix relit le fournisseur (") + CacheReplayRelevesKt.instantane(this@CacheReplay) + ")")
        }
    }

    // Writes in raw mode: each turn copies as much as fits after waiting for at least one free
    // byte, and wakes the reader after every chunk; on stop it returns with the rest unwritten.
    private fun ecrireBrut(bs: ByteArray, n: Int) {
        var offs = 0
        while (offs < n) {
            attendrePlace(1)
            if (arretDemande) return
            val morceau = minOf((n - offs).toLong(), anneau.libre()).toInt()
            anneau.ecrire(bs, offs, morceau)
            octetsEcrits += morceau
            offs += morceau
            signaler()
        }
    }

    // Decides whether a provider close is the expected end. With a live-edge supplier, the
    // position is compared to that edge minus proximiteDirectMs; otherwise it is compared to
    // finRelativeMs minus 3 s. With an end of 3,600,000 ms, a position of 3,598,000 is a normal
    // end and 3,590,000 is a cut. Without any PCR yet, the close counts as normal.
    private fun finNormale(): Boolean {
        val relatif = positionRelativeMs() ?: return true
        val maintenant = cfg.maintenantRelatifMs
        return maintenant?.let { relatif >= it() - cfg.proximiteDirectMs }
            ?: (relatif >= cfg.finRelativeMs - 3_000)
    }

    // Ends a splice once the anchor and the stored packets are behind; the rate window is spoiled
    // because the skipped bytes were received but not written.
    private fun finRaccord() {
        enRaccord = false
        reconnexionEnCours = false
        fenetreSalie = true
        journal("Replay : cache : raccord réussi (${octetsSautes / 1_000_000} Mo sautés en " +
            "${(horloge() - raccordDepuisMs) / 1000} s) : le lecteur n'a rien vu")
        surReconnexion(false)
    }

    // Reads one connection until it ends. It returns null for a clean end of stream, a reason for
    // a read error, and "arrêt" on stop. When the error comes from a close requested through
    // coupureDemandee, that reason is returned instead, so the worker reconnects with the real
    // cause. Each chunk refreshes the receive time and rate history, is parsed and stored, then
    // paced and measured.
    private fun lireConnexion(reseau: FluxReseau): String? {
        val tampon = ByteArray(32 * 1024)
        while (!arretDemande) {
            val n = try {
                reseau.lire(tampon)
            } catch (e: Throwable) {
                if (arretDemande) return "arrêt"
                coupureDemandee?.let { coupureDemandee = null; return it }
                // A thread interrupt stops the whole cache; a socket timeout, although also an
                // InterruptedIOException, is treated as an ordinary read error.
                if (e is InterruptedIOException && e !is java.net.SocketTimeoutException) {
                    arreter(); return "arrêt"
                }
                trace("cache : ERREUR de lecture du fournisseur : ${e.javaClass.simpleName} (${CacheReplayRelevesKt.instantane(this@CacheReplay)})")
                return "erreur de lecture (${e.javaClass.simpleName})"
            }
            // A negative count is the provider's end of stream.
            if (n < 0) return null
            if (n == 0) continue
            derniereReceptionMs = horloge()
            octetsRecus += n
            debit60.noter(derniereReceptionMs, octetsRecus)
            traiter(tampon, n)
            pacer(n)
            mesurerDebit()
        }
        return "arrêt"
    }

    // Media seconds that were actually stored; zero before any anchor.
    private fun mediaSecondes(): Double = if (ancrePcr < 0) 0.0 else mediaS - mediaSauteeS

    // Every fenetreDebitMs, compares the bytes received in the window to the video rate and traces
    // a slow provider below ratioDebitLent. With 1,000,000 B/s of video and a ratio of 0.8, a
    // window at 700,000 B/s is traced. The first call only opens the window. Windows touched by
    // ring-full waits, splices or reconnects are restarted but not judged.
    private fun mesurerDebit() {
        val t = horloge(); val debut = fenetreDebutMs
        if (debut == 0L) { fenetreDebutMs = t; fenetreOctets0 = octetsRecus; fenetreSalie = false; return }
        val dureeMs = t - debut; if (dureeMs < cfg.fenetreDebitMs) return
        val octetsFenetre = octetsRecus - fenetreOctets0
        val fenetrePropre = !fenetreSalie && !enRaccord && !reconnexionEnCours && !etatPlein
        fenetreDebutMs = t; fenetreOctets0 = octetsRecus; fenetreSalie = false
        if (fenetrePropre) {
            val video = debitVideoOctetsParS() ?: return
            val fournisseur = octetsFenetre * 1000.0 / dureeMs
            if (fournisseur < video * cfg.ratioDebitLent) {
                trace("cache : le fournisseur n'envoie que ${kbit(fournisseur)} kbit/s alors que la vidéo en demande ${kbit(video)}")
            }
        }
    }

    /**
     * Le pacage : tant que l'avance disque dépasse le palier de début, la lecture du fournisseur suit le rythme de
     * consommation du lecteur, sans couper la connexion. Hystérésis début/fin pour ne pas osciller.
     */
    private fun pacer(n: Int) {
        // Pacing stays off during reconnects and splices so that the splice can consume the
        // reopened stream at full speed.
        if (!cfg.pacageActif || enRaccord || reconnexionEnCours) return
        val av = avanceS()
        val video = debitVideoOctetsParS()
        // paliers bornés à une fraction de la capacité de l'anneau, en secondes de vidéo
        val capaciteS = video?.let { anneau.capacite / it }
        val pDebut = capaciteS?.let { minOf(cfg.avancePacageDebutS, it * 0.6) } ?: cfg.avancePacageDebutS
        val pFin = capaciteS?.let { minOf(cfg.avancePacageFinS, it * 0.35) } ?: cfg.avancePacageFinS
        val pacerMaintenant = PacageTs.doitPacer(av, enPacage, pDebut, pFin)
        if (pacerMaintenant != enPacage) {
            enPacage = pacerMaintenant
            trace(if (pacerMaintenant) "cache : avance de ${"%.0f".format(Locale.FRANCE, av ?: 0.0)} s : lecture du fournisseur ralentie à la vitesse de la lecture (la connexion reste active, jamais en attente)"
                else "cache : avance tombée à ${"%.0f".format(Locale.FRANCE, av ?: 0.0)} s : lecture du fournisseur à pleine vitesse")
        }
        // Leaving pacing closes the pause tracking; otherwise suiviPacage gives the wait for these
        // n bytes.
        if (!enPacage) { suiviPacage.fin(horloge()); return }
        val attente = suiviPacage.pause(horloge(), n, video, av)
        if (attente > 0) dormir(attente)
    }

    /**
     * Raccord après une réouverture : cherche dans le flux rouvert le PCR de l'ancre, écarte les paquets déjà stockés
     * ([aSauter]) puis reprend l'écriture.
     */
    private fun raccorder(bs: ByteArray, pidPcr: Int, premierPcr: Long) {
        // Looks for the first PCR on pidPcr at or past the anchor; PCRs before it belong to data
        // already stored.
        if (!ancreTrouvee && premierPcr >= 0 && pidPcr == this.pidPcr) {
            val ecart = PaquetTs.diff(premierPcr, ancrePcr)
            if (ecart >= 0) {
                // When RaccordLofa.ecartAccepte rejects the gap against toleranceRaccordPcr
                // (10,800,000 ticks, that is 0.4 s, by default), the splice cannot be bridged and
                // the cache fails.
                if (!RaccordLofa.INSTANCE.ecartAccepte(ecart, cfg.toleranceRaccordPcr)) {
                    echouer("raccord impossible : le flux rouvert saute de ${(ecart / 27_000_000.0 * 1000.0).toLong()} ms")
                    return
                }
                if (ecart > 0) {
                    journal("Replay : cache : raccord approximatif (le flux rouvert saute de " +
                        "${(ecart / 27_000_000.0 * 1000.0).toLong()} ms)")
                    // A stream that reopens past the anchor does not repeat the stored packets, so
                    // none are skipped and the small gap is accepted.
                    aSauter = 0
                }
                ancreTrouvee = true
            }
        }
        if (ancreTrouvee) {
            // Skips count down from the anchor packet: with 50 packets stored since the anchor,
            // the anchor and the next 49 are dropped, and the 51st is stored and ends the splice.
            if (aSauter > 0) { aSauter--; octetsSautes += 188; return }
            finRaccord()
            ajouterPaquet(bs, pidPcr, premierPcr)
            return
        }
        // Packets before the anchor are dropped, while both time limits run from raccordDepuisMs.
        octetsSautes += 188
        val attente = horloge() - raccordDepuisMs
        if (attente > cfg.joindreMaxMs) {
            echouer("raccord introuvable après ${cfg.joindreMaxMs / 1000} s", declencheReveil = true)
            return
        }
        // le lecteur n'a plus rien à lire pendant que le raccord avale le flux : abandonner sans attendre joindreMaxMs
        if (attente > cfg.joindreLentMs && anneau.disponibles() == 0L) {
            echouer("raccord trop lent (${attente / 1000} s sans rien à lire) : le fournisseur envoie trop lentement pour sauter ce qui est déjà reçu", declencheReveil = true)
        }
    }

    private fun signaler() {
        synchronized(verrou) { verrou.notifyAll() }
    }

    // Entry point for each packet from alignement: filtered PIDs are dropped first, and the packet
    // then goes either to the splice or to normal storing.
    private fun surPaquet(bs: ByteArray) {
        // l'écartement (ni stocké ni rejoué) se décide sur le PID de chaque paquet
        if (filtrePistes.ecarter(bs)) return
        val pid = PaquetTs.pid(bs); val pcr = PaquetTs.pcr(bs)
        if (enRaccord) { raccorder(bs, pid, pcr); return }
        ajouterPaquet(bs, pid, pcr)
    }

    // Monitor loop on its own thread, running every pasMs. It stops the cache when the player has
    // left. When no bytes have arrived for silenceMs, it records the reason in coupureDemandee and
    // closes the connection, so the worker's read fails and lireConnexion returns that reason.
    private fun surveiller() {
        while (!arretDemande && !fini && echec == null) {
            dormir(cfg.pasMs)
            if (arretDemande || fini || echec != null) return
            if (!lecteurActif()) { arreter(); return }
            val flux = fluxCourant ?: continue
            // anneau plein : l'attente est voulue, le silence ne compte pas
            if (etatPlein) { derniereReceptionMs = horloge(); continue }
            val inactif = horloge() - derniereReceptionMs
            if (inactif >= limiteSilenceMs()) {
                trace("cache : plus aucun octet depuis ${inactif / 1000} s : on coupe et on rouvre (${CacheReplayRelevesKt.instantane(this@CacheReplay)})")
                coupureDemandee = "plus aucun octet depuis ${inactif / 1000} s"
                derniereReceptionMs = horloge()
                fermerEnArriere(flux)
            }
        }
    }

    private fun limiteSilenceMs(): Long = cfg.silenceMs

    // Normal end: flushes the last partial data, closes an open splice, then sets fini and wakes
    // the reader, which gets -1 once the ring is empty.
    private fun terminerFlux() {
        alignement.terminer(::surPaquet)
        vider()
        if (enRaccord) { enRaccord = false; reconnexionEnCours = false; surReconnexion(false) }
        fini = true
        signaler()
    }

    // Routes a received chunk either to a raw copy or to packet alignment, with a batch flush
    // after each chunk so the reader sees data promptly.
    private fun traiter(bs: ByteArray, n: Int) {
        if (modeBrut) { ecrireBrut(bs, n); return }

        // TS detection only runs on the first 400 bytes of a fresh stream, and only a single read
        // of at least 400 bytes can switch to raw mode.
        if (premiersOctets < 400 && !enRaccord && pidPcr < 0) {
            premiersOctets += n
            if (n >= 400 && !CacheReplayTsKt.ressembleAuTs(this@CacheReplay, bs, n)) {
                modeBrut = true
                ecrireBrut(bs, n)
                return
            }
        }
        alignement.alimenter(bs, 0, n, ::surPaquet)
        vider()
    }

    // Worker loop: reads connections one after another and decides after each one what comes next.
    // That can be a reserve restart when one was asked, a hidden reconnect after a read error or
    // an early close, a follow-on near the live edge, or the normal end. Any throwable ends in
    // echouer unless a stop is under way, and the last connection is closed on exit.
    private fun travailler(reseau0: FluxReseau) {
        var reseau: FluxReseau = reseau0
        trace("cache : connexion initiale ouverte · anneau ${anneau.capacite / 1_048_576} Mo")
        DiagnosticCircuit.cachesVivants.incrementAndGet()
        try {
            while (!arretDemande && echec == null) {
                val echecLecture = lireConnexion(reseau)
                if (arretDemande || echec != null) return
                // A pending reserve restart takes priority over the read result, since echouer
                // closed the stream to reach this point.
                if (relanceReserve != null) { reseau = repartirSurReserve(this) ?: return; continue }
                if (echecLecture != null) {
                    // When the reconnect gives up, a reserve restart is tried; a null from both
                    // ends the worker.
                    reseau = reconnecter(reseau, echecLecture) ?: repartirSurReserve(this) ?: return
                    continue
                }
                // fermeture propre du fournisseur : fin normale ou coupure
                val maintenant = finNormale()
                trace("cache : le fournisseur a FERMÉ la connexion (${CacheReplayRelevesKt.instantane(this@CacheReplay)}) : " +
                    (if (maintenant) "fin normale du flux" else "coupure, reconnexion cachée"))
                if (maintenant) {
                    // With a live edge, suiteDuDirect may supply a next connection; otherwise the
                    // stream ends here.
                    val suite = if (cfg.maintenantRelatifMs != null) CacheReplayPresDuDirectKt.suiteDuDirect(this@CacheReplay, reseau) else null
                    if (suite != null) { reseau = suite; continue }
                    if (!arretDemande && echec == null) terminerFlux()
                    return
                } else {
                    // Early closes count toward the reconnect limit only when there is no
                    // live-edge supplier.
                    reseau = reconnecter(reseau, "fin du flux avant la fin demandée", cfg.maintenantRelatifMs == null)
                        ?: repartirSurReserve(this) ?: return
                }
            }
        } catch (e: Throwable) {
            if (!arretDemande) {
                // The top three stack frames go into the failure message.
                val pile = e.stackTrace.take(3).joinToString(" < ") { "${it.fileName}:${it.lineNumber}" }
                echouer("erreur interne : ${e.javaClass.simpleName} ${e.message ?: ""} @ $pile")
            }
        } finally {
            fermerEnArriere(fluxCourant)
            DiagnosticCircuit.cachesVivants.decrementAndGet()
        }
    }

    // Flushes the batch to the ring in whole packets, waiting each turn for room for at least one
    // packet. With 1,000 bytes free, 5 packets (940 bytes) are written and the rest waits. On
    // stop, the batch is left as it is.
    private fun vider() {
        if (lotN == 0) return
        var offs = 0
        while (offs < lotN) {
            attendrePlace(188L)
            if (arretDemande) return
            // n'écrire que des paquets entiers
            val morceau = (minOf((lotN - offs).toLong(), anneau.libre()).toInt() / 188) * 188
            anneau.ecrire(lot, offs, morceau)
            octetsEcrits += morceau
            offs += morceau
        }
        lotN = 0
        signaler()
    }

    /** arrête le cache. */
    fun arreter() {
        // The order matters: the flag is set first so the loops exit, then the stream is closed to
        // unblock the read, then the reader is woken so lire throws.
        arretDemande = true
        fermerEnArriere(fluxCourant)   // rend la main au thread de travail bloqué en lecture
        signaler()
    }

    /** secondes stockées devant le lecteur (null si le débit n'est pas encore connu ou en cas d'erreur). */
    fun avanceDisqueS(): Double? {
        return runCatching { avanceS() }.getOrNull()
    }

    /** secondes stockées devant le lecteur (null si le débit n'est pas encore connu). */
    internal fun avanceS(): Double? {
        // Seconds ahead are unread bytes divided by stored bytes per media second: 30,000,000
        // bytes at 1,000,000 B/s gives 30 s.
        val videoS = debitVideoOctetsParS() ?: return null
        return anneau.disponibles() / videoS
    }

    /** débit vidéo observé : octets écrits par seconde de média. */
    internal fun debitVideoOctetsParS(): Double? {
        // There is no rate below 5 s of stored media or with nothing written; 10,000,000 bytes
        // over 10 s gives 1,000,000 B/s.
        val mesureS = mediaSecondes()
        if (mesureS < 5.0 || octetsEcrits <= 0) return null
        return octetsEcrits / mesureS
    }

    // Called with an open connection. The receive clock starts now so that the monitor does not
    // read the startup as silence; then the worker and the monitor start as daemon threads.
    fun demarrer(reseau: FluxReseau) {
        fluxCourant = reseau
        derniereReceptionMs = horloge()
        Thread({ travailler(reseau) }, "quavoLix-replay-cache").apply { isDaemon = true }.start()
        Thread({ surveiller() }, "quavoLix-replay-surveillance").apply { isDaemon = true }.start()
    }

    // An interrupt during any sleep is turned into a stop request.
    internal fun dormir(ms: Long) {
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            arretDemande = true
        }
    }

    // Records the first failure only. When declencheReveil is set and no restart is pending, a
    // relaunchable failure with enough reserve (disk plus player buffer of at least seuilReserveS)
    // becomes a reserve restart: the reason is stored and the stream closed, so the worker takes
    // that path. Otherwise the error is set, the splice state is dropped, the listener is told,
    // and the reader is woken so it throws once the ring is empty.
    internal fun echouer(message: String, exception: IOException? = null, declencheReveil: Boolean = false) {
        if (echec == null && (!declencheReveil || relanceReserve == null)) {
            if (declencheReveil && !arretDemande && ReserveLofa.relancable(exception) &&
                ReserveLofa.suffisante(reserveTotaleS(), cfg.seuilReserveS)) {
                relanceReserve = message
                fluxCourant?.let { coupureDemandee = message; fermerEnArriere(it) }
                return
            }
            relanceReserve = null
            journal("Replay : cache : abandon ($message) : le gardien du replay reprend la main")
            echec = exception ?: IOException("cache du replay : $message")
            reconnexionEnCours = false
            surReconnexion(false)
            signaler()
        }
    }

    // Closes on a daemon thread because closing can block; the worker, the monitor and arreter all
    // call it, and a null stream is ignored.
    internal fun fermerEnArriere(reseau: FluxReseau?) {
        reseau ?: return
        // fermeture sur un thread à part : elle peut bloquer
        Thread({
            try {
                reseau.fermer()
            } catch (e: IllegalStateException) {
                // ignorée
            } catch (e: Exception) {
                Erreurs.noter("replay", "fermer la connexion", e)
            }
        }, "quavoLix-replay-fermeture").apply { isDaemon = true }.start()
    }

    /** média écarté par le saut initial, en millisecondes. */
    val sautRealiseMs: Long get() = (mediaSauteeS * 1000).toLong()
    // Formats bytes per second as kbit/s: 125,000 B/s gives 1000.
    internal fun kbit(octetsParS: Double) = "%.0f".format(Locale.FRANCE, octetsParS * 8 / 1000)

    /** ligne du diagnostic CIRCUIT. */
    fun ligneCircuit(): String {
        // Clamped at zero, so a receive time ahead of the clock reads as no wait.
        val att = (horloge() - derniereReceptionMs).coerceAtLeast(0L)
        return DiagnosticCircuit.INSTANCE.ligne(DiagnosticCircuit.Releve(
            octetsRecus, mediaSauteeS, octetsSautes, octetsEcrits, octetsLus, anneau.disponibles(),
            enRaccord, fluxCourant != null, att, fini, echec != null, arretDemande)) +
            " · " + tables.resume() +
            " · paquets de pistes privées écartés ${filtrePistes.paquetsEcartes}"
    }

    /** ligne du journal de gel. */
    fun ligneGel(restesMs: Long): String = JournalGel.INSTANCE.ligne(
        restesMs,
        pistes.ecartImageSonMs(),
        octetsLus / 1_048_576,
        avanceDisqueS(),
        anneau.disponibles() / 1_048_576,
        debit60.kbitParS(horloge(), octetsRecus))

    /** lit ce que l'anneau contient, en attendant s'il est vide ; -1 à la fin du flux. */
    fun lire(buf: ByteArray, offset: Int, longueur: Int): Int {
        if (longueur == 0) return 0
        // Holds verrou while waiting, and wait releases it so that signaler can notify. With an
        // empty ring, a failure is thrown before the end is reported, and the end is reported
        // before a stop; otherwise the call waits up to 200 ms and checks again. The bytes read
        // then feed the track and table trackers on the reader's thread.
        return synchronized(verrou) {
            var lu: Int
            while (true) {
                if (anneau.disponibles() <= 0) {
                    echec?.let { throw it }
                    if (fini) return -1
                    if (arretDemande) throw InterruptedIOException("cache fermé")
                    verrou.wait(200)
                    continue
                }
                lu = anneau.lire(buf, offset, longueur)
                if (lu > 0) break
            }
            octetsLus += lu
            pistes.alimenter(buf, offset, lu)
            tables.alimenter(buf, offset, lu)
            tables.prendreChangement()?.let { trace("SUIVI $it") }
            lu
        }
    }

    fun nombreSautsHorloge(): Int = sautsHorloge

    /** octets reçus mais pas encore lus par le lecteur. */
    fun octetsNonLus(): Long = anneau.disponibles()

    /** position du flux en ms du replay relatif (null tant qu'aucun PCR n'a été vu). */
    internal fun positionRelativeMs(): Long? =
        if (ancrePcr < 0) null else cfg.decalageInitialMs + (mediaS * 1000).toLong()

    // Hides a cut. It fails when too many cuts fell in the window, rewinds the ring to the last
    // PCR anchor, reopens at the minute holding the current position with a few tries, and returns
    // the new stream with the splice armed. It returns null after a failure or a stop. With the
    // defaults, when five cuts have already happened within 180 s, the sixth fails.
    internal fun reconnecter(hors: FluxReseau?, raison: String, pourDuree: Boolean = true): FluxReseau? {
        fluxCourant = null
        fermerEnArriere(hors)
        if (arretDemande || !lecteurActif()) { arreter(); return null }
        val maintenant = horloge()
        if (pourDuree) {
            reconnexions.removeAll { maintenant - it > cfg.fenetreReconnexionsMs }
            if (reconnexions.size >= cfg.maxReconnexions) {
                echouer("trop de coupures de suite ($raison)", declencheReveil = true)
                return null
            }
            reconnexions.add(maintenant)
        }
        reconnexionsFaites++
        reconnexionEnCours = true
        fenetreSalie = true
        surReconnexion(true)
        // Any partial packet left from the cut stream is dropped before the batch is flushed.
        alignement.reinitialiser(::surPaquet)
        vider()   // aucun reliquat du flux coupé dans le lot

        // réouverture à la minute de la position courante : le raccord écartera ce qui est déjà stocké depuis l'ancre
        val twl = cfg.decalageInitialMs
        val minuteAncre = if (ancrePcr >= 0 && !modeBrut) {
            val debut = octetsDepuisAncre
            // The returned amount is taken off the written count, and what remains from the anchor
            // on is what the splice must skip: with 9,400 bytes since the anchor and nothing
            // rewound, 50 packets are skipped.
            val recul = anneau.reculerEcriture(debut)
            octetsEcrits -= recul
            val effectif = debut - recul
            aSauter = (effectif / 188).toInt()
            octetsDepuisAncre = effectif
            ancreTrouvee = false
            enRaccord = true
            octetsSautes = 0
            // Reopens at the whole minute under the position, but never before the start offset: a
            // position of 754,321 ms reopens at 720,000.
            maxOf(twl, (positionRelativeMs() ?: 0L) / 60_000L * 60_000L)
        } else {
            // sans ancre PCR : on ne peut repartir de zéro que si le lecteur n'a encore rien lu
            if (modeBrut || anneau.positionLecture() > 0) {
                echouer("coupure sans point de raccord ($raison)")
                return null
            }
            anneau.ramenerEcritureA(0)
            octetsEcrits = 0; octetsDepuisAncre = 0; ancrePcr = -1; premierPcr = -1; pidPcr = -1; mediaS = 0.0
            enRaccord = false
            twl
        }
        minuteRouverteMs = minuteAncre
        journal("Replay : cache : reconnexion cachée n°$reconnexionsFaites (${raison}) : réouverture à la minute ${minuteAncre / 60_000} · réserve ${avanceS()?.let { "%.0f".format(Locale.FRANCE, it) + " s" } ?: "?"}")

        // Pauses before reopening. The number of tries depends on the reserve: two with enough
        // reserve, essaisOuverture otherwise. With enough reserve, a timeout or an I/O error stops
        // the tries at once.
        dormir(cfg.liberationMs)
        val debutEssaisMs = horloge()
        val reserveOk = ReserveLofa.suffisante(reserveTotaleS(), cfg.seuilReserveS)
        // Refusal tracking carries across reconnects until a reopen succeeds, so repeated refusals
        // see their earlier waits.
        val suiviRefus = refusReprise ?: SuiviRefusReprise(cfg.attentesRefusMs).also { refusReprise = it }
        var nouveau: FluxReseau? = null
        var essai = 0
        // avec une réserve suffisante, deux essais seulement
        while (!arretDemande && lecteurActif() && essai < (if (reserveOk) 2 else cfg.essaisOuverture) && nouveau == null) {
            try {
                nouveau = source.ouvrir(minuteAncre)
            } catch (e: RefusFournisseur) {
                dernierResultat = ReserveLofa.resultat(e, null); trace("cache : réouverture REFUSÉE par le fournisseur (essai ${essai + 1} sur ${cfg.essaisOuverture})")
                // A null wait from the refusal tracker ends the reopen, with that refusal as the
                // failure.
                val attente = suiviRefus.attenteApres(e, essai, horloge() - debutEssaisMs) ?: run {
                    echouer("refus du fournisseur (HTTP ${e.code}) pendant la reprise", e)
                    return null
                }
                dormir(attente)
            } catch (e: InterruptedIOException) {
                if (e is SocketTimeoutException) {
                    dernierResultat = ReserveLofa.resultat(e, null)
                    if (reserveOk) break
                    dormir(2_000)
                } else { arreter(); return null }
            } catch (e: IOException) {
                dernierResultat = ReserveLofa.resultat(e, PlaybackFailure.httpStatus(e)); trace("cache : réouverture impossible : ${e.javaClass.simpleName} (essai ${essai + 1} sur ${cfg.essaisOuverture})")
                if (reserveOk) break
                dormir(2_000)
            }
            essai++
        }
        if (nouveau != null) trace("cache : réouverture réussie à la minute ${minuteAncre / 60_000} (essai $essai) : raccord en cours")
        // A stop during the reopen closes any new stream instead of returning it.
        if (arretDemande || !lecteurActif()) {
            nouveau?.let { fermerEnArriere(it) }
            arreter()
            return null
        }
        if (nouveau != null) refusReprise = null
        nouveau ?: run {
            echouer("impossible de rouvrir le replay après ${cfg.essaisOuverture} essais ($raison)", declencheReveil = true)
            return null
        }
        // The splice timer and the silence clock both start now, once the stream is open.
        raccordDepuisMs = horloge()
        derniereReceptionMs = raccordDepuisMs
        fluxCourant = nouveau
        // After a restart from zero there is no splice, so the reconnect ends here.
        if (!enRaccord) {
            reconnexionEnCours = false
            surReconnexion(false)
        }
        return nouveau
    }

    /** réserve du replay en secondes de média : disque dans l'anneau + tampon du lecteur. */
    internal fun reserveTotaleS(): Double = ReserveLofa.reserveS(avanceS(), reserveLecteurS())

    fun termine(): Boolean = fini

    private companion object {
        /** écart PCR max (ticks à 27 MHz, soit 2 s) compté comme avance normale du média. */
        const val PAS_PCR_MAX = 54_000_000L
    }
}
