/*
 * Series browsing for a page: favourites and catalogue categories are loaded on a background
 * worker, then the first list to open is chosen and its series are fetched in pages of 80 back on
 * the main thread. The worker always reads, and the UI thread always applies; each result carries
 * the listGeneration, yearGeneration or category it was started for and is dropped if the page has
 * moved on or been released. resetSeries is the single entry point that clears list state and
 * starts the count, the year choices and the first page. A series asked for from outside
 * (pendingInitialExternalId) is looked up first, then searched for page by page until it is
 * selected or abandoned.
 */
@file:JvmName("SeriesListeKt")
package com.quavolix.app.ui.series

import android.widget.Toast
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.DirectList
import com.quavolix.app.catalog.FilmsSeriesVidesApresChangement
import com.quavolix.app.catalog.FirstVisit
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.series.SeriesRepository
import com.quavolix.app.titres.TitresListes
import com.quavolix.app.ui.catalogue.AnneesEtAjouts
import com.quavolix.app.ui.catalogue.RegleListeCatalogue
import com.quavolix.app.ui.common.PosterTile
import java.util.concurrent.RejectedExecutionException

/** « Mes favoris » pour les séries : tri par date d'ajout, puis par titre. */
fun SeriesPage.favoriteSeries(year: String?): List<CatalogItem> = repository.organize(
    profile,
    favoriteStore.items(CatalogKind.SERIES) { externalId: String -> repository.findByExternalId(profile, externalId) }
).filter { item ->
    year == null || yearOf(item) == year
}.sortedWith(
    compareByDescending<CatalogItem> { item ->
        val r = item
        // A blank or null added date falls back to lastModified, so newest additions come first
        // and ties are ordered by case-insensitive display title.
        val added = r.added
        addedSeconds(if (!added.isNullOrBlank()) added else r.lastModified)
    }.thenBy { repository.displayTitle(it).lowercase() }
)

/**
 * Converts an added or modified date to seconds, used as the descending sort key for favourites.
 */
fun SeriesPage.addedSeconds(value: String?): Long = AnneesEtAjouts.ajoutEnSecondes(value)

fun SeriesPage.loadCategories() {
    // Lecture hors du fil principal, puis retour sur le fil principal.
    worker.execute {
        // A non-blank requested id means the page was opened for a specific series, which rules
        // out treating this as a first visit; the first-visit flag is keyed per provider.
        val requestedAtStart = initialExternalId
        val firstVisitThisLaunch = requestedAtStart.isNullOrBlank() &&
            FirstVisit.firstThisLaunch("SERIES|$stateProviderKey")
        // On a first visit any pending series request is dropped, so the lookup further down finds
        // nothing to resolve.
        if (firstVisitThisLaunch) pendingInitialExternalId = null
        val fallback = listOf(CatalogCategory("__quavolix_local_favorites__", Tr.t("\u2665 Favoris")))
        // If reading categories fails, only the favourites entry remains, so the page still opens.
        val categories = fallback + runCatching {
            repository.categories(profile)
        }.onFailure {
            com.quavolix.app.messages.Erreurs.noter("series", "lire les catégories", it)
        }.getOrDefault(emptyList())
        // Résolution de la série demandée hors du fil principal.
        val requestedAtEnd = pendingInitialExternalId
        val demandedResult = requestedAtEnd?.let {
            runCatching { repository.findByExternalId(profile, it) }
                .onFailure { e ->
                    com.quavolix.app.messages.Erreurs.noter("series", "chercher la série demandée", e)
                }
        }
        val demanded = demandedResult?.getOrNull()
        val requestedBefore = initialExternalId
        // A search-result list is only added when a series was explicitly requested and the lookup
        // actually found it.
        val directId = if (!requestedBefore.isNullOrBlank() && demanded != null) {
            DirectList.idFor(demanded.externalId)
        } else null
        val visible = if (directId != null) {
            // Série trouvée : liste « Résultat de la recherche » juste après les favoris.
            val virtual = CatalogCategory(directId, Tr.t("Résultat de la recherche"))
            listOf(categories.first(), virtual) + categories.drop(1)
        } else categories
        // True only when the lookup succeeded but returned nothing; a failed lookup (exception) is
        // not treated as the series being gone.
        val demandedAbsent = demandedResult != null && demandedResult.isSuccess && demanded == null
        val rememberedId = prefs.getString(lastCategoryPrefKey, null)
        // A remembered category that the parental lock now hides is flagged, so the rule choosing
        // the list to open can skip it.
        val rememberedLocked = rememberedId != null && ParentalLock.lockedLists(
            activity, repository.providerKey(profile), "SERIES"
        ).contains(rememberedId)
        val categoryToOpen = RegleListeCatalogue.categorieAOuvrir(
            directId,
            if (firstVisitThisLaunch) "__new__" else null,
            rememberedId,
            rememberedLocked
        )
        activity.runOnUiThread {
            loadCategoriesResult(demandedAbsent, requestedAtEnd, visible, categoryToOpen)
        }
    }
}

