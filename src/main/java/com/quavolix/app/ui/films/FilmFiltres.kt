/*
 * Extension functions on FilmPage that run the film list's filter bar: genre, language, year and
 * sort. Each selector puts an "all" entry first, mapped to null or to an empty id. On a pick it
 * stores the value, refreshes the label, clears pendingInitialExternalId and calls resetFilms for
 * the category. Genre and language picks also call loadYears. Background work goes through worker
 * and touches the page only on the UI thread while it is not released.
 */
package com.quavolix.app.ui.films

import android.view.View

import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.calyne.grille.EnTeteCalyne
import com.quavolix.app.ui.common.CalyneCatalogue
import com.quavolix.app.ui.common.choisirCategorie
import com.quavolix.app.ui.common.choisirFiltre
import com.quavolix.app.ui.settings.OrganizationMenu

import java.util.concurrent.RejectedExecutionException

internal fun FilmPage.requestMenuFocus(returnView: View) {
    menuReturnFocus = returnView
    // The view and the current selectedIndex are recorded before onRequestMenuFocus runs, so they
    // are in place when the menu takes focus.
    focusNavigation.remember("MENU_RETURN", returnView, selectedIndex)
    onRequestMenuFocus()
}

internal fun FilmPage.loadLanguages() {
    // If the worker refuses the task, RejectedExecutionException is swallowed and languageChoices
    // keeps its previous value.
    try {
        worker.execute {
            // A failed lookup is logged through Erreurs.noter and becomes an empty list, so
            // showLanguageSelector then uses its "no language recognised" prompt.
            val result = runCatching { repository.languages(profile) }
            result.exceptionOrNull()?.let { Erreurs.noter("films", "lire les langues", it) }
            val languages = result.getOrDefault(emptyList())
            activity.runOnUiThread {
                // Results that arrive after the page is released are dropped.
                if (!released) languageChoices = languages
            }
        }
    } catch (e: RejectedExecutionException) {
    }
}

internal fun FilmPage.updateYearLabel() {
    yearSelect.text = "${currentYear ?: Tr.t("Année")}  ▾"
}

internal fun FilmPage.updateLanguageLabel() {
    languageSelect.text = "${currentLanguage ?: Tr.t("Langue")}  ▾"
}

internal fun FilmPage.updateCategoryLabel() {
    // Index 0 or below is the leading "all films" entry, and index n maps to categories[n - 1].
    // For example, index 2 shows categories[1], and an out-of-range index gives an empty name.
    val selectedName = if (categoryIndex <= 0) Tr.t("Tous les films").uppercase(Tr.locale()) else categories.getOrNull(categoryIndex - 1)?.name.orEmpty()
    categorySelect.text = Tr.f("Genre : %1\$s  ▾", selectedName)
    titreRangeeCalyne?.text = EnTeteCalyne.nomRangee(selectedName)
}

internal fun FilmPage.affichePx() = CalyneCatalogue.affiche(ui)

internal fun FilmPage.sortLabel(): String = CalyneCatalogue.etiquetteTri(currentSort)

internal fun FilmPage.showCategorySelector() {
    // This entry has an empty externalId and sits at index 0, which is why chooseCategory turns a
    // blank id into null and the label code subtracts one.
    val all = CatalogCategory("", Tr.t("Tous les films").uppercase(Tr.locale()))
    choisirCategorie(
        activity,
        ui,
        this::filmText,
        listOf(all) + categories,
        onChoice = { index, category -> chooseCategory(index, category) },
        genreParental = "MOVIE",
        cleFournisseur = repository.providerKey(profile),
        indexCourant = { categoryIndex }
    )
}

internal fun FilmPage.showLanguageSelector() {
    val prompt = if (languageChoices.isEmpty()) Tr.t("Langue  ·  aucune langue reconnue") else Tr.t("Langue")
    choisirFiltre(
        activity,
        ui,
        this::filmText,
        prompt,
        listOf(Tr.t("Toutes les langues")) + languageChoices.map { "${it.code}   (${it.count})" },
        listOf(null) + languageChoices.map { it.code },
        appliquer = { language ->
            currentLanguage = language
            // The first label pairs with null, so "all languages" clears the filter. Films are
            // then reset and years reloaded for the same category.
            updateLanguageLabel()
            pendingInitialExternalId = null
            resetFilms(currentCategoryId)
            loadYears(currentCategoryId, true)
        },
        boutonFiltre = languageSelect,
        valeurCourante = { currentLanguage }
    )
}

internal fun FilmPage.showYearSelector() {
    val prompt = if (yearChoices.isEmpty()) Tr.t("Année  ·  aucune année connue") else Tr.t("Année")
    choisirFiltre(
        activity,
        ui,
        this::filmText,
        prompt,
        listOf(Tr.t("Toutes les années")) + yearChoices.map { "${it.year}   (${it.count})" },
        listOf(null) + yearChoices.map { it.year },
        appliquer = { year ->
            currentYear = year
            // A year pick rebuilds the films but does not reload the year list.
            updateYearLabel()
            pendingInitialExternalId = null
            resetFilms(currentCategoryId)
        },
        boutonFiltre = yearSelect,
        valeurCourante = { currentYear }
    )
}

internal fun FilmPage.chooseCategory(index: Int, category: CatalogCategory) {
    if (released) return
    categoryIndex = index
    updateCategoryLabel()
    // Un identifiant vide désigne « tous les films ».
    val categoryId = category.externalId.takeUnless { it.isBlank() }
    // For the "all" entry, rememberCategory receives null.
    rememberCategory(categoryId)
    pendingInitialExternalId = null
    resetFilms(categoryId)
    loadYears(categoryId, true)
    categorySelect.requestFocus()
}

internal fun FilmPage.showSortSelector() {
    CalyneCatalogue.choisirTri(activity, ui, currentSort) { sort ->
        currentSort = sort
        // The sort is stored per provider under "sort_" plus stateProviderKey, using the enum
        // name.
        prefs.edit().putString("sort_" + stateProviderKey, sort.name).apply()
        triSelect.text = sortLabel()
        triSelect.requestFocus()
        pendingInitialExternalId = null
        resetFilms(currentCategoryId)
    }
}

internal fun FilmPage.showCategoryMenu() {
    // With index 0, getOrNull(-1) gives null, so the menu opens for "all films" with a null
    // categoryId. On change it reloads categories only if the page is not released.
    val category = categories.getOrNull(categoryIndex - 1)
    OrganizationMenu.forCategory(
        activity = activity,
        profile = profile,
        kind = CatalogKind.MOVIE,
        categoryId = category?.externalId,
        categoryName = category?.name ?: Tr.t("Tous les films").uppercase(Tr.locale()),
        onChanged = {
            if (!released) loadCategories()
        }
    )
}
