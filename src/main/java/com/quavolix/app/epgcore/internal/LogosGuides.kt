/*
 * Keeps channel logo images in a guides_logos folder under a given root so they can be shown
 * offline. Each address maps to a file named from its truncated SHA-1: either a .img image or an
 * empty .absent marker whose modification time records a failed attempt. aTelecharger narrows
 * channel addresses to those worth trying, using caller-supplied cache and attempt lookups.
 * telecharger then fetches them one by one, writing through a .tmp file and renaming it. chemin
 * and absentDepuis read back the same files that telecharger writes.
 */
package com.quavolix.app.epgcore.internal

import android.os.SystemClock
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.RegleRythme
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.provider.ProviderSessionModule
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest

/**
 * Les logos des chaînes du guide, téléchargés à la demande et rangés dans un dossier local
 * pour être affichés hors ligne.
 */
object LogosGuides {

    /** Un logo de plus de 300 ko n'est pas un logo : on renonce sans tout lire. */
    const val TAILLE_MAX = 300 * 1024

    /** Nombre d'adresses de logo essayées par passage. */
    const val MAX_PAR_PASSAGE = 400

    /** Temps avant de réessayer une adresse constatée absente : une semaine. */
    const val REESSAI_ABSENT_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * Images, .tmp files and .absent markers all sit directly in this one folder, so effacerTout
     * clears them together.
     */
    private const val DOSSIER = "guides_logos"

    // Profil d'une petite image : délais courts, seules les images acceptées.
    private val PROFIL = QuavoLixHttp.Profile(QuavoLixHttp.IDENTITE, 6000, 8000, "image/*", null)

    // --- Lecture : ce qui est déjà prêt, offert aux écrans --------------------------

    /** Chemin absolu du logo téléchargé pour cette adresse, ou `null` s'il ne l'est pas. */
    fun chemin(racine: File?, adresse: String?): String? {
        // A null root or a blank address answers null without touching the disk.
        if (racine == null || adresse.isNullOrBlank()) return null
        val f = fichier(racine, adresse)
        // A file that exists but is empty counts as not downloaded.
        return if (f.exists() && f.length() > 0) f.absolutePath else null
    }

    /** Quand cette adresse a été constatée absente, ou `null` si elle ne l'a pas été. */
    fun absentDepuis(racine: File, adresse: String): Long? {
        val m = marqueAbsent(racine, adresse)
        // The marker's modification time is the absence instant. Each new failure rewrites the
        // marker, which restarts the 604 800 000 ms wait.
        return if (m.exists()) m.lastModified() else null
    }

    /** Efface tous les logos et les marques d'absence. */
    fun effacerTout(racine: File) {
        // listFiles gives null when the folder does not exist, so nothing happens then; the folder
        // itself is kept.
        dossier(racine).listFiles()?.forEach { it.delete() }
    }

    // --- Récupération : à la demande, sobre ---------------------------------------

    /**
     * Les adresses de logo à télécharger maintenant : celles des chaînes retenues, propres,
     * sans doublon, absentes du cache, jamais constatées absentes ou constatées absentes depuis
     * au moins [REESSAI_ABSENT_MS]. Au plus [limite] adresses.
     */
    fun aTelecharger(
        canaux: List<CanauxGuides.Canal>,
        locales: Set<String>,
        aCache: (adresse: String) -> Boolean,
        tentativeA: (adresse: String) -> Long?,
        maintenantMs: Long,
        limite: Int = MAX_PAR_PASSAGE,
    ): List<String> = canaux.asSequence()
        .filter { it.id in locales }
        .mapNotNull { it.logoTrimmed() }
        // Une adresse que le nettoyage modifierait n'est pas essayée.
        .filter { AdresseLogo.propre(it) == it }
        .distinct()
        .filter { !aCache(it) }
        // Jamais absent, ou absent depuis assez longtemps pour un nouvel essai.
        .filter { t -> tentativeA(t)?.let { maintenantMs - it >= REESSAI_ABSENT_MS } != false }
        .take(limite)
        .toList()