private fun SeriesPage.loadCategoriesResult(
    demandedAbsent: Boolean,
    requestedExternalId: String?,
    categories: List<CatalogCategory>,
    categoryIdToOpen: String?
) {
    // The page may have been released while the worker ran; nothing is touched then.
    if (released) return
    // The request is only cancelled if it is still the one that was looked up; a newer request set
    // meanwhile is kept.
    if (demandedAbsent && requestedExternalId == pendingInitialExternalId) {
        pendingInitialExternalId = null
        // The remembered last item is forgotten only when it points at the missing series.
        if (prefs.getString("last_item_$stateProviderKey", null) == requestedExternalId) {
            prefs.edit().remove("last_item_$stateProviderKey").apply()
        }
        val target = initialExternalId
        if (!target.isNullOrBlank()) {
            pendingHistoryFocus = false
            Toast.makeText(
                activity, Tr.t("Cette série n'est plus au catalogue"), Toast.LENGTH_LONG
            ).show()
        }
    }
    // Display names are uppercased in the current locale; the ids used below come from the
    // unmodified list.
    this.categories = categories.map { it.copy(name = it.name.uppercase(Tr.locale())) }
    // categoryIndex is offset by one: 0 selects no category (null), n selects categories[n - 1].
    // Example: id found at position 0 (favourites) gives index 1 and
    // resetSeries("__quavolix_local_favorites__"); an unknown id gives 0 and resetSeries(null).
    val targetIndex = categoryIdToOpen?.let { target ->
        categories.indexOfFirst { it.externalId == target }.takeIf { it >= 0 }?.plus(1)
    }
    categoryIndex = targetIndex ?: 0
    SeriesFiltresKt.updateCategoryLabel(this)
    resetSeries(categories.getOrNull(categoryIndex - 1)?.externalId)
}

