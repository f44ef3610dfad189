/*
 * Runs one casting relay session. A random token names a private working folder and appears in the
 * served addresses. An input buffer downloads the stream to disk, and an extraction thread turns
 * it into prepared output that a local server hands to the TV. The caller starts it with demarrer,
 * reports each TV position through suivreTele, polls readiness and progress, and ends with
 * arreter. The stop flag and the throttled disk-full check are shared with the buffer and the
 * extraction through lambdas, so both always read the current values.
 */
package com.quavolix.app.cast.relais

import android.content.Context
import android.os.SystemClock
import androidx.media3.common.C
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.voixclaires.VoixClaires
import java.io.File
import java.security.SecureRandom
import kotlin.math.min

/**
 * Un Relais vivant : le tampon entrée, la sortie préparée, l'extraction et le
 * serveur local, commandés ensemble.
 */
class RelaisMkv(
    context: Context,
    urlEntree: String,
    /** L'enveloppe du flux IPTV (null si inconnue). */
    private val format: String?,
    /** Le départ voulu, en ms. */
    val departMs: Long,
    langue: String?,
    adresseServeur: String,
    private val voixClairesAllumees: Boolean,
) {

    /**
     * SecureRandom fills 16 bytes, which are printed as 32 lowercase hex characters; the same
     * value names the session folder and is the first path segment of the addresses built by
     * adresseFilm and adresseListe.
     */
    val jeton: String = ByteArray(16).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "%02x".format(it) }
    private val appli = context.applicationContext
    private val dossier = File(CapaciteRelais.dossier(appli), jeton)
    private val sortie = SortieRelais(File(dossier, "sortie"))
    private val entree = TamponEntree(
        dossier = File(dossier, "entree"), url = urlEntree,
        estArrete = { arrete }, estPlein = { plein() },
    )
    private val serveur = ServeurRelais(
        jeton, adresseServeur, sortie,
        // La trace de l'envoi vers la télé, rangée dans le journal d'activité.
        { trace: Any? ->
            try { ActivityLog(appli).record(ActivityLog.Event.ENVOI_TELE, trace as String) }
            catch (_: Throwable) {}
        },
    )
    /**
     * The wanted start is converted to microseconds, so 90 000 ms becomes 90 000 000 µs. Remuxing
     * is chosen when the source envelope is MP4. The processor lookup returns null unless
     * VoixClaires is on, and the compressed bridge is used only when it is off. Stop, fullness and
     * TV position are read live through lambdas.
     */
    private val extraction = ExtractionRelais(
        entree = entree, sortie = sortie, departUs = departMs * 1000L,
        mp4 = RegleDepartEnvoi.estMp4(format), langueSon = langue,
        voixClaires = { if (voixClairesAllumees) VoixClaires.processeur(appli) else null },
        positionTeleMs = { positionTeleMs }, arrete = { arrete }, plein = { plein() },
        preferAac = !voixClairesAllumees,
        surInfos = { infos = it },
    )
    private val debutMs = SystemClock.elapsedRealtime()

    // === Le sac plein ===

    @Volatile private var pleinCalcule = false
    @Volatile private var pleinCalculeA = 0L
    /**
     * Both the buffer and the extraction call this, so it recomputes at most once every 2 s and
     * otherwise returns the cached answer. It weighs the bytes held by input plus output against
     * free space, and falls back to the app cache dir when the folder reports 0.
     */
    private fun plein(): Boolean {
        val maintenant = SystemClock.elapsedRealtime()
        if (maintenant - pleinCalculeA > 2_000) {
            pleinCalculeA = maintenant
            pleinCalcule = RegleTamponRelais.plein(
                entree.octetsSurDisque() + sortie.octets(),
                (dossier.usableSpace.takeIf { it > 0 } ?: appli.cacheDir.usableSpace),
            )
        }
        return pleinCalcule
    }

    // === Cycle de vie ===

    @Volatile private var arrete = false
    @Volatile var erreur: Throwable? = null
        private set

    /** Lève le serveur puis lance l'extraction sur son fil. False si le serveur ne démarre pas. */
    fun demarrer(): Boolean {
        if (!serveur.demarrer()) return false
        // Extraction runs on a daemon thread. A failure after arreter is ignored; otherwise the
        // input buffer's own error, when set, is stored in preference to the thrown exception.
        Thread({
            try { extraction.lancer() }
            catch (e: Throwable) { if (!arrete) erreur = entree.erreur ?: e }
        }, "tvzapeo-relais").apply { isDaemon = true }.start()
        return true
    }

    /**
     * La trace chiffrée du lancement : la durée jusqu'à la première image, la plus
     * faible avance prête pour la télé, les pauses du téléchargement, le débit.
     */
    fun releve(parcours: String): RegleJournalRelais.Releve = RegleJournalRelais.Releve(
        infos?.imageMime,
        infos?.sonMime,
        infos?.traitement,
        infos?.voixClaires == true,
        premiereImageMs,
        avanceMinMs,
        pausesLenteur,
        debitKbps(),
        parcours,
        format,
    )

    /** Ce que l'extraction a lu du flux. */
    @Volatile var infos: ExtractionRelais.Infos? = null
        private set

    /** La durée du film, en ms (0 : inconnue). */
    fun dureeFilmMs(): Long = infos?.dureeFilmUs?.takeIf { it != C.TIME_UNSET && it > 0 }
        ?.let { it / 1000L } ?: 0L

    /** L'avance prête devant la position de la télé, en ms. */
    fun avanceMs(): Long = sortie.finPreteMs() - positionTeleMs

    /** Le décalage de la sortie dans le film, en ms (le départ voulu tant que l'extraction n'a rien dit). */
    val decalageMs: Long
        get() = infos?.let { it.decalageUs / 1000L } ?: departMs

    /** La fin préparée coté âge du film — ce vers quoi la télé avance. */
    fun finPreteFilmMs(): Long = decalageMs + sortie.finPreteMs()

    /** Le départ préparé coté âge du film — où la télé reprend. */
    fun debutPretFilmMs(): Long = decalageMs + sortie.debutPretMs()

    /** La durée jusqu'à la première image jouée par la télé, en ms depuis le lancement. */
    @Volatile var premiereImageMs: Long? = null
        private set

    /** L'avance préparée au moment où la télé jouait, au plus bas de la séance, en ms. */
    @Volatile var avanceMinMs: Long? = null
        private set

    /** Les pauses « lenteur » du téléchargement, cette séance. */
    @Volatile var pausesLenteur = 0

    /** Le débit mesuré du téléchargement vers le tampon (kbit/s). null si rien reçu. */
    fun debitKbps(): Long? {
        // Returns null when no reception time has been measured, which also avoids dividing by
        // zero. Bytes × 8 over milliseconds gives kbit/s, e.g. 1 250 000 bytes in 2 000 ms gives 5
        // 000.
        val duree = entree.msReception.takeIf { it > 0 } ?: return null
        return entree.octetsRecus * 8 / duree
    }

    /** La position de la télé, en ms. L'avance préparée n'existe que relativement à elle. */
    @Volatile var positionTeleMs: Long = 0L
        private set

    /**
     * Each TV position report is the reference for avanceMs and the point behind which output is
     * erased; with avecImage it also feeds the first-image time and the lowest lead.
     */
    fun suivreTele(positionMs: Long, avecImage: Boolean) {
        // Negative positions are clamped to 0 before erasing and before computing the lead.
        positionTeleMs = positionMs.coerceAtLeast(0L)
        // On efface ce que la télé a déjà quitté.
        sortie.effacerDerriere(positionTeleMs)
        if (avecImage) {
            // Set only once, as milliseconds since this relay was constructed.
            if (premiereImageMs == null) premiereImageMs = SystemClock.elapsedRealtime() - debutMs
            // La télé joue : on note sa plus faible avance, sauf une fois tout préparé.
            if (!sortie.toutPrepare) {
                // The lead is the prepared end minus the TV position, e.g. 40 000 − 25 000 = 15
                // 000 ms. The minimum starts from the first value and keeps the lowest one seen.
                val avance = avanceMs()
                avanceMinMs = min(avanceMinMs ?: avance, avance)
            }
        }
    }

    /**
     * Returns null when CapaciteRelais gives no device address; otherwise the address joins it
     * with the server port and the token.
     */
    fun adresseFilm(ipAppareil: String): String? =
        CapaciteRelais.ipAppareil(ipAppareil)?.let { "http://$it:${serveur.port}/$jeton/film.mp4" }

    /** L'adresse de la liste HLS. */
    fun adresseListe(ipAppareil: String): String? =
        CapaciteRelais.ipAppareil(ipAppareil)?.let { "http://$it:${serveur.port}/$jeton/liste.m3u8" }

    /**
     * Reports 100 once everything is prepared; otherwise the percentage is derived from the
     * prepared end alone.
     */
    fun pourcent(): Int = if (sortie.toutPrepare) 100
        else RegleAvanceRelais.pourcent(sortie.finPreteMs())

    /** Vrai quand la télé peut démarrer : une sortie amorcée et une avance suffisante. */
    fun pretADemarrer(): Boolean = sortie.debut != null && sortie.nombre() > 0 &&
        RegleAvanceRelais.peutDemarrer(sortie.finPreteMs(), sortie.toutPrepare)

    /** Tout le flux lu jusqu'au bout. */
    val toutTelecharge get() = entree.toutRecu

    /** Toute la sortie préparée. */
    val toutPrepare get() = sortie.toutPrepare

    /**
     * Only the first call acts. Raising arrete first makes the lambdas report the stop and keeps
     * later extraction failures out of erreur. Only then are the input and the server stopped.
     */
    fun arreter() {
        if (arrete) return
        arrete = true
        entree.arreter()
        serveur.arreter()
        // Le ménage du dossier, en différé, sur son propre fil.
        Thread({
            // Deletion waits 1.5 s on its own daemon thread, so arreter returns without blocking;
            // an interrupted sleep still goes on to delete the folder.
            try { Thread.sleep(1_500) } catch (_: Throwable) {}
            dossier.deleteRecursively()
        }, "tvzapeo-relais-menage").apply { isDaemon = true }.start()
    }
}
