/*
 * Applies the Calyne look to film and series detail pages when that theme is on, and returns at
 * once otherwise. Each page's views are gathered into HabillageFicheCalyne.Vues and styled. A
 * breadcrumb of section and category name is then set on the detail panel, and info pills are
 * built from the page's detail state if one is loaded. The pill methods are public as well and can
 * be called on their own with a newer state.
 */
package com.quavolix.app.ui.calyne.fiche;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavolix.app.catalog.CatalogCategory;
import com.quavolix.app.fiche.EtatFicheFilm;
import com.quavolix.app.fiche.EtatFicheSerie;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.ui.common.AppTheme;
import com.quavolix.app.ui.common.UiKit;
import com.quavolix.app.ui.films.FilmPage;
import com.quavolix.app.ui.series.SeriesPage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.EmptyList;
import kotlin.ranges.IntRange;
import kotlin.collections.IntIterator;
import unnamed.CollectionUtils;
import unnamed.ArrayUtils;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.StringUtils;
import unnamed.EqualsUtil;

public final class BrancherFicheCalyneKt {

    public static final void habillerFicheCalyne(FilmPage ecran) {
        if (!AppTheme.INSTANCE.getCalyne()) return;
        UiKit ui = ecran.getUi$app();
        View panneau = ecran.getPanneauFiche$app();
        ImageView image = ecran.getDetailImage$app();
        ImageView affiche = ecran.getPosterFiche$app();
        TextView titre = ecran.getDetailTitle$app();
        TextView resume = ecran.getDetailOverview$app();
        // Films pass both the meta row and the tech row as text lines; series pass only the meta
        // row.
        List lignes = ArrayUtils.toList(new View[]{ecran.getDetailMeta$app(), ecran.getModernTechRow$app()});

        // Parents des vues de la section acteurs
        Iterable vuesActeurs = ecran.getActorsSectionViews$app();
        ArrayList parents = new ArrayList<>();
        for (View vue : (Iterable<View>) vuesActeurs) {
            ViewParent parent = vue.getParent();
            View parentVue = parent instanceof View ? (View) parent : null;
            if (parentVue != null) {
                parents.add(parentVue);
            }
        }

        // Enfants de chaque parent distinct
        Iterable parentsDistincts = CollectionUtils.toList(CollectionUtils.toMutableSet(parents));
        // Parents are deduplicated, then every child of each one is gathered. This styles the
        // whole rows that hold the actor views, including siblings that are not actor views
        // themselves.
        ArrayList acteurs = new ArrayList<>();
        for (View vue : (Iterable<View>) parentsDistincts) {
            ViewGroup groupe = vue instanceof ViewGroup ? (ViewGroup) vue : null;
            Iterable enfants;
            if (groupe != null) {
                IntRange indices = MathUtils.until(0, groupe.getChildCount());
                ArrayList liste = new ArrayList<>(IterableUtils.collectionSizeOrDefault(indices, 10));
                enfants = liste;
                IntIterator iterateur = indices.iterator();
                while (iterateur.hasNext()) {
                    liste.add(groupe.getChildAt(iterateur.nextInt()));
                }
            } else {
                // A parent that is not a ViewGroup contributes no children.
                enfants = null;
            }
            if (enfants == null) {
                enfants = EmptyList.INSTANCE;
            }
            CollectionUtils.addAll(acteurs, enfants);
        }

        HabillageFicheCalyne.INSTANCE.habiller(ui, new HabillageFicheCalyne.Vues(
                panneau, image, affiche, titre, resume, lignes, acteurs));
        // The breadcrumb falls back to the translated "Tous les films" when no category is
        // selected or categoryName$app returns null.
        String idCat = ecran.getCurrentCategoryId$app();
        String nomCat = idCat != null ? ecran.categoryName$app(idCat) : null;
        if (nomCat == null) nomCat = Tr.INSTANCE.t("Tous les films");
        HabillageFicheCalyne.INSTANCE.chemin(ecran.getPanneauFiche$app(),
                RegleFicheCalyne.INSTANCE.chemin(Tr.INSTANCE.t("Films"), nomCat));
        EtatFicheFilm fiche = ecran.etatFilm();
        // Pills are only built once the page has film state; otherwise this call styles the page
        // without them.
        if (fiche != null) pastillesFicheCalyne(ecran, fiche);
    }