fun SeriesPage.loadMoreSeries(reset: Boolean = false) {
    // Only one page request runs at a time, and none after a short page has marked the end.
    if (released || loadingMore || !hasMore) return
    // Generation, category, year and offset are captured now, because the page may be reset before
    // the worker finishes.
    val generation = listGeneration
    val category = currentCategoryId
    val year = currentYear
    val offsetBrut = rawOffset
    loadingMore = true
    worker.execute {
        val raw = runCatching {
            if (category == "__quavolix_local_favorites__") {
                // Favourites are paged locally with the same 80-item window as the repository.
                favoriteSeries(year).drop(offsetBrut).take(80)
            } else {
                repository.seriesBatchLatest(
                    profile, category, year,
                    80, offsetBrut, currentSort
                )
            }
        }.onFailure { e ->
            com.quavolix.app.messages.Erreurs.noter("series", "lire une page de séries", e)
        }.getOrDefault(emptyList())
        // Titres des vignettes via l'index des titres.
        val titresPage = TitresListes.series(raw.map { it.externalId to repository.displayTitle(it) })
        // Liste vide dès la première page : compte des séries de l'abonnement.
        val total = if (raw.isEmpty() && offsetBrut == 0) {
            runCatching {
                repository.seriesCount(profile, null, null)
            }.onFailure { e ->
                com.quavolix.app.messages.Erreurs.noter(
                    "series", "compter les séries de l'abonnement", e
                )
            }.getOrNull()
        } else null
        activity.runOnUiThread {
            // A stale page (list reset or category changed) is discarded; resetSeries has already
            // cleared loadingMore for the new list.
            if (released || generation != listGeneration || category != currentCategoryId) return@runOnUiThread
            loadingMore = false
            // The offset advances by the raw page size, including duplicates skipped below, so it
            // tracks rows read from the source.
            rawOffset += raw.size
            // Une page pleine laisse supposer une page suivante.
            hasMore = raw.size == 80
            // Items already shown are not added twice when pages overlap.
            val knownIds = series.asSequence().map { it.externalId }.toCollection(HashSet())
            for (item in raw) if (item.externalId !in knownIds) series.add(item)
            titresVignettes.putAll(titresPage)
            seriesAdapter?.notifyDataSetChanged()
            // Série demandée : on la sélectionne et, si elle n'est pas encore
            // chargée, on avance de page en page (12 pages au plus).
            val target = pendingInitialExternalId
            if (target != null) {
                val position = series.indexOfFirst {
                    it.externalId == target
                }
                when {
                    // Found: the request is consumed and this return skips the default selection
                    // and top-up logic below.
                    position >= 0 -> {
                        pendingInitialExternalId = null
                        selectedIndex = position
                        grid.setSelection(position)
                        renderSelectedSeriesIfNeeded(true)
                        grid.post { focusGridOrPlayback() }
                        return@runOnUiThread
                    }
                    else -> {
                        if (hasMore) {
                            // The page cap counts every page read since the last reset: pages 1 to
                            // 12 are tried, so at most 960 series are scanned before giving up.
                            targetPagesRead += 1
                            if (targetPagesRead < 12) {
                                // loadingMore was cleared just above, so this recursive call
                                // passes the guard.
                                loadMoreSeries(reset = false)
                                return@runOnUiThread
                            }
                        }
                        // Série introuvable : on abandonne la recherche.
                        pendingInitialExternalId = null
                        pendingHistoryFocus = false
                    }
                }
            }
            // With no items and no further pages, the list is shown as empty and no selection is
            // made.
            if (series.isEmpty() && !hasMore) {
                clearDetails(
                    FilmsSeriesVidesApresChangement.texteVide(
                        total,
                        Tr.t(
                            if (currentCategoryId == "__new__") "Aucune série ajoutée ces 15 derniers jours"
                            else "Aucune série dans cette liste"
                        ),
                        Tr.f(
                            "Les séries de cet abonnement se chargeront au prochain démarrage, ou avec %1\$s › Mettre à jour maintenant.",
                            CheminReglages.ici(DestinationReglage.ABONNEMENTS)
                        )
                    )
                )
                return@runOnUiThread
            } else if (series.isNotEmpty()) {
                val indexValide = selectedIndex in series.indices
                // target is still non-null after an abandoned search, so selection returns to the
                // first item in that case too.
                if (reset || target != null || !indexValide) {
                    selectedIndex = 0
                    grid.setSelection(0)
                    renderSelectedSeriesIfNeeded(true)
                }
            }
            // One-shot: focus moves to the grid only if the category selector still has it, i.e.
            // the user has not moved elsewhere.
            if (arriveeSurGrille && series.isNotEmpty()) {
                arriveeSurGrille = false
                if (categorySelect.isFocused) grid.post { focusGridAfterLoad() }
            }
            // Keeps loading until at least 20 items are shown or the source is exhausted, so the
            // grid is not left nearly empty after deduplication.
            if (series.size < 20 && hasMore) loadMoreSeries()
        }
    }
}

private fun SeriesPage.focusGridAfterLoad() {
    // Rechecked because this runs posted, after the state may have changed.
    if (released || !categorySelect.isFocused || series.isEmpty()) return
    grid.requestFocus()
    // Position courante, bornée à la liste.
    grid.setSelection(selectedIndex.coerceIn(0, series.lastIndex))
}

private fun SeriesPage.focusGridOrPlayback() {
    if (released) return
    // Opening on a requested series either focuses its playback entry or just the grid, depending
    // on focusPlaybackOnOpen.
    if (focusPlaybackOnOpen) {
        SeriesEpisodesKt.focusHistoryPlayback(this)
    } else {
        grid.requestFocus()
    }
}

fun SeriesPage.yearOf(item: CatalogItem): String? = AnneesEtAjouts.anneeDe(item.year, item.name)

fun SeriesPage.loadYears(category: String?) {
    // The generation is bumped before submitting, so any earlier year result still in flight is
    // ignored.
    yearGeneration += 1
    val updatedGeneration = yearGeneration
    try {
        worker.execute {
            val choices = runCatching {
                if (category == "__quavolix_local_favorites__") {
                    // Favourite years are counted locally: each year found among favourites
                    // becomes one YearCount, sorted by year string, descending.
                    favoriteSeries(null).mapNotNull { yearOf(it) }
                        .groupingBy { it }.eachCount()
                        .map { (year, count) -> SeriesRepository.YearCount(year, count) }
                        .sortedByDescending { it.year }
                } else {
                    repository.years(profile, category)
                }
            }.onFailure {
                Erreurs.noter("series", "lire les années", it)
            }.getOrDefault(emptyList())
            activity.runOnUiThread { applyYearChoices(updatedGeneration, category, choices) }
        }
    } catch (e: RejectedExecutionException) {
        // Tâche refusée par l'exécuteur : les années ne sont pas rechargées.
    }
}

