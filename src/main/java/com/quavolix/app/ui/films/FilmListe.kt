/*
 * Extension functions on FilmPage that load the film catalogue into a paged grid, doing the reads
 * on a worker and the results on the UI thread. loadCategories picks the categories and the one to
 * open. applyCategories then calls resetFilms, which bumps listGeneration, clears the shared lists
 * and starts a count and the first page of 80. Every worker reply returns through runOnUiThread
 * and is dropped if the page was released or its generation or category is no longer current, so a
 * reply for an earlier category never reaches the grid. Fetched groups are merged by display key.
 * A requested external id keeps pages loading until the film is found or twelve pages have been
 * read.
 */
package com.quavolix.app.ui.films

import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.catalog.DirectList
import com.quavolix.app.catalog.FilmsSeriesVidesApresChangement
import com.quavolix.app.catalog.FirstVisit
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.film.FilmRepository
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.titres.TitresListes
import com.quavolix.app.ui.catalogue.AnneesEtAjouts
import com.quavolix.app.ui.catalogue.RegleListeCatalogue
import com.quavolix.app.ui.common.PosterTile
import kotlin.Triple
import unnamed.VersionEntries
import java.util.Locale
import java.util.concurrent.RejectedExecutionException

internal fun FilmPage.addedSeconds(added: String?) = AnneesEtAjouts.ajoutEnSecondes(added)

/**
 * The part of the key before '|' is the title. cleAffichee maps the key to a display key, using
 * the keys already seen for that title. If that display key already has a row, the group is merged
 * into that row and its own key points to the same index. Otherwise it becomes a new row. Keys
 * starting with "id:" are never recorded per title, so they are never offered as siblings for
 * later keys.
 */
internal fun FilmPage.appendGroups(groups: List<FilmRepository.FilmGroup>) {
    groups.forEach { group ->
        val title = group.key.substringBefore('|')
        val displayKey = FilmVersionRules.cleAffichee(group.key, clesParTitre[title].orEmpty())
        val existing = displayKey?.let(groupIndexes::get)
        if (existing == null) {
            groupIndexes[group.key] = films.size
            if (!group.key.startsWith("id:")) clesParTitre.getOrPut(title) { mutableListOf() } += group.key
            films += group
        } else {
            groupIndexes[group.key] = existing
            films[existing] = repository.mergeGroups(films[existing], group)
        }
    }
    adapter?.notifyDataSetChanged()
}

/**
 * Counts for a list or category that has since been replaced are ignored.
 */
private fun FilmPage.updateFilmCountBadge(generation: Int, categoryId: String?, count: Int) {
    if (!released && generation == listGeneration && categoryId == currentCategoryId)
        filmCountBadge.text = count.toString()
}

/**
 * This only pulls focus when the category selector still holds it. The selection is clamped, so
 * selectedIndex 30 with 10 films selects 9.
 */
private fun FilmPage.focusGridSelection() {
    if (!released && categorySelect.isFocused && films.isNotEmpty()) {
        grid.requestFocus()
        grid.setSelection(selectedIndex.coerceIn(0, films.lastIndex))
    }
}

/**
 * Uses its own yearGeneration counter. If the chosen year is no longer among the new choices, the
 * year filter is cleared, and the list is reloaded when rebuildList is set.
 */
private fun FilmPage.applyYearChoices(generation: Int, categoryId: String?, result: List<FilmRepository.YearCount>, rebuildList: Boolean) {
    if (released || generation != yearGeneration || categoryId != currentCategoryId) return
    yearChoices = result
    val selectedYear = currentYear ?: return
    if (result.any { it.year == selectedYear }) return

    currentYear = null
    updateYearLabel()
    if (rebuildList) resetFilms(categoryId)
}

internal fun FilmPage.loadCategories() {
    worker.execute { loadCategoriesNow() }
}

/**
 * Runs on the worker. It is only a first visit when no external id was requested. The first visit
 * clears the pending id, so no earlier film is searched for. If reading the categories fails, the
 * list still holds the favorites entry, which always comes first.
 */
