/*
 * Small rules shared by the home screens: the pictogram families, how far along a title is, the
 * minutes left, and the date a catalogue entry was added.
 */
package com.quavolix.app.ui.marvin

/**
 * Règles de l'accueil.
 */
object RegleAccueil {

    /** Les familles de pictogrammes de l'accueil. */
    enum class Picto { TV, FILMS, SERIES, REPLAY }

    /** La part regardée, entre 0 et 1, ou null si rien n'est entamé ou la durée inconnue. */
    fun avancement(positionMs: Long, dureeMs: Long): Float? =
        if (positionMs > 0L && dureeMs > 0L) (positionMs.toFloat() / dureeMs).coerceIn(0f, 1f) else null

    /** Les minutes restantes, arrondies au-dessus ; 0 si la durée est inconnue ou dépassée. */
    fun minutesRestantes(positionMs: Long, dureeMs: Long): Int =
        if (dureeMs > positionMs) ((dureeMs - positionMs.coerceAtLeast(0L) + 59_999L) / 60_000L).toInt() else 0

    /**
     * La date d'ajout d'une entrée du catalogue, en millisecondes : le fournisseur la donne en
     * secondes, sous forme de texte. Null si elle manque ou ne se lit pas.
     */
    fun dateAjout(lastModified: String?): Long? =
        lastModified?.trim()?.toLongOrNull()?.takeIf { it > 0L }?.let { it * 1000L }
}