    public static final void pastillesFicheCalyne(FilmPage ecran, EtatFicheFilm fiche) {
        if (!AppTheme.INSTANCE.getCalyne()) return;
        // Languages are joined with a middle-dot separator, and a blank result becomes null so it
        // is passed like any other absent value.
        String toutesLangues = CollectionUtils.joinToString(fiche.getLangues(), " · ", null, null, null, 62);
        String langues = StringUtils.isBlank(toutesLangues) ? null : toutesLangues;
        // Pill order is year, duration, first genre, best quality, languages, rating;
        // RegleFicheCalyne.pastilles decides what is kept.
        List pastilles =
                RegleFicheCalyne.INSTANCE.pastilles(ArrayUtils.toList(new String[]{fiche.getAnnee(), fiche.getDuree(), fiche.getPremierGenre(), fiche.getMeilleureQualite(), langues, fiche.getNote()}));
        HabillageFicheCalyne.INSTANCE.pastilles(ecran.getUi$app(), ecran.getPanneauFiche$app(), pastilles);
    }

    public static final void pastillesFicheCalyne(SeriesPage ecran, EtatFicheSerie fiche) {
        if (!AppTheme.INSTANCE.getCalyne()) return;
        // Series pills are year, seasons, episodes, first genre and rating, with no quality or
        // languages.
        List pastilles =
                RegleFicheCalyne.INSTANCE.pastilles(ArrayUtils.toList(new String[]{fiche.getAnnee(), fiche.getSaisonsTexte(), fiche.getEpisodesTexte(), fiche.getPremierGenre(), fiche.getNote()}));
        HabillageFicheCalyne.INSTANCE.pastilles(ecran.getUi$app(), ecran.getPanneauFiche$app(), pastilles);
    }

    public static final void habillerFicheCalyne(SeriesPage ecran) {
        if (!AppTheme.INSTANCE.getCalyne()) return;
        // Unlike films, the actor section views are passed as they are, not replaced by the
        // children of their parents.
        HabillageFicheCalyne.INSTANCE.habiller(ecran.getUi$app(), new HabillageFicheCalyne.Vues(
                ecran.getPanneauFiche$app(), ecran.getDetailImage$app(), ecran.getPosterFiche$app(),
                ecran.getDetailTitle$app(), ecran.getDetailOverview$app(),
                ArrayUtils.listOf(ecran.getDetailMeta$app()), ecran.getActorsSectionViews$app()));
        String idCat = ecran.getCurrentCategoryId$app();
        String nomCat = null;
        // The name is looked up in the categories list by external id, taking the first match. No
        // id, no match or a null name all fall back to "Toutes les séries".
        if (idCat != null) {
            // Première catégorie dont l'identifiant externe correspond
            Iterator<CatalogCategory> iterator = ecran.getCategories$app().iterator();
            Object item = null;
            while (iterator.hasNext()) {
                Object next = iterator.next();
                if (EqualsUtil.areEqual(((CatalogCategory) next).getExternalId(), idCat)) {
                    item = next;
                    break;
                }
            }
            CatalogCategory cat = (CatalogCategory) item;
            nomCat = cat != null ? cat.getName() : null;
            if (nomCat == null) nomCat = Tr.INSTANCE.t("Toutes les séries");
        } else {
            nomCat = Tr.INSTANCE.t("Toutes les séries");
        }
        HabillageFicheCalyne.INSTANCE.chemin(ecran.getPanneauFiche$app(),
                RegleFicheCalyne.INSTANCE.chemin(Tr.INSTANCE.t("Séries"), nomCat));
        EtatFicheSerie fiche = ecran.etatSerie();
        // Same rule as for films: pills are built only once series state exists.
        if (fiche != null) pastillesFicheCalyne(ecran, fiche);
    }
}
