/*
 * Decides when a TMDB season's episode sheets must be fetched again, and merges owned episode data
 * with TMDB data. demanderSaison works from the stored season state. image and resume prefer the
 * owned text, and correspondance picks the TMDB entry that matches an episode.
 */
package com.quavolix.app.series

import com.quavolix.app.maintenance.RegleVerificationTmdb
import com.quavolix.app.metadata.LanguesTmdb

/**
 * Décisions sur les fiches d'épisodes TMDB.
 */
object ReglesEpisodesTmdb {
    const val INCONNUE = "NOT_FOUND"
    const val ERREUR = "ERROR"
    /**
     * A season TMDB did not know is retried after thirty days (2_592_000_000 ms); any other
     * non-found status is retried after one hour.
     */
    const val INCONNUE_RETRY_MS = 30L * 86_400_000L
    const val ERREUR_RETRY_MS = 3_600_000L
    const val TROUVEE = "FOUND"

    data class EtatSaison(val statut: String, val maxEpisode: Int, val demandeMs: Long, val lang: String? = null)
    data class EpisodeTmdb(val saison: Int, val numero: Int, val titre: String?, val resume: String?, val imageUrl: String?, val date: String?)

    fun demanderSaison(
        cleConfiguree: Boolean,
        tmdbId: Long?,
        episodePossedeTmdb: Boolean,
        etat: EtatSaison?,
        dernierEpisodePossede: Int,
        debutLancementMs: Long,
        maintenantMs: Long,
        langueCourante: String = "fr-FR",
        ficheRecemmentRafraichie: Boolean
    ): Boolean {
        if (!cleConfiguree || tmdbId == null || !episodePossedeTmdb) return false
        if (etat == null) return true
        if (
            etat.statut == TROUVEE &&
            RegleVerificationTmdb.saisonDue(etat.demandeMs, maintenantMs)
        ) return true
        if (ficheRecemmentRafraichie) {
            return etat.statut == TROUVEE && LanguesTmdb.langueRecue(etat.lang) != langueCourante
        }
        /**
         * Without a recent sheet refresh, a found season is asked again when an owned episode
         * exceeds maxEpisode and the state predates the launch, or when the language changed. A
         * NOT_FOUND asked at 0 becomes due at 2_592_000_000, and any other status after 3_600_000.
         */
        return when (etat.statut) {
            TROUVEE -> (dernierEpisodePossede > etat.maxEpisode && etat.demandeMs < debutLancementMs) ||
                LanguesTmdb.langueRecue(etat.lang) != langueCourante
            INCONNUE -> maintenantMs - etat.demandeMs >= INCONNUE_RETRY_MS
            else -> maintenantMs - etat.demandeMs >= ERREUR_RETRY_MS
        }
    }

    /**
     * The owned value wins unless it is null or blank. A blank owned value with a TMDB value gives
     * the TMDB one, and two blanks give null.
     */
    fun image(episodePossede: String?, episodeTmdb: String?): String? = when {
        !episodePossede.isNullOrBlank() -> episodePossede
        !episodeTmdb.isNullOrBlank() -> episodeTmdb
        else -> null
    }

    fun resume(episodePossede: String?, episodeTmdb: String?): String? = when {
        !episodePossede.isNullOrBlank() -> episodePossede
        !episodeTmdb.isNullOrBlank() -> episodeTmdb
        else -> null
    }

    fun correspondance(episodes: List<EpisodeTmdb>, saison: Int, numero: Int): EpisodeTmdb? =
        episodes.firstOrNull { it.saison == saison && it.numero == numero }
}
