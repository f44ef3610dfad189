/*
 * Normalises catalogue dates: an added-date string becomes seconds, and a year comes from the year
 * field or, failing that, from the title.
 */
package com.quavolix.app.ui.catalogue

import com.quavolix.app.metadata.TitleCleaner

object AnneesEtAjouts {

    /** Date d'ajout en secondes, ou Long.MIN_VALUE si absente, illisible ou non positive.
     *  Une valeur en millisecondes (à partir de 10^11) est ramenée en secondes. */
    fun ajoutEnSecondes(ajout: String?): Long {
        val brut = ajout?.trim()?.toLongOrNull() ?: return Long.MIN_VALUE
        val secondes = brut.takeIf { it > 0 } ?: return Long.MIN_VALUE
        // A raw 1700000000000 is divided down to 1700000000 seconds, while 1700000000 is below the
        // threshold and kept as is.
        return if (secondes >= 100_000_000_000L) secondes / 1000 else secondes
    }

    /** Les quatre premiers caractères de [annee] s'ils forment une année, sinon l'année tirée du titre [repli]. */
    fun anneeDe(annee: String?, repli: String): String? =
        annee?.trim()?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) }
            ?: TitleCleaner.clean(repli).year
}