private fun FilmPage.loadCategoriesNow() {
    val requestedExternal = initialExternalId
    val hasRequestedExternal = !requestedExternal.isNullOrBlank()
    val firstVisit = !hasRequestedExternal && FirstVisit.firstThisLaunch("MOVIE|$stateProviderKey")
    if (firstVisit) pendingInitialExternalId = null
    val favoritesCategory = CatalogCategory("__quavolix_local_favorites__", Tr.t("♥ Favoris"))
    val loadedCategories = runCatching { repository.categories(profile) }
        .onFailure { Erreurs.noter("films", "lire les catégories", it) }
        .getOrDefault(emptyList())
    val cachedCategories = listOf(favoritesCategory) + loadedCategories
    val initialExternal = pendingInitialExternalId
    val initialExternalLookup = initialExternal?.let { externalId ->
        runCatching { repository.findByExternalId(profile, externalId) }
            .onFailure { Erreurs.noter("films", "chercher le film demandé", it) }
    }
    val initialExternalItem = initialExternalLookup?.getOrNull()
    // La recherche a abouti sans trouver le film demandé
    val initialExternalMissing = initialExternalLookup?.isSuccess == true && initialExternalItem == null
    // The search-result list is placed right after favorites, and only when an id was both
    // requested and found.
    val qualifiedDirectId = if (hasRequestedExternal && initialExternalItem != null)
        DirectList.idFor(initialExternalItem.externalId)
    else null
    val categories = qualifiedDirectId?.let { directId ->
        listOf(cachedCategories.first(), CatalogCategory(directId, Tr.t("Résultat de la recherche"))) +
            cachedCategories.drop(1)
    } ?: cachedCategories
    val rememberedCategory = prefs.getString(lastCategoryPrefKey, null)
    // The rule receives the direct list, "__new__" on a first visit, the remembered category, and
    // whether that category is parentally locked.
    val categoryToOpen = RegleListeCatalogue.categorieAOuvrir(
        qualifiedDirectId,
        if (firstVisit) "__new__" else null,
        rememberedCategory,
        rememberedCategory != null &&
            rememberedCategory in ParentalLock.lockedLists(activity, repository.providerKey(profile), "MOVIE"),
    )

    activity.runOnUiThread {
        applyCategories(
            initialItemMissing = initialExternalMissing,
            externalId = initialExternal,
            list = categories,
            initialCategoryId = categoryToOpen,
        )
    }
}

/**
 * When the lookup succeeded but found nothing, and the same id is still pending, the pending id
 * and the matching last_item preference are dropped so that dead id is not searched for again.
 */
private fun FilmPage.applyCategories(initialItemMissing: Boolean, externalId: String?, list: List<CatalogCategory>, initialCategoryId: String?) {
    if (released) return
    if (initialItemMissing && pendingInitialExternalId == externalId) {
        pendingInitialExternalId = null
        if (prefs.getString("last_item_$stateProviderKey", null) == externalId)
            prefs.edit().remove("last_item_$stateProviderKey").apply()
    }

    categories = list.map { it.copy(name = it.name.uppercase(Tr.locale())) }
    // categoryIndex is one more than the list position, and 0 means no category. Found at position
    // 2 gives 3. Not found gives 0, which becomes categoryId null on the next line.
    categoryIndex = initialCategoryId?.let { id -> list.indexOfFirst { it.externalId == id }.takeIf { it >= 0 }?.plus(1) } ?: 0
    val categoryId = categoryIndex.takeIf { it > 0 }?.let { list[it - 1].externalId }
    updateCategoryLabel()
    resetFilms(categoryId)
    loadYears(categoryId, rebuildList = false)
    loadLanguages()
}

/**
 * The state is captured now so the worker uses the request-time values. loadingMore blocks
 * duplicate requests until the UI reply or resetFilms clears it.
 */
internal fun FilmPage.loadMoreFilms(resetSelection: Boolean = false) {
    if (released || loadingMore || !hasMore) return
    val generation = listGeneration
    val categoryId = currentCategoryId
    val year = currentYear
    val offset = rawOffset
    loadingMore = true
    worker.execute { fetchFilmPage(offset, categoryId, year, generation, resetSelection) }
}

/**
 * Favorites are paged locally with drop/take, matching the repository's batch of 80.
 */
