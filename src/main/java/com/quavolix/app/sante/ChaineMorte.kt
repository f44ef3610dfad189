/*
 * The state of one channel in the health records: since when it has failed without opening again,
 * and how many failures since then. A channel that opens clears it. A channel is judged dead once
 * it has failed for SEUIL_MS without opening. The state is stored as text "first|count".
 */
package com.quavolix.app.sante

/** Règle « chaîne morte », sans Android. */
object ChaineMorte {
    /** Au-delà de ce temps d'échec sans ouverture, la chaîne est jugée morte (48 h). */
    const val SEUIL_MS = 48L * 60L * 60L * 1000L

    /** Premier échec depuis la dernière ouverture (null : aucun), et nombre d'échecs depuis. */
    data class Etat(val premierEchecMs: Long?, val echecs: Int)

    /** Un essai : [ouverte] efface l'état, un échec le prolonge. */
    fun noter(etat: Etat, epochMs: Long, ouverte: Boolean): Etat =
        if (ouverte) Etat(null, 0) else Etat(etat.premierEchecMs ?: epochMs, etat.echecs + 1)

    fun encoder(etat: Etat): String = "${etat.premierEchecMs ?: ""}|${etat.echecs}"

    /** Lit un état ; un texte vide ou illisible donne l'état vierge. */
    fun decoder(texte: String?): Etat {
        val parts = texte.orEmpty().split('|')
        if (parts.size != 2) return Etat(null, 0)
        return Etat(parts[0].toLongOrNull(), parts[1].toIntOrNull() ?: 0)
    }

    fun estMorte(etat: Etat, epochMs: Long): Boolean =
        etat.premierEchecMs != null && epochMs - etat.premierEchecMs >= SEUIL_MS

    /** Depuis quand la chaîne échoue (epoch ms), ou null. */
    fun depuis(etat: Etat, @Suppress("UNUSED_PARAMETER") epochMs: Long): Long? = etat.premierEchecMs
}
