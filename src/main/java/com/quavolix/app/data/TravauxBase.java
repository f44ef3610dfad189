/*
 * Holds fixed French labels for data-writing jobs (subscriptions, TV catalogue, film and series
 * catalogues, sheets, episodes, the guide, smart organisation and restoration), exposed as public
 * string constants on a single shared instance.
 */
package com.quavolix.app.data;

public final class TravauxBase {
    /**
     * INSTANCE is the only instance; the private constructor below stops any other from being
     * created.
     */
    public static final TravauxBase INSTANCE = new TravauxBase();

    private TravauxBase() {
    }

    /**
     * Each label reads "area : action", so labels for the same area share the text before the
     * colon and differ only in the action after it.
     */
    public static final String ABONNEMENTS = "Abonnements : écriture";
    public static final String ACTEURS_ORPHELINS = "Acteurs sans fiche : effacement";
    /**
     * The TV catalogue labels cover start, failure, cancellation, writing, erasing, housekeeping
     * and publishing steps as separate constants.
     */
    public static final String CATALOGUE_TV_ANNULATION = "Catalogue TV : annulation";
    public static final String CATALOGUE_TV_DEBUT = "Catalogue TV : début";
    public static final String CATALOGUE_TV_ECHEC = "Catalogue TV : échec";
    public static final String CATALOGUE_TV_ECRITURE = "Catalogue TV : écriture";
    public static final String CATALOGUE_TV_EFFACEMENT = "Catalogue TV : effacement";
    public static final String CATALOGUE_TV_MENAGE = "Catalogue TV : ménage";
    public static final String CATALOGUE_TV_PUBLICATION = "Catalogue TV : publication";
    /**
     * Sheets and episodes get labels of their own, apart from the catalogue-wide writing and
     * erasing labels below.
     */
    public static final String EPISODES_TMDB = "Épisodes TMDB : écriture";
    public static final String FICHE_FILM = "Fiche film : écriture";
    public static final String FICHE_SERIE = "Fiche série : écriture";
    /**
     * Film and series catalogues follow the same pattern: writing, erasing, index and withdrawn
     * items, each a distinct constant.
     */
    public static final String FILMS_ECRITURE = "Catalogue films : écriture";
    public static final String FILMS_EFFACEMENT = "Catalogue films : effacement";
    public static final String FILMS_INDEX = "Catalogue films : index";
    public static final String FILMS_RETIRES = "Catalogue films : films retirés";
    /**
     * The guide has the largest group, covering migration, merging, switching, resetting,
     * retention and database storage.
     */
    public static final String GUIDE_ANCIEN = "Guide : ancien rangement";
    public static final String GUIDE_BASCULE = "Guide : bascule";
    public static final String GUIDE_CHOISI = "Guide : guide choisi";
    public static final String GUIDE_ECRITURE = "Guide : écriture";
    public static final String GUIDE_EFFACEMENT = "Guide : effacement";
    public static final String GUIDE_FENETRE = "Guide : taille à la fenêtre";
    public static final String GUIDE_FUSION = "Guide : fusion";
    public static final String GUIDE_LIENS = "Guide : chaînes liées";
    public static final String GUIDE_MIGRATION = "Guide : migration";
    public static final String GUIDE_OUBLI = "Guide : guide oublié";
    public static final String GUIDE_RANGEMENT = "Guide : rangement de la base";
    public static final String GUIDE_REINITIALISATION = "Guide : réinitialisation";
    public static final String GUIDE_RETENTION = "Guide : ménage du jour";
    public static final String ORGANISATION = "Organisation intelligente : écriture";
    /**
     * Both restoration labels share the "Restauration" prefix although their constant names start
     * with SAUVEGARDE.
     */
    public static final String SAUVEGARDE_ABONNEMENTS = "Restauration : abonnements";
    public static final String SAUVEGARDE_FICHES = "Restauration : fiches";
    public static final String SERIES_ECRITURE = "Catalogue séries : écriture";
    public static final String SERIES_EFFACEMENT = "Catalogue séries : effacement";
    public static final String SERIES_EPISODES = "Fiche série : épisodes";
    public static final String SERIES_INDEX = "Catalogue séries : index";
    public static final String SERIES_RETIREES = "Catalogue séries : séries retirées";
}
