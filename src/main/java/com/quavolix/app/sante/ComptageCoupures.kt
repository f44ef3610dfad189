/*
 * Counts the cuts of a provider from its per-day counters (SanteStore.jours) up to today: the
 * first day counted, the cuts filed under the IPTV provider and those filed under the internet.
 * jourTexte shows a day key (AAAAMMJJ) as dd/MM/yyyy, null when the key is not a date.
 */
package com.quavolix.app.sante

import java.text.SimpleDateFormat
import java.util.Locale

/** Le compte des coupures du bulletin, depuis le premier jour noté. Pur. */
object ComptageCoupures {

    /** [jours] : clé de jour → compteurs ; [aujourdhui] : la clé du jour courant. */
    fun depuis(jours: Map<String, Map<String, Int>>, aujourdhui: String): CompteCoupures {
        val retenus = jours.keys.filter { it <= aujourdhui }
        val coupures = retenus.flatMap { SanteReleves.coupures(jours.getValue(it)) }
        return CompteCoupures(
            retenus.minOrNull(),
            coupures.count { it.cause == Cause.FOURNISSEUR },
            coupures.count { it.cause == Cause.INTERNET },
        )
    }

    fun jourTexte(jour: String): String? = runCatching {
        val lu = SimpleDateFormat("yyyyMMdd", Locale.US).apply { isLenient = false }.parse(jour)!!
        SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(lu)
    }.getOrNull()
}