private fun FilmPage.fetchFilmPage(offset: Int, categoryId: String?, year: String?, generation: Int, resetSelection: Boolean) {
    val items = runCatching {
        if (categoryId == "__quavolix_local_favorites__")
            favoriteFilms(year).drop(offset).take(80)
        else
            repository.filmBatchLatest(profile, categoryId, year, 80, offset, currentLanguage, currentSort)
    }.onFailure {
        Erreurs.noter("films", "lire une page de films", it)
    }.getOrDefault(emptyList())
    val groups = repository.groupFilms(items, profile)
    val titresSurPage = TitresListes.films(groups.map { group ->
        val versionEntries = ArrayList<String>(group.versions.size)
        group.versions.forEach { version -> VersionEntries.addTo(version, versionEntries) }
        Triple(group.key, versionEntries, group.title)
    })
    // Première page vide : total de l'abonnement, pour expliquer le vide
    val totalAuTypeTrouve = (items.isEmpty() && offset == 0).let { aucuneSelection ->
        if (!aucuneSelection) null
        else runCatching { repository.filmCount(profile, null, null) }
            .onFailure { Erreurs.noter("films", "compter les films de l'abonnement", it) }
            .getOrNull()
    }
    activity.runOnUiThread {
        // A stale reply returns before loadingMore is cleared, but resetFilms has already cleared
        // it for the new list.
        if (released || generation != listGeneration || categoryId != currentCategoryId) return@runOnUiThread
        loadingMore = false
        rawOffset += items.size
        // A full page of 80 suggests more may follow. A short page ends the paging.
        hasMore = items.size == 80
        titresVignettes.putAll(titresSurPage)
        appendGroups(groups)
        val externalId = pendingInitialExternalId
        if (externalId != null) {
            val foundIndex = films.indexOfFirst { group -> group.versions.any { it.item.externalId == externalId } }
            if (foundIndex >= 0) {
                pendingInitialExternalId = null
                selectedIndex = foundIndex
                grid.setSelection(foundIndex)
                renderSelectedFilmIfNeeded(true)
                grid.post { focusGrid() }
                return@runOnUiThread
            }
            // targetPagesRead counts the pages read while searching. It reaches 12 on the twelfth
            // page, so at most 960 items are scanned before giving up.
            if (hasMore && ++targetPagesRead < 12) {
                loadMoreFilms()
                return@runOnUiThread
            }
            pendingInitialExternalId = null
        }
        if (films.isEmpty() && !hasMore) {
            val message = if (currentCategoryId == "__new__") "Aucun film ajouté ces 15 derniers jours" else "Aucun film dans cette liste"
            clearDetails(FilmsSeriesVidesApresChangement.texteVide(totalAuTypeTrouve, Tr.t(message), Tr.f("Les films de cet abonnement se chargeront au prochain démarrage, ou avec %1\$s › Mettre à jour maintenant.", CheminReglages.ici(DestinationReglage.ABONNEMENTS))))
            return@runOnUiThread
        }
        // A non-null externalId here means it was not found. That case, an explicit reset, or an
        // out-of-range selection all return the selection to the first film.
        if (films.isNotEmpty() && (resetSelection || externalId != null || selectedIndex !in films.indices)) {
            selectedIndex = 0
            grid.setSelection(0)
            renderSelectedFilmIfNeeded(true)
        }
        if (arriveeSurGrille && films.isNotEmpty()) {
            arriveeSurGrille = false
            if (categorySelect.isFocused) grid.post { focusGridSelection() }
        }
        // Grouping can fold a page of 80 into fewer rows, so fetching continues until at least 20
        // rows exist or the data runs out.
        if (films.size < 20 && hasMore) loadMoreFilms()
    }
}

/**
 * RejectedExecutionException is swallowed when the worker no longer takes tasks. Any other failure
 * is rethrown.
 */
internal fun FilmPage.loadYears(categoryId: String?, rebuildList: Boolean) {
    val generation = ++yearGeneration
    runCatching {
        worker.execute {
        val choices = runCatching {
            if (categoryId == "__quavolix_local_favorites__")
                // Favorite years are counted locally, newest first. Items with no year are
                // skipped.
                favoriteFilms(null).mapNotNull { yearOf(it) }.groupingBy { it }.eachCount()
                    .map { (year, count) -> FilmRepository.YearCount(year, count) }
                    .sortedByDescending { it.year }
            else repository.years(profile, categoryId, currentLanguage)
        }.onFailure { Erreurs.noter("films", "lire les années", it) }.getOrDefault(emptyList())
        activity.runOnUiThread { applyYearChoices(generation, categoryId, choices, rebuildList) }
        }
    }.onFailure { if (it !is RejectedExecutionException) throw it }
}

