/*
 * Settings page that lists three organisation links and a status line for the TMDB key, built by
 * remplir through the section helper inherited from PageRubrique. Each link gets a
 * ClicRubriqueCallback bound to this page; the static lien methods forward to private ouvrir
 * methods, which push a new page onto the frame and return Unit.INSTANCE. Chaînes, Films and Séries all
 * open PageOrganisation and differ only in the CatalogKind passed, while the key line opens
 * PageComptesCles.
 */
package com.quavolix.app.telephone.reglages;

import android.widget.LinearLayout;

import com.quavolix.app.catalog.CatalogKind;
import com.quavolix.app.i18n.Tr;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.Icone;
import com.quavolix.app.telephone.cadre.RegleTheme;

import unnamed.ClicRubriqueCallback;
import unnamed.ArrayUtils;
import kotlin.Unit;
import unnamed.StringUtils;

/**
 * Le groupe « Chaînes, films et séries » : mène à l'organisation des chaînes, des films
 * et des séries, et montre l'état de la clé TMDB des fiches.
 */
public final class PageChainesFilmsSeries extends PageRubrique {

    public PageChainesFilmsSeries(CadreTelephone cadre) { super(cadre); }

    /**
     * Colour and shape are fixed per instance and returned unchanged by the getters below.
     */
    private final int couleur = RegleTheme.Rubrique.INSTANCE.getFILMS();
    private final Icone.Forme forme = Icone.Forme.CATALOGUE;

    @Override public int getCouleur() { return couleur; }
    @Override public Icone.Forme getForme() { return forme; }
    /**
     * The title is translated on every call rather than stored like the colour.
     */
    @Override public String getTitre() { return Tr.INSTANCE.t("Chaînes, films et séries"); }

    @Override
    public void remplir() {
        Tr tr = Tr.INSTANCE;

        // The three links share the same subtitle and differ only in label and callback byte.
        section(tr.t("Organisation"), ArrayUtils.listOf(new LinearLayout[]{
                Lignes.INSTANCE.lien(getKit(), tr.t("Chaînes"), tr.t("Ordre et listes masquées"), null, new ClicRubriqueCallback(this, (byte) 0)),
                Lignes.INSTANCE.lien(getKit(), tr.t("Films"), tr.t("Ordre et listes masquées"), null, new ClicRubriqueCallback(this, (byte) 1)),
                Lignes.INSTANCE.lien(getKit(), tr.t("Séries"), tr.t("Ordre et listes masquées"), null, new ClicRubriqueCallback(this, (byte) 2))
        }));

        // Fiches TMDB : la clé se règle dans Comptes et clés ; on ne dit ici que l'état.
        String cle = getReglages().tmdbApiKey();
        // A null key, or one for which StringUtils.isBlank holds, counts as missing; the key itself is never
        // shown, only one of two fixed texts.
        String etat = (cle == null || StringUtils.isBlank(cle)) ? tr.t("Clé TMDB : pas de clé") : tr.t("Clé TMDB : enregistrée");
        // Clicking the status line leads to the page where the key is actually entered, since this
        // page cannot edit it.
        section(tr.t("Fiches"), ArrayUtils.listOf(Lignes.INSTANCE.lien(
                getKit(), etat,
                tr.t("Les fiches des films et séries (résumés, acteurs, photos) viennent de TMDB. La clé se règle dans Comptes et clés."),
                null,
                new ClicRubriqueCallback(this, (byte) 3)
        )));
    }

    /** Appelé par le lien « Films ». */
    public static Unit lienFilms(PageChainesFilmsSeries pageChainesFilmsSeries) {
        return ouvrirFilms(pageChainesFilmsSeries);
    }

    /** Appelé par le lien « Chaînes ». */
    public static Unit lienChaines(PageChainesFilmsSeries pageChainesFilmsSeries) {
        return ouvrirLive(pageChainesFilmsSeries);
    }

    /** Appelé par le lien de la clé TMDB. */
    public static Unit lienComptes(PageChainesFilmsSeries pageChainesFilmsSeries) {
        return ouvrirComptes(pageChainesFilmsSeries);
    }

    /** Appelé par le lien « Séries ». */
    public static Unit lienSeries(PageChainesFilmsSeries pageChainesFilmsSeries) {
        return ouvrirSeries(pageChainesFilmsSeries);
    }

    private static final Unit ouvrirLive(PageChainesFilmsSeries pageChainesFilmsSeries) {
        // A new PageOrganisation is created on every click, here for live channels; the film and
        // series openers differ only in the kind they pass.
        pageChainesFilmsSeries.getCadre().ouvrir(new PageOrganisation(pageChainesFilmsSeries.getCadre(), CatalogKind.LIVE));
        return Unit.INSTANCE;
    }

    private static final Unit ouvrirFilms(PageChainesFilmsSeries pageChainesFilmsSeries) {
        pageChainesFilmsSeries.getCadre().ouvrir(new PageOrganisation(pageChainesFilmsSeries.getCadre(), CatalogKind.MOVIE));
        return Unit.INSTANCE;
    }

    private static final Unit ouvrirSeries(PageChainesFilmsSeries pageChainesFilmsSeries) {
        pageChainesFilmsSeries.getCadre().ouvrir(new PageOrganisation(pageChainesFilmsSeries.getCadre(), CatalogKind.SERIES));
        return Unit.INSTANCE;
    }

    private static final Unit ouvrirComptes(PageChainesFilmsSeries pageChainesFilmsSeries) {
        pageChainesFilmsSeries.getCadre().ouvrir(new PageComptesCles(pageChainesFilmsSeries.getCadre()));
        return Unit.INSTANCE;
    }
}
