/*
 * Turns a settings destination into the title path shown on a settings screen. rubrique picks the
 * section name from NomsRubriques, and for APPAREIL the choice depends on whether the device is a
 * phone. chemin passes the root and the section through Tr and joins them with the › separator.
 * When the section is the root itself, the path collapses to the root alone. ici uses the phone
 * flag stored by setTelephone, so that setter should run before ici is relied on; until then the
 * flag is false.
 */
package com.quavolix.app.cheminreglages;

import com.quavolix.app.i18n.Tr;

import unnamed.ErreurImpossible;
import unnamed.ThemeColors;
import unnamed.EqualsUtil;

/**
 * Le «chemin» affiché en titre dans chaque écran de réglage : `Réglages › Rubrique`,
 * par exemple `Réglages › Affichage`. La rubrique vient du sélecteur {@link DestinationReglage},
 * et les libellés de {@link NomsRubriques}.
 *
 * Indépendance de plateforme : ce fichier ne connaît ni Android ni l'écran. Il traduit un
 * réglage en libellé ; c'est tout.
 */
public final class CheminReglages {
    /**
     * Vrai sur un téléphone : le réglage de l'appareil s'y range sous « Mes abonnements », et sous
     * « Réglages avancés » ailleurs.
     */
    public static volatile boolean telephone;
    public static final CheminReglages INSTANCE = new CheminReglages();

    private CheminReglages() {}

    /** Indique si l'app tourne sur un téléphone. */
    public static final void setTelephone(boolean telephone) {
        // The field is static and volatile, so a value set through INSTANCE is seen by ici on any
        // thread.
        CheminReglages.telephone = telephone;
    }

    public static final boolean getTelephone() {
        return telephone;
    }

    /** Chemin affiché pour un réglage. La racine ne se répète pas : pas de `Réglages › Réglages`. */
    public static final String chemin(DestinationReglage destination, boolean telephone) {
        String rubrique = rubrique(destination, telephone);
        // The comparison happens before translation, against the untranslated constant. LICENCE
        // yields REGLAGES, so its path is only the translated root.
        if (EqualsUtil.areEqual(rubrique, NomsRubriques.REGLAGES)) {
            return Tr.INSTANCE.t(NomsRubriques.REGLAGES);
        }
        Tr tr = Tr.INSTANCE;
        // With telephone false, APPAREIL gives the translated forms of Réglages, the › separator
        // and Réglages avancés. With telephone true, its section becomes Mes abonnements instead.
        return ThemeColors.concat(tr.t(NomsRubriques.REGLAGES), " \u203A ", tr.t(rubrique));
    }

    /**
     * Rubrique d'un réglage, telle qu'on la connaît sur cet appareil.
     *
     * La licence renvoie à {@link NomsRubriques#REGLAGES}, la page d'accueil elle-même.
     */
    public static final String rubrique(DestinationReglage destination, boolean telephone) {
        switch (destination) {
            case LICENCE:
                return NomsRubriques.REGLAGES;
            case ABONNEMENTS:
            case CONNEXIONS:
                return NomsRubriques.MES_ABONNEMENTS;
            case CATALOGUE:
                return NomsRubriques.CHAINES_FILMS_SERIES;
            case APPARENCE:
                return NomsRubriques.AFFICHAGE;
            case SOUS_TITRES:
                return NomsRubriques.LANGUE_SOUS_TITRES;
            case LECTURE_SON:
                return NomsRubriques.LECTURE_ET_SON;
            case GUIDE:
                return NomsRubriques.GUIDE_TV;
            case FAMILLE:
                return NomsRubriques.FAMILLE;
            case SAUVEGARDE:
            case RAPPORTS:
                return NomsRubriques.AIDE_ET_SAUVEGARDE;
            case APPAREIL:
                // Le téléphone n'a pas de « Réglages avancés » : l'appareil s'y règle dans « Mes abonnements ».
                if (telephone) {
                    return NomsRubriques.MES_ABONNEMENTS;
                }
                return NomsRubriques.REGLAGES_AVANCES;
            case CLE_TMDB:
            case CLE_OPENSUBTITLES:
                return NomsRubriques.COMPTES_ET_CLES;
            default:
                // Every current constant has a case, so a new constant must get one here or it
                // ends in this branch; the null return follows lever.
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    /** Chemin affiché selon l'appareil courant. */
    public static final String ici(DestinationReglage destination) {
        // Unlike chemin and rubrique, this reads the stored flag rather than taking a parameter.
        return chemin(destination, telephone);
    }
}
