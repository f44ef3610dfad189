/*
 * Holds the section names as untranslated French strings. CheminReglages compares them as
 * identifiers and also hands them to translation as text. Two ordered lists give the sections for
 * each kind of device: nine for the phone, and the TV list, which also carries the advanced
 * settings.
 */
package com.quavolix.app.cheminreglages;

import java.util.List;

import unnamed.CollectionUtils;
import unnamed.ArrayUtils;

/**
 * Les noms de rubrique, écrits en un seul endroit.
 *
 * Indépendance de plateforme : ce fichier ne connaît ni Android ni l'écran.
 */
public final class NomsRubriques {
    /** La page d'accueil elle-même — la racine de tout chemin. */
    public static final String REGLAGES = "Réglages";

    public static final String MES_ABONNEMENTS = "Mes abonnements";
    public static final String MA_LICENCE = "Ma licence";
    public static final String COMPTES_ET_CLES = "Comptes et clés";
    public static final String REGLAGES_AVANCES = "Réglages avancés";

    public static final String LECTURE_ET_SON = "Lecture et son";

    public static final String LANGUE_SOUS_TITRES = "Langue et sous-titres";

    public static final String CHAINES_FILMS_SERIES = "Chaînes, films et séries";

    public static final String GUIDE_TV = "Guide TV";

    public static final String AFFICHAGE = "Affichage";

    public static final String FAMILLE = "Famille";

    public static final String AIDE_ET_SAUVEGARDE = "Aide et sauvegarde";

    public static final NomsRubriques INSTANCE = new NomsRubriques();

    /** Les neuf rubriques du téléphone, dans l'ordre. */
    private static final List<String> TELEPHONE = ArrayUtils.listOf(new String[]{
        MES_ABONNEMENTS,
        COMPTES_ET_CLES,
        LECTURE_ET_SON,
        LANGUE_SOUS_TITRES,
        CHAINES_FILMS_SERIES,
        GUIDE_TV,
        AFFICHAGE,
        FAMILLE,
        AIDE_ET_SAUVEGARDE
    });

    /** Les rubriques de la télé : celles du téléphone, plus les réglages avancés. */
    private static final List<String> TV = CollectionUtils.plus(TELEPHONE, REGLAGES_AVANCES);

    private NomsRubriques() {}

    /**
     * Returns the same list object on every call. REGLAGES and MA_LICENCE appear in neither list.
     */
    public final List<String> getTELEPHONE() {
        return TELEPHONE;
    }

    /**
     * REGLAGES_AVANCES appears only in this list, which matches rubrique: it never returns that
     * section when telephone is true.
     */
    public final List<String> getTV() {
        return TV;
    }
}
