/*
 * Detects GZIP streams by their first two bytes and formats timed download measurements as French
 * status lines. A Mesure carries one list's byte count, compression flag and copy and save
 * durations into ligne, while ligneTotale summarizes a whole update.
 */
package com.quavolix.app.net

import java.util.Locale

/**
 * Règle de compression GZIP des téléchargements et mise en forme des mesures
 * chronométrées correspondantes.
 *
 * Pur Kotlin : pas de dépendance Android ici.
 */
object RegleCompression {

    /** Format de compression demandé au serveur. */
    const val DEMANDE = "gzip"

    /**
     * Détection des octets magiques GZIP (0x1F 0x8B) sur le tampon de tête
     * d'un flux.
     */
    fun compresse(premier: Int, deuxieme: Int): Boolean =
        premier == 0x1F && deuxieme == 0x8B

    /**
     * Locale.FRANCE uses a decimal comma, so 1500 ms gives "1,5 s".
     */
    private fun secondes(ms: Long): String =
        "%.1f s".format(Locale.FRANCE, ms / 1000.0)

    data class Mesure(
        val liste: String,
        val octets: Long,
        val compressee: Boolean,
        val copieMs: Long,
        val enregistrementMs: Long,
    )

    fun ligne(m: Mesure): String {
        // Divides by 1 048 576, so 3 145 728 bytes gives "3,0 Mo".
        val mo = "%.1f Mo".format(Locale.FRANCE, m.octets / 1_048_576.0)
        val comp = if (m.compressee) "oui" else "non"
        return "${m.liste} : $mo reçus · compressée : $comp · " +
            "copie ${secondes(m.copieMs)} · enregistrement ${secondes(m.enregistrementMs)}"
    }

    fun ligneTotale(dureeSec: Long, tvSec: Long?, vodSec: Long?, serieSec: Long?): String {
        val detail = listOfNotNull(
            tvSec?.let { "TV $it s" },
            vodSec?.let { "Films / Séries $it s" },
            serieSec?.let { "guide $it s" },
        ).joinToString(" · ", " (", ")")
        // joinToString adds the parentheses even to an empty list, so the detail is dropped when
        // all three durations are null.
        val explicite = if (tvSec != null || vodSec != null || serieSec != null) detail else ""
        return "Mise à jour : durée totale $dureeSec s$explicite"
    }
}