private fun SeriesPage.applyYearChoices(
    generation: Int,
    category: String?,
    choices: List<SeriesRepository.YearCount>
) {
    // Results for an older request or another category are dropped.
    if (released || generation != yearGeneration || category != currentCategoryId) return
    yearChoices = choices
    currentYear?.let { selected ->
        if (choices.isEmpty() || choices.none { it.year == selected }) {
            currentYear = null
            SeriesFiltresKt.updateYearLabel(this)
            resetSeries(category)
        }
    }
}

fun SeriesPage.rememberCategory(categoryId: String?) {
    // Apply et non commit : l'écriture ne bloque pas le fil principal.
    prefs.edit().putString(lastCategoryPrefKey, categoryId ?: "").apply()
    BackupCoordinator.schedule(activity)
}

fun SeriesPage.refletAfficheCalyne() {
    val courant = refletCalyne ?: return
    // Grid children only exist for visible rows, so the child index is the position minus
    // firstVisiblePosition; an off-screen selection returns early.
    val tuile = grid.getChildAt(selectedIndex - grid.firstVisiblePosition)?.tag as? PosterTile
        ?: return
    courant.choisir(tuile.poster, series.getOrNull(selectedIndex)?.imageUrl)
}

fun SeriesPage.repaintTile(index: Int) {
    val tile = grid.getChildAt(index - grid.firstVisiblePosition)?.tag as? PosterTile ?: return
    // The tile shows as selected when it is the current index, and as focused only while the grid
    // itself has focus.
    tile.paintState(index == selectedIndex, index == selectedIndex && grid.hasFocus())
}

fun SeriesPage.requestMoreIfNeeded(index: Int) {
    // Prefetches once the index is within 8 of the end; with 80 items, index 72 triggers it.
    if (index >= series.size - 8) loadMoreSeries()
}

fun SeriesPage.resetSeries(category: String?) {
    // The new generation makes results from page and count tasks already started for the previous
    // list be discarded.
    listGeneration += 1
    currentCategoryId = category
    rawOffset = 0
    loadingMore = false
    hasMore = true
    targetPagesRead = 0
    selectedIndex = 0
    renderedSeriesId = null
    menuReturnFocus = categorySelect
    series.clear()
    // Vignettes de l'ancienne liste.
    titresVignettes.clear()
    // A fresh adapter is attached for every reset instead of reusing the old one.
    seriesAdapter = SeriesAdapter().also { grid.adapter = it }
    clearDetails(Tr.t("Chargement des séries…"))
    // Les années ne sont relues qu'au changement de catégorie.
    if (category != yearsCategoryId) {
        yearsCategoryId = category
        loadYears(category)
    }
    val year = currentYear
    val generation = listGeneration
    worker.execute {
        // The count runs in parallel with the first page and is tagged with this generation.
        countSeries(category, year, generation)
    }
    // The guards in loadMoreSeries pass because loadingMore and hasMore were just reset.
    loadMoreSeries(reset = true)
}

private fun SeriesPage.countSeries(category: String?, year: String?, generation: Int) {
    // Compte accessoire, calculé hors du fil principal.
    val count = runCatching {
        if (category == "__quavolix_local_favorites__") favoriteSeries(year).size
        else repository.seriesCount(profile, category, year)
    }.onFailure {
        Erreurs.noter("series", "compter les séries", it)
    }.getOrDefault(0)
    activity.runOnUiThread { showSeriesCount(generation, category, count) }
}

private fun SeriesPage.showSeriesCount(generation: Int, category: String?, count: Int) {
    // Same staleness check as the page loader, so a late count never overwrites the badge of
    // another list.
    if (released || generation != listGeneration || category != currentCategoryId) return
    seriesCountBadge.text = count.toString()
}

fun SeriesPage.retourDepuisGrille(): Boolean {
    // Back from the grid either jumps to the first title, when the rule asks for it, or hands
    // focus to the category selector; it is always reported as handled.
    if (series.isNotEmpty() && RegleListeCatalogue.retourDepuisGrille(selectedIndex) == RegleListeCatalogue.Retour.PREMIER_TITRE) {
        selectedIndex = 0
        grid.setSelection(0)
        renderSelectedSeriesIfNeeded(true)
        grid.requestFocus()
    } else {
        categorySelect.requestFocus()
    }
    return true
}