    /**
     * Télécharge chaque adresse, en respectant le tour et le rythme de l'arrière-plan.
     * S'arrête dès que [menageArriere] le demande ou que le fournisseur n'est plus au premier
     * plan. Rend le nombre de logos reçus.
     */
    fun telecharger(racine: File, adresses: List<String>, menageArriere: () -> Boolean): Int {
        if (adresses.isEmpty()) return 0
        var recus = 0
        // The folder must exist before the .tmp file is opened for writing. mkdirs returns false
        // when it already exists, and that result is ignored.
        dossier(racine).mkdirs()
        for (adresse in adresses) {
            // This is checked before each address, so stopping or leaving the foreground ends the
            // loop and returns the count so far.
            if (menageArriere() || !ProviderSessionModule.snapshot().foreground) break
            val tour = ArrierePlan.attendreSonTour(null, menageArriere)
            // This is checked again because the wait for a turn can end with a stop request
            // pending.
            if (menageArriere()) break
            val depart = SystemClock.elapsedRealtime()
            val cible = fichier(racine, adresse)
            // The temporary file sits beside the target, so a half-written download never carries
            // the .img name that chemin reports.
            val tmp = File(cible.parentFile, cible.name + ".tmp")
            val recu = try {
                telechargerUn(adresse, cible, tmp)
            } catch (e: Throwable) {
                // An IOException is an ordinary failure and is not logged, while any other
                // Throwable is logged. Both give false, and the loop moves on to the next address.
                if (e is IOException) false else { Erreurs.noter("epgcore", "télécharger le logo d'une chaîne de guide", e); false }
            }
            // After a successful rename no .tmp is left; after a failure this removes partial
            // data.
            tmp.delete()
            if (recu) {
                recus++
            } else {
                // La marque d'absence écarte l'adresse des passages suivants.
                runCatching { marqueAbsent(racine, adresse).writeText("") }
                    .onFailure { Erreurs.noter("epgcore", "noter un logo absent", it) }
            }
            // The bytes passed are the saved file size on success and 0 on failure. The maximum
            // rate is 0 when no turn object was returned.
            val attente = RegleRythme.attenteDebitMs(if (recu) cible.length() else 0L, SystemClock.elapsedRealtime() - depart, tour?.debitMax ?: 0L)
            if (attente <= 0L) continue
            try {
                Thread.sleep(attente)
            } catch (e: InterruptedException) {
                // The interrupt flag is restored so the caller still sees it.
                Thread.currentThread().interrupt()
                break
            }
        }
        return recus
    }

    private fun telechargerUn(adresse: String, cible: File, tmp: File): Boolean {
        val connexion = QuavoLixHttp.open(adresse, PROFIL)
        try {
            if (connexion.responseCode != HttpURLConnection.HTTP_OK) return false
            // Un contrôle sur l'en-tête, puis un sur ce qui est vraiment lu.
            if (connexion.contentLengthLong > TAILLE_MAX) return false
            // contentLengthLong is -1 when the server sends no length, which passes the header
            // check, so the bytes actually read are counted as well.
            connexion.inputStream.use { input ->
                FileOutputStream(tmp).use { output ->
                    var total = 0L
                    val tampon = ByteArray(16 * 1024)
                    while (true) {
                        val n = input.read(tampon)
                        if (n < 0) break
                        total += n
                        // With full 16 384-byte reads, 18 reads total 294 912 bytes and the 19th
                        // reaches 311 296, over 307 200. Returning here closes both streams and
                        // skips the rename.
                        if (total > TAILLE_MAX) return false
                        output.write(tampon, 0, n)
                    }
                    // An empty body is a failure, which matches chemin ignoring empty files.
                    if (total <= 0L) return false
                }
            }
            // Rangement par renommage, en repli en effaçant d'abord la cible.
            if (!tmp.renameTo(cible) && !(cible.delete() && tmp.renameTo(cible))) return false
            return true
        } finally {
            // The connection is closed on every path, including early returns and exceptions.
            connexion.disconnect()
        }
    }

    // ------------------------------------------------------------------------------

    private fun dossier(racine: File) = File(racine, DOSSIER)

    /**
     * The name is 24 hex characters plus .img. marqueAbsent uses the same hash, so an image and
     * its marker share a stem.
     */
    private fun fichier(racine: File, adresse: String) =
        File(dossier(racine), nomFichier(adresse) + ".img")

    private fun marqueAbsent(racine: File, adresse: String) =
        File(dossier(racine), nomFichier(adresse) + ".absent")

    /** Nom de fichier tiré de l'adresse (24 caractères hexadécimaux de son SHA-1) : jamais l'adresse en chemin. */
    fun nomFichier(adresse: String): String =
        MessageDigest.getInstance("SHA-1").digest(adresse.trim().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.take(24)

    /**
     * A missing or blank logo gives null, and the channel is then dropped from the candidates.
     */
    private fun CanauxGuides.Canal.logoTrimmed(): String? =
        logo?.trim()?.takeIf { it.isNotEmpty() }
}
