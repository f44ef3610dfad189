/*
 * Draws a film sheet's extras panel: the trailer strip when videos exist, and the related-titles
 * row. The row is rebuilt only when its key list changes. It holds the key list in the page's
 * rangeeDessinee. A click on a row tile opens that title's film page, but only if the page still
 * wants the same sheet.
 */
package com.quavolix.app.ui.films;

import android.app.Activity;

import com.quavolix.app.MainActivity;
import com.quavolix.app.bandeannonce.ExtrasPanneau;
import com.quavolix.app.fiche.EtatFicheFilm;
import com.quavolix.app.fiche.TitreFiche;
import com.quavolix.app.hote.NavigationKt;
import com.quavolix.app.hote.PagesCatalogueKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.EqualsUtil;
import unnamed.IterableUtils;
import kotlin.Unit;
import unnamed.ArrayUtils;

public final class FilmExtrasKt {

    // N'ouvre le titre choisi que si la fiche voulue est toujours celle de la rangée.
    private static Unit openRowTitle(String itemKey, FilmPage page, int index) {
        // The key is captured when the row is drawn. If the page has moved on to another sheet, a
        // late click does nothing.
        if (EqualsUtil.areEqual(itemKey, page.getFicheVoulue$app())) {
            // A null title, which titreDeLaRangee may return, opens nothing.
            String title = page.getDonneesFiche$app().titreDeLaRangee(index);
            if (title != null) {
                ouvrirFicheFilm(page, title);
            }
        }
        return Unit.INSTANCE;
    }

    public static final void dessinerExtras(FilmPage page, EtatFicheFilm fiche) {
        // With no videos, montrerBande is not called.
        if (!fiche.getVideos().isEmpty()) {
            page.getExtras$app().montrerBande(fiche.getVideos(), page.getPosterFiche$app());
        }
        // Clés de la rangée : sa fiche, son titre puis les ids de ses titres ; rien à refaire
        // si elles n'ont pas changé.
        ArrayList<String> ids = new ArrayList<>(IterableUtils.collectionSizeOrDefault(fiche.getRangee(), 10));
        for (TitreFiche titre : fiche.getRangee()) {
            ids.add(titre.getId());
        }
        // Film f, row title "Saga" and title ids a and b give ["f", "Saga", "a", "b"]. Matching what was last
        // drawn means the row is left as is.
        List<String> cles = CollectionUtils.plus(ArrayUtils.listOf(fiche.getId(), fiche.getRangeeTitre()), ids);
        if (cles.equals(page.getRangeeDessinee$app())) {
            return;
        }
        // Stored before drawing, so a later call with the same content returns early.
        page.setRangeeDessinee$app(cles);
        // Captured now so each click handler compares against the sheet this row was built for.
        String voulu = fiche.getId();
        ExtrasPanneau panneau = page.getExtras$app();
        ArrayList<Pair> rangee = new ArrayList<>(IterableUtils.collectionSizeOrDefault(fiche.getRangee(), 10));
        for (TitreFiche titre : fiche.getRangee()) {
            rangee.add(new Pair(titre.getTitre(), titre.getImage()));
        }
        panneau.montrerRangee(fiche.getRangeeTitre(), rangee, index -> openRowTitle(voulu, page, (Integer) index));
    }

    private static final void ouvrirFicheFilm(FilmPage page, String titre) {
        Activity activity = page.getActivity$app();
        // Outside a MainActivity nothing opens.
        MainActivity mainActivity = activity instanceof MainActivity ? (MainActivity) activity : null;
        if (mainActivity == null) {
            return;
        }
        // The origin is recorded first, then the films page is shown for the chosen title.
        NavigationKt.rememberOrigin(mainActivity);
        PagesCatalogueKt.showFilmsPage(mainActivity, true, titre, true);
    }
}
