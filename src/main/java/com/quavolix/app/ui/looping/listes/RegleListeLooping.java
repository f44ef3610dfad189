/*
 * Stateless navigation rules for the Looping lists. They cover wrap-around stepping, when to read
 * the next page, the progress label, title length, when the ring needs filling and how an item's
 * info line is joined. ligneInfos hands its parts to ligne, which drops empty segments before
 * joining.
 */
package com.quavolix.app.ui.looping.listes;

import java.util.ArrayList;
import java.util.List;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.StringUtils;

/**
 * Règle de navigation (sans View, testable) des listes du Looping :
 * taille de page, moment de lire la suite, avancement affiché et
 * garniture de l'anneau.
 */
public final class RegleListeLooping {

    public static final RegleListeLooping INSTANCE = new RegleListeLooping();

    /** Taille d'une page affichée. */
    public static final int TAILLE_PAGE = 80;

    /** Nombre d'entrées restantes à partir duquel on lit la suite. */
    public static final int PRECHARGE = 10;

    /** Nombre minimal d'entrées. */
    public static final int MIN_ENTREES = 20;

    /** Délai du genre, en millisecondes. */
    public static final long DELAI_GENRE_MS = 350;

    private RegleListeLooping() {
    }

    /** Le prochain index (boucle en fin de liste). */
    public int suivant(int index, int taille) {
        // An empty or negative size gives 0, and index 79 of 80 wraps to 0. A negative index keeps
        // Java's remainder sign, so -2 with size 80 gives -1.
        if (taille <= 0) return 0;
        return (index + 1) % taille;
    }

    /** L'avancement d'une rubrique : aucun sans état courant, sinon la rubrique. */
    public String avancement(String courant, String rubrique) {
        // getClass() throws NullPointerException on a null rubrique, even when courant is null and
        // the result would be null.
        rubrique.getClass();
        return courant == null ? null : rubrique;
    }

    /** Le titre dépasse-t-il 90 caractères. */
    public boolean titreLong(String titre) {
        titre.getClass();
        // The test is strict, so a 90-character title is not long.
        return titre.length() > 90;
    }

    /** L'anneau est-il à garnir. */
    public boolean anneauAFaire(int ciblage, int index, int nbEntrees) {
        // With ciblage 30, index 20 and 9 entries, 29 <= 29, so the ring must be filled.
        return ciblage - 1 <= index + nbEntrees;
    }

    /** Faut-il lire la suite de la page. */
    public boolean doitLireSuite(int index, int taille, boolean phaseZapeo, boolean derniere) {
        // With a TAILLE_PAGE of 80, reading starts once index reaches 70, only in the Zapéo phase
        // and never on the last page.
        return phaseZapeo && !derniere && index >= taille - PRECHARGE;
    }

    /**
     * La ligne d'infos de l'item : titre, sous-titre, genres (joints par
     * des virgules) et durée.
     */
    public String ligneInfos(String titre, String sousTitre, List<String> genres, String duree) {
        // Only titre skips the null checks; a null titre is dropped by ligne.
        sousTitre.getClass();
        genres.getClass();
        duree.getClass();
        return ligne(ArrayUtils.listOf(new String[]{titre, sousTitre,
                CollectionUtils.joinToString(genres, ", ", null, null, null, 62), duree}));
    }

    /** Les segments présents (non vides) joints par « · ». */
    public String ligne(List<String> parties) {
        List<String> gardees = new ArrayList<>(IterableUtils.collectionSizeOrDefault(parties, 10));
        for (String partie : parties) {
            // Null and blank segments are skipped, so Film, an empty sub-title, [Drame, Action]
            // and 1h30 give Film · Drame, Action · 1h30.
            if (partie != null && !StringUtils.isBlank(partie)) {
                gardees.add(partie);
            }
        }
        return CollectionUtils.joinToString(gardees, " · ", null, null, null, 62);
    }
}
