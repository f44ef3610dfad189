/*
 * Counts how many movies and series of a provider have non-blank cast names, and decides whether a
 * "limited results" warning should be shown and which text it uses. compter queries both tables.
 * cas picks the case from the coverage and the search state, and texte turns that case into a
 * translated message. Memoire keeps one recent count so repeated searches do not run the counting
 * queries again within GARDE_MS.
 */
package com.quavolix.app.recherche

import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr

/**
 * Mesure la part des films et séries dont les acteurs sont connus, pour signaler une recherche
 * limitée. Le résultat peut être mémorisé un court moment par [Memoire].
 */
object LigneLimitee {

    /** La couverture est incomplète sous 95 % de titres avec acteurs. */
    const val SEUIL_POUR_CENT = 95

    /** Durée de validité d'un comptage mémorisé. */
    const val GARDE_MS = 60_000L

    data class Couverture(val avecActeurs: Int, val total: Int) {
        /**
         * Integer comparison with no division: 940 of 1 000 gives 94 000 < 95 000, so it is
         * incomplete; 950 gives 95 000, so it is complete. An empty catalog (total 0) is never
         * incomplete.
         */
        val incomplete: Boolean
            get() = total > 0 && avecActeurs.toLong() * 100L < total.toLong() * SEUIL_POUR_CENT
    }

    enum class Cas { AUCUNE, AJOUTER_CLE_TMDB, REMPLISSAGE_EN_COURS }

    fun compter(d: BaseRecherche, providerKey: String): Couverture {
        var avecActeurs = 0L
        var total = 0L
        // Totals are summed across both tables, so the percentage applies to movies and series
        // together.
        for (table in listOf("movies", "series")) {
            d.lire(
                "SELECT COUNT(*), SUM(CASE WHEN TRIM(COALESCE(cast_names,''))<>'' THEN 1 ELSE 0 END) " +
                    "FROM $table WHERE provider_key=?",
                listOf(providerKey),
            ) { ligne ->
                total += ligne.nombre(0)
                avecActeurs += ligne.nombre(1)
                // Each aggregate query returns a single row; returning false ends the read after
                // it.
                false
            }
        }
        // Sums are kept as Long during accumulation and narrowed to Int only here.
        return Couverture(avecActeurs = avecActeurs.toInt(), total = total.toInt())
    }

    /** [Cas.AUCUNE] si la couverture est complète ou si l'avertissement n'est pas [utile]. */
    fun cas(
        c: Couverture?,
        demarre: Boolean,
        actif: Boolean,
        autoriseRechercheP3: Boolean,
        limite: Int,
        lignesP2: Int,
    ): Cas = when {
        // The checks run in order: missing or complete coverage first, then usefulness. Only then
        // does an active fill show the in-progress message instead of the TMDB key hint.
        c == null || !c.incomplete -> Cas.AUCUNE
        !utile(autoriseRechercheP3, limite, lignesP2) -> Cas.AUCUNE
        demarre && actif -> Cas.REMPLISSAGE_EN_COURS
        else -> Cas.AJOUTER_CLE_TMDB
    }

    fun texte(cas: Cas, c: Couverture?): String? {
        // A null coverage gives no text whatever the case, because the message needs both counts.
        if (c == null) return null
        return when (cas) {
            Cas.AUCUNE -> null
            Cas.AJOUTER_CLE_TMDB -> Tr.f(
                "R\u00e9sultats limit\u00e9s : les acteurs sont connus pour %1\$d films et s\u00e9ries sur %2\$d. Ajoutez une cl\u00e9 TMDB (%3\$s) pour couvrir tout le catalogue.",
                c.avecActeurs,
                c.total,
                CheminReglages.ici(DestinationReglage.CLE_TMDB),
            )
            Cas.REMPLISSAGE_EN_COURS -> Tr.f(
                "R\u00e9sultats limit\u00e9s : les acteurs sont connus pour %1\$d films et s\u00e9ries sur %2\$d. Le remplissage continue en arri\u00e8re-plan.",
                c.avecActeurs,
                c.total,
            )
        }
    }

    /**
     * True if broader search is allowed or either count is positive; otherwise the warning is
     * suppressed.
     */
    fun utile(autoriseRechercheP3: Boolean, limite: Int, lignesP2: Int): Boolean =
        autoriseRechercheP3 || limite > 0 || lignesP2 > 0

    /** Mémorise le dernier comptage d'un fournisseur pendant [gardeMs]. */
    class Memoire(private val gardeMs: Long = GARDE_MS) {
        private var fournisseur: String? = null
        private var valeur: Couverture? = null
        private var compteLe: Long = 0

        /**
         * Synchronized, so concurrent callers do not interleave the check and the update; ef also
         * runs under the lock.
         */
        @Synchronized
        fun lire(fournisseur: String, maintenant: Long, ef: () -> Couverture): Couverture {
            val calcul = valeur
            // Only one provider is remembered, so switching providers always recounts. Counted at
            // 10 000 with a 60 000 guard, the value is reused through 69 999 and recomputed at 70
            // 000.
            if (calcul != null && this.fournisseur == fournisseur && maintenant - compteLe < gardeMs) {
                return calcul
            }
            val nouveau = ef()
            this.fournisseur = fournisseur
            valeur = nouveau
            compteLe = maintenant
            return nouveau
        }
    }

}
