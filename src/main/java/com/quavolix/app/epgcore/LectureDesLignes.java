/*
 * Maps each provider line to the rank whose programs it shows and to those programs, and finds
 * each line's end time the same way. ordre builds a line's ranks: its own id, then its alias from
 * propres, then its versions, with duplicates removed. lire reads every line's own id through the
 * callback, then reads only the remaining sibling ranks of lines that are still empty, and finally
 * walks each line's ranks to keep the first one with programs. fins walks the same order over a
 * map of end times that is already built.
 */
package com.quavolix.app.epgcore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function1;
import unnamed.CollectionExtensions;
import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EmptyMapSentinel;
import unnamed.IterableUtils;
import unnamed.ArrayUtils;

/**
 * Lecture pure du guide : attache chaque ligne du fournisseur au rang dont viennent ses émissions
 * et à ces émissions.
 *
 * <p>Une émission se cherche d'abord au rang propre de la ligne ; à défaut (le guide l'ignore),
 * elle vient du premier autre rang de la ligne, alias puis versions, qui en émet une.
 */
public final class LectureDesLignes {

    public static final LectureDesLignes INSTANCE = new LectureDesLignes();

    private LectureDesLignes() {}

    /**
     * Les émissions de chaque ligne. Les rangs propres de toutes les lignes se lisent en un seul
     * appel ; les autres rangs des lignes restées sans émission se lisent en un second, seulement
     * s'il en reste à lire.
     */
    public final <T> Map<String, GuideDeLaLigne<T>> lire(
            List<LigneDuGuide> lignes,
            Map<String, String> propres,
            Function1<? super List<String>, ?> rencontre
    ) {
        // Own ids are gathered first so that one callback call covers all lines; duplicates are
        // removed before the call.
        List<String> ids = new ArrayList<>(IterableUtils.collectionSizeOrDefault(lignes, 10));
        for (LigneDuGuide ligne : lignes) {
            ids.add(ligne.getId());
        }
        Map<String, List<T>> propresLus =
                (Map<String, List<T>>) rencontre.invoke(CollectionUtils.toList(CollectionUtils.toSet(ids)));

        // A line goes on to the second read only when its own list is missing or empty.
        List<LigneDuGuide> aChercher = new ArrayList<>();
        for (LigneDuGuide ligne : lignes) {
            List<T> propre = propresLus.get(ligne.getId());

            if (propre == null || propre.isEmpty()) {
                aChercher.add(ligne);
            }
        }

        List<String> sours = new ArrayList<>();
        for (LigneDuGuide ligne : aChercher) {
            // Dropping the first rank skips the line's own id, which the first read already
            // covered.
            CollectionExtensions.addAll(sours, CollectionUtils.drop(ordre(ligne, propres), 1));
        }

        // A sibling that is itself a line and already got programs in the first read is not read
        // again. Example: lines A (versions [B]) and B; the first read returns three programs for
        // B, so A goes on to this step, B is already known, and aLire stays empty.
        List<String> toutesSes = new ArrayList<>();
        for (String soeur : sours) {
            List<T> propre = propresLus.get(soeur);

            if (propre == null || propre.isEmpty()) {
                toutesSes.add(soeur);
            }
        }

        List<String> aLire = CollectionUtils.toList(CollectionUtils.toSet(toutesSes));
        // With nothing left to read, the callback is not called a second time.
        Map<String, List<T>> sourLue = aLire.isEmpty()
                ? (Map<String, List<T>>) EmptyMapSentinel.INSTANCE
                : (Map<String, List<T>>) rencontre.invoke(aLire);

        Map<String, GuideDeLaLigne<T>> resultat = new LinkedHashMap<>();
        for (LigneDuGuide ligne : lignes) {
            // For each rank the first-read list wins, and the second-read list is used only when
            // that one is missing or empty. The first rank with programs becomes the source, so in
            // the example A maps to (B, three programs). A line with no programs on any rank is
            // left out.
            for (String rang : ordre(ligne, propres)) {
                List<T> propre = propresLus.get(rang);
                List<T> emissions = propre == null ? (List<T>) EmptyList.INSTANCE : propre;

                if (emissions.isEmpty()) {
                    List<T> heritees = sourLue.get(rang);
                    emissions = heritees == null ? (List<T>) EmptyList.INSTANCE : heritees;
                }

                if (!emissions.isEmpty()) {
                    resultat.put(ligne.getId(), new GuideDeLaLigne<>(rang, emissions));
                    break;
                }
            }
        }

        return resultat;
    }

    /**
     * La fin de chaque ligne : la première fin connue en suivant l'ordre de ses rangs. Une ligne
     * dont aucun rang n'a de fin est absente du résultat.
     */
    public final Map<String, Long> fins(
            List<LigneDuGuide> lignes,
            Map<String, String> propres,
            Map<String, Long> finPar
    ) {
        Map<String, Long> resultat = new LinkedHashMap<>();

        for (LigneDuGuide ligne : lignes) {
            for (String rang : ordre(ligne, propres)) {
                Long fin = finPar.get(rang);

                if (fin != null) {
                    resultat.put(ligne.getId(), fin);
                    break;
                }
            }
        }

        return resultat;
    }

    /**
     * Le rang propre, suivi de l'alias s'il existe, puis des versions. Les rangs identiques
     * disparaissent : déclarer son propre rang comme alias ne compte qu'une fois.
     */
    public final List<String> ordre(LigneDuGuide ligne, Map<String, String> propres) {
        List<String> rangs = CollectionUtils.toList(CollectionUtils.toSet(CollectionUtils.plus(CollectionUtils.plus(
                ArrayUtils.listOf(ligne.getId()),
                ArrayUtils.listOfNotNull(propres.get(ligne.getId()))),
                ligne.getVersions())));
        return rangs;
    }
}