private fun FilmPage.focusGrid() {
    if (!released) {
        if (focusPlaybackOnOpen) focusFirstPlayButton()
        else grid.requestFocus()
    }
}

/**
 * Grid children are indexed from the first visible position. An off-screen selection gives no
 * child, and nothing is done.
 */
internal fun FilmPage.refletAfficheCalyne() {
    val env = refletCalyne ?: return
    val vignette = grid.getChildAt(selectedIndex - grid.firstVisiblePosition)?.tag as? PosterTile ?: return
    val url = films.getOrNull(selectedIndex)?.imageUrl
    env.choisir(vignette.poster, url)
}

internal fun FilmPage.rememberCategory(categoryId: String?) {
    // A null category is stored as an empty string.
    prefs.edit().putString(lastCategoryPrefKey, categoryId.orEmpty()).apply()
    BackupCoordinator.schedule(activity)
}

internal fun FilmPage.repaintTile(position: Int) {
    // The child index is relative to the first visible position, as in refletAfficheCalyne.
    val tile = grid.getChildAt(position - grid.firstVisiblePosition)?.tag as? PosterTile ?: return
    tile.paintState(
        position == selectedIndex,
        position == selectedIndex && grid.hasFocus(),
    )
}

internal fun FilmPage.requestMoreIfNeeded(position: Int) {
    // Prefetches near the end. With 80 films, position 72 triggers a load.
    if (position >= films.size - 8) loadMoreFilms()
}

/**
 * Incrementing listGeneration makes every reply still pending for the old list stale. The grid
 * gets a fresh adapter, and the count runs alongside the first page.
 */
internal fun FilmPage.resetFilms(categoryId: String?) {
    listGeneration++
    currentCategoryId = categoryId
    rawOffset = 0
    loadingMore = false
    hasMore = true
    targetPagesRead = 0
    completedVersionKeys.clear()
    selectedIndex = 0
    renderedGroupKey = null
    menuReturnFocus = categorySelect
    films.clear()
    titresVignettes.clear()
    groupIndexes.clear()
    clesParTitre.clear()
    FilmAdapter().also {
        grid.adapter = it
        adapter = it
    }
    clearDetails(Tr.t("Chargement des films…"))
    val year = currentYear
    val generation = listGeneration
    worker.execute { countFilms(categoryId, year, generation) }
    loadMoreFilms(resetSelection = true)
}

/**
 * On failure the badge shows 0.
 */
private fun FilmPage.countFilms(categoryId: String?, year: String?, generation: Int) {
    val count = runCatching {
        if (categoryId == "__quavolix_local_favorites__") favoriteFilms(year).size
        else repository.filmCount(profile, categoryId, year, currentLanguage)
    }.onFailure {
        Erreurs.noter("films", "compter les films", it)
    }.getOrDefault(0)
    activity.runOnUiThread { updateFilmCountBadge(generation, categoryId, count) }
}

/**
 * Always returns true, so the back key is consumed either way.
 */
internal fun FilmPage.retourDepuisGrille(): Boolean {
    if (films.isNotEmpty() && RegleListeCatalogue.retourDepuisGrille(selectedIndex) == RegleListeCatalogue.Retour.PREMIER_TITRE) {
        selectedIndex = 0
        grid.setSelection(0)
        renderSelectedFilmIfNeeded(true)
        grid.requestFocus()
    } else categorySelect.requestFocus()
    return true
}

internal fun FilmPage.yearOf(item: CatalogItem) = AnneesEtAjouts.anneeDe(item.year, item.name)

/**
 * Runs on the worker. Stored favorite ids are resolved through findByExternalId and passed through
 * organize. They are then filtered by year and sorted newest-added first, with ties broken by name
 * regardless of case.
 */
internal fun FilmPage.favoriteFilms(year: String?): List<CatalogItem> {
    return repository.organize(profile, favoriteStore.items(CatalogKind.MOVIE) { externalId: String ->
        repository.findByExternalId(profile, externalId)
    })
        .filter { year == null || yearOf(it) == year }
        .sortedWith(compareByDescending<CatalogItem> { addedSeconds(it.added) }
            .thenBy { it.name.lowercase(Locale.ROOT) })
}
