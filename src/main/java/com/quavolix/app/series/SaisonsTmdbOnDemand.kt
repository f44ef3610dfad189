/*
 * Fetches one season's episodes from TMDB on demand and stores them per provider and series.
 * aDemander gathers the key, the series' TMDB id, the stored season state and the refresh flag,
 * and passes them to ReglesEpisodesTmdb.demanderSaison without using the network. demander repeats
 * that check, calls the client, then records either the episodes or a NOT_FOUND or ERROR status
 * that governs the next retry. The running client is held in actif so cancel can stop it.
 */
package com.quavolix.app.series

import android.content.Context

import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.i18n.Tr
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.maintenance.ReglesFichesMedias
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.LanguesTmdb
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.settings.SettingsStore

/** Récupération TMDB des fiches d'épisodes, déclenchée à la demande par [demander]. */
class SaisonsTmdbOnDemand(
    context: Context,
    profile: ConnectionProfile,
    private val tmdbKey: () -> String? = { create(context) },
    private val tmdbFactory: (String) -> TmdbClient = { chargerSaisons(it) },
    private val ficheComplete: (String) -> Boolean
) {
    private val appContext = context.applicationContext
    private val db = AppDatabase.getInstance(context.applicationContext)
    private val provider = SeriesRepository.providerKeyOf(profile)
    private val store = EpisodesTmdbStore(db::getWritableDatabase)
    // Volatile so that a client set or cleared by demander is seen by cancel on another thread; it
    // is null when no request runs.
    @Volatile private var actif: TmdbClient? = null

    private fun langue(): String = LanguesTmdb.INSTANCE.code(Tr.language)

    /** Historique best-effort des épisodes ajoutés ou modifiés d'une saison. */
    private fun noterChangement(
        seriesId: String,
        saison: Int,
        avant: List<ReglesEpisodesTmdb.EpisodeTmdb>,
        apres: List<ReglesEpisodesTmdb.EpisodeTmdb>
    ) {
        // List minus drops entries equal to an old one, which leaves added or changed episodes.
        // Old E1 'A' and E2 against new E1 'B', E2 and E3 give 1, 3; removals alone leave nothing.
        val numeros = (apres - avant).map { it.numero }.distinct().sorted()
        val detail = if (numeros.isEmpty()) "(épisodes retirés)" else numeros.joinToString(", ")
        // Journal best-effort : une erreur est notée sans interrompre l'appelant.
        runCatching {
            ActivityLog(appContext).record(
                ActivityLog.Event.TMDB_VERIFICATION,
                "Série $seriesId, saison $saison : épisodes changés $detail"
            )
        }.onFailure { Erreurs.noter("series", "noter la vérification de la saison", it) }
    }

    /** Prédicat sans réseau : indique si la saison doit être demandée à TMDB. */
    fun aDemander(seriesId: String, saison: Int, dernierEpisodePossede: Int, maintenantMs: Long = System.currentTimeMillis()): Boolean {
        val cleConfiguree = !tmdbKey().isNullOrBlank()
        val tmdbId = DetailCheckStore.flags(db.getReadableDatabase(), provider, "SERIES", seriesId).tmdbId
        return ReglesEpisodesTmdb.demanderSaison(
            cleConfiguree = cleConfiguree,
            tmdbId = tmdbId,
            episodePossedeTmdb = true,
            etat = store.etatSaison(provider, seriesId, saison),
            dernierEpisodePossede = dernierEpisodePossede,
            debutLancementMs = ReglesFichesMedias.DEBUT_LANCEMENT_MS,
            maintenantMs = maintenantMs,
            langueCourante = langue(),
            ficheRecemmentRafraichie = ficheComplete(seriesId)
        )
    }

    /** Annule l'éventuelle saison TMDB en cours. */
    fun cancel() {
        actif?.cancel()
    }

    /** Interroge TMDB pour la saison si elle est due ; renvoie true si les épisodes enregistrés ont changé. */
    fun demander(seriesId: String, saison: Int, dernierEpisodePossede: Int, peutRequeter: () -> Boolean): Boolean {
        if (!aDemander(seriesId, saison, dernierEpisodePossede)) return false
        // Checked after the rules, so no request starts while playback reserves the network or the
        // caller refuses.
        if (ProviderNetworkGate.isPlaybackReserved() || !peutRequeter()) return false
        val clé = tmdbKey()?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        val tmdbId = DetailCheckStore.flags(db.getReadableDatabase(), provider, "SERIES", seriesId).tmdbId ?: return false
        val client = tmdbFactory(clé).also { it.limiter(peutRequeter) }
        actif = client
        return try {
            when (val résultat = client.saison(tmdbId, saison)) {
                is TmdbClient.Saison.Trouvee -> {
                    val avant = store.episodes(provider, seriesId, saison)
                    val fiches = résultat.episodes.map { ReglesEpisodesTmdb.EpisodeTmdb(it.saison, it.numero, it.titre, it.resume, it.imageUrl, it.date) }
                    store.enregistrer(provider, seriesId, saison, fiches, client.langue)
                    // Reading back from the store, rather than comparing fiches, makes the result
                    // reflect what was persisted. The log is skipped on a first fill, when avant
                    // is empty.
                    val après = store.episodes(provider, seriesId, saison)
                    if (avant.isNotEmpty() && avant != après) noterChangement(seriesId, saison, avant, après)
                    après != avant
                }
                TmdbClient.Saison.Inconnue -> { store.noterSaison(provider, seriesId, saison, ReglesEpisodesTmdb.INCONNUE); false }
                TmdbClient.Saison.CleRefusee -> { store.noterSaison(provider, seriesId, saison, ReglesEpisodesTmdb.ERREUR); false }
                TmdbClient.Saison.Indisponible -> {
                    // Re-checks the gate after the call. If playback now reserves the network or
                    // the caller refuses, no ERROR is written and the previous state keeps
                    // deciding the next attempt.
                    if (!ProviderNetworkGate.isPlaybackReserved() && peutRequeter()) store.noterSaison(provider, seriesId, saison, ReglesEpisodesTmdb.ERREUR)
                    false
                }
            }
        } finally { actif = null }
    }

    companion object {
        // Les valeurs par défaut du constructeur, appelées aussi par les répartiteurs partagés.
        @JvmStatic
        fun create(context: Context): String? = SettingsStore(context).tmdbApiKey()

        @JvmStatic
        fun chargerSaisons(cle: String): TmdbClient = TmdbClient(cle)
    }
}
