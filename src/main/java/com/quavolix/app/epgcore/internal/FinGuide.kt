/*
 * Decides whether a downloaded guide file is whole. It compares the file size with an announced
 * size and, for uncompressed files, looks for a closing </tv> in the last bytes. Cut times and
 * complete sizes are kept in SharedPreferences under keys built from a signature. noter writes
 * them, coupeA reads the cut time back, and recopier decides from that time whether enough time
 * has passed to copy again.
 */
package com.quavolix.app.epgcore.internal

import android.content.SharedPreferences
import java.io.File
import java.io.RandomAccessFile
import java.util.Locale

/**
 * Verification qu'un fichier guide telecharge est complet, et memoire des coupures.
 */
internal object FinGuide {
    /** Delai apres une coupure notee au-dela duquel le guide peut etre recopie. */
    const val RECOPIE_APRES_MS = 60L * 60L * 1_000L

    /** Octets lus en fin de fichier pour y chercher la balise fermante. */
    private const val TAILLE_FIN = 256L
    private const val FIN = "</tv>"

    private fun compresse(debut: ByteArray): Boolean =
        // Magie gzip (1f 8b) : la fin XML n'est lisible que dans un fichier non compresse.
        debut.size >= 2 && debut[0] == 0x1f.toByte() && debut[1] == 0x8b.toByte()

    /**
     * Un fichier est complet s'il n'est pas plus court que la taille annoncee et,
     * hors gzip, si sa fin se termine par </tv>.
     */
    fun complete(
        debut: ByteArray,
        fin: ByteArray,
        taille: Long,
        tailleAnnoncee: Long,
    ): Boolean {
        // An announced size of zero or less turns off the size test. A gzip file passes on size
        // alone, because its end is compressed.
        if (taille <= 0L || (tailleAnnoncee > 0L && taille < tailleAnnoncee)) return false
        if (compresse(debut)) return true
        // Trimming lets whitespace or newlines follow </tv>.
        return String(fin, Charsets.UTF_8).trim().endsWith(FIN, ignoreCase = true)
    }

    /** Instant de coupure note pour [signature], ou null. */
    fun coupeA(prefs: SharedPreferences, signature: String): Long? =
        prefs.getLong(cleCoupe(signature), 0L).takeIf { it > 0L }

    private fun cleCoupe(signature: String): String =
        "guide_fournisseur_coupe_a|$signature"

    fun cleTaille(signature: String): String =
        "guide_fournisseur_taille_complete|$signature"

    fun fichierComplet(
        fichier: File,
        tailleAnnoncee: Long = -1L,
    ): Boolean {
        val taille = fichier.length()
        if (!fichier.isFile || taille <= 0L) return false
        // Reads at most two head bytes and the last 256 bytes. A 100-byte file is read whole as
        // the tail; a 1000-byte file is read from offset 744.
        return RandomAccessFile(fichier, "r").use { raf ->
            val debut = ByteArray(minOf(2L, taille).toInt())
            raf.readFully(debut)
            raf.seek((taille - TAILLE_FIN).coerceAtLeast(0L))
            val fin = ByteArray((taille - raf.filePointer).toInt())
            raf.readFully(fin)
            complete(debut, fin, taille, tailleAnnoncee)
        }
    }

    /** Taille en Mio, avec une decimale. */
    fun mo(octets: Long): String =
        String.format(Locale.ROOT, "%.1f", octets / 1_048_576.0)

    /** Note une coupure, ou sinon l'efface et retient la taille complete. */
    fun noter(prefs: SharedPreferences, sig: String, estCoupe: Boolean, taille: Long, coupeA: Long) {
        prefs.edit().apply {
            if (estCoupe) {
                // A coupeA of zero or less is later read back by coupeA as no cut at all.
                putLong(cleCoupe(sig), coupeA)
            } else {
                remove(cleCoupe(sig))
                // A size is stored only when it is positive. Clearing a cut always removes the
                // stored time.
                if (taille > 0L) putLong(cleTaille(sig), taille)
            }
        }.apply()
    }

    /** Vrai si une coupure a ete notee il y a au moins [RECOPIE_APRES_MS]. */
    fun recopier(
        copieDe: Long?,
        maintenant: Long,
    ): Boolean =
        copieDe != null && maintenant - copieDe >= RECOPIE_APRES_MS
}
