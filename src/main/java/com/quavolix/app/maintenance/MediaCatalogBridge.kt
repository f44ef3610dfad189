/*
 * Fills a provider's film and series catalogues after its TV list, one after the other: films
 * first, then series, each rebuilt through FilmBootstrap and SeriesBootstrap when asked to
 * refresh or when the local catalogue is empty. Progress is reported as text and as a fraction
 * (films the first half, series the second); the stop condition is read on every progress step
 * and cancels the running load. The result gives the new counts, which catalogues are ready,
 * whether the run was cancelled and how long each part took.
 */
package com.quavolix.app.maintenance

import android.content.Context
import android.os.SystemClock
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.film.FilmBootstrap
import com.quavolix.app.film.FilmSynchronizer
import com.quavolix.app.series.SeriesBootstrap
import com.quavolix.app.series.SeriesSynchronizer
import java.util.concurrent.atomic.AtomicBoolean

/** Pont entre le démarrage et les catalogues Films et Séries. */
class MediaCatalogBridge(context: Context) {
    private val appContext = context.applicationContext
    private val annule = AtomicBoolean(false)

    data class Result(
        val counts: CatalogCounts,
        val filmsReady: Boolean,
        val seriesReady: Boolean,
        val cancelled: Boolean,
        val filmsSeconds: Long,
        val seriesSeconds: Long,
    )

    /**
     * Charge les films puis les séries de [profile] : rechargés si [rafraichir], sinon seulement
     * s'ils manquent. [arret] est relu à chaque étape.
     */
    fun fillMissing(
        profile: ConnectionProfile,
        rafraichir: Boolean,
        arret: () -> Boolean,
        onText: (String) -> Unit = {},
        onProgress: (Float) -> Unit = {},
        onFilmsOk: (Boolean) -> Unit = {},
    ): Result {
        annule.set(false)
        val store = CatalogStore(appContext)
        if (profile.type != ConnectionType.XTREAM) {
            return Result(store.counts(store.providerKey(profile)), true, true, false, 0L, 0L)
        }
        fun stop(): Boolean {
            if (annule.get() || arret()) {
                annule.set(true)
                FilmBootstrap.cancel()
                SeriesBootstrap.cancel()
            }
            return annule.get()
        }

        val debutFilms = SystemClock.elapsedRealtime()
        val filmsOk = if (stop()) false
        else if (!rafraichir && !FilmSynchronizer(appContext).isEmpty(profile)) true
        else FilmBootstrap.rebuildNow(appContext, profile, rafraichir) { p ->
            if (!stop()) {
                onText(p.message)
                onProgress(if (p.total > 0) 0.5f * p.current / p.total else 0f)
            }
        }
        val filmsSecondes = (SystemClock.elapsedRealtime() - debutFilms) / 1000L
        onFilmsOk(filmsOk && !annule.get())
        onProgress(0.5f)

        val debutSeries = SystemClock.elapsedRealtime()
        val seriesOk = if (stop()) false
        else if (!rafraichir && !SeriesSynchronizer(appContext).isEmpty(profile)) true
        else SeriesBootstrap.rebuildNow(appContext, profile, rafraichir) { p ->
            if (!stop()) {
                onText(p.message)
                onProgress(0.5f + if (p.total > 0) 0.5f * p.current / p.total else 0f)
            }
        }
        val seriesSecondes = (SystemClock.elapsedRealtime() - debutSeries) / 1000L
        if (!annule.get()) onProgress(1f)
        return Result(
            counts = store.counts(store.providerKey(profile)),
            filmsReady = filmsOk && !annule.get(),
            seriesReady = seriesOk && !annule.get(),
            cancelled = annule.get(),
            filmsSeconds = filmsSecondes,
            seriesSeconds = seriesSecondes,
        )
    }

    /** Arrête le chargement en cours. */
    fun cancel() {
        annule.set(true)
        FilmBootstrap.cancel()
        SeriesBootstrap.cancel()
    }

    companion object {
        /** Le direct attend le fournisseur : les chargements de fond lui cèdent la place. */
        @JvmStatic
        fun yieldBackgroundToPlayback() {
            FilmBootstrap.cancel()
            SeriesBootstrap.cancel()
        }

        /** Valeur par défaut des rappels de [fillMissing]. */
        @JvmStatic
        fun defaultValue(): Any = Unit
    }
}
