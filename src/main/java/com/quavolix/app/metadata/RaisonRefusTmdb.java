/*
 * Builds a one-line French explanation of how a TMDB match turned out. raison checks the cases in
 * order: a retained candidate, no candidates, no candidate with the same title, and finally
 * same-title candidates whose year did not fit. Title equality is decided by
 * CorrespondanceTmdb.titreIdentique, and titles are shown after TitleCleaner.normalize, so the
 * message reflects the comparison that was actually made.
 */
package com.quavolix.app.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ApostropheTransform;
import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.CollectionExtensions;
import unnamed.ThemeColors;

public final class RaisonRefusTmdb {

    public static final RaisonRefusTmdb INSTANCE = new RaisonRefusTmdb();

    private RaisonRefusTmdb() {
    }

    /**
     * Rend [errorText] entre apostrophes.
     */
    public static CharSequence quoter(final String errorText) {
        return entreApostrophes(errorText);
    }

    private static final CharSequence entreApostrophes(final String erreur) {
        // A char plus a String concatenates, so "x" gives "'x'" and a null argument gives
        // "'null'".
        return '\'' + erreur + '\'';
    }

    /**
     * Explique en une phrase la fiche retenue ou la raison du refus des candidats.
     *
     * @param titre le titre cherché.
     * @param annees les années possibles, peut être vide.
     * @param candidats les candidats trouvés.
     * @param retenu le candidat retenu, ou null.
     */
    public final String raison(final String titre, final List<Integer> annees,
                               final List<CorrespondanceTmdb.Candidat> candidats,
                               final CorrespondanceTmdb.Candidat retenu) {
        // A retained candidate takes precedence over every other case; its year part is empty text
        // when the year is null.
        if (retenu != null) {
            long id = retenu.getId();
            Integer annee = retenu.getAnnee();
            return ThemeColors.concat("retenue : fiche n° ", id, annee != null ? ThemeColors.concat(" (", annee.intValue(), ")") : "");
        }
        if (candidats.isEmpty()) {
            return "aucun résultat";
        }
        // Collects the candidates whose title matches; whether any exist decides between the
        // title-mismatch and the year-mismatch messages.
        List<CorrespondanceTmdb.Candidat> identiques = new ArrayList<>();
        Iterator<CorrespondanceTmdb.Candidat> it = candidats.iterator();
        while (it.hasNext()) {
            CorrespondanceTmdb.Candidat candidat = it.next();
            if (CorrespondanceTmdb.INSTANCE.titreIdentique(titre, candidat)) {
                identiques.add(candidat);
            }
        }
        if (identiques.isEmpty()) {
            Iterable<CorrespondanceTmdb.Candidat> premiers = CollectionUtils.take(candidats, 3);
            ArrayList<String> titres = new ArrayList<>();
            Iterator<CorrespondanceTmdb.Candidat> it2 = premiers.iterator();
            while (it2.hasNext()) {
                CorrespondanceTmdb.Candidat premier = it2.next();
                // Both the title and the original title of each candidate are gathered, so either
                // one can appear in the message.
                CollectionExtensions.addAll(titres, ArrayUtils.listOfNotNull(new String[]{premier.getTitre(),
                        premier.getTitreOriginal()}));
            }
            ArrayList normalises = new ArrayList(IterableUtils.collectionSizeOrDefault(titres, 10));
            for (String str : titres) {
                normalises.add(TitleCleaner.INSTANCE.normalize(str));
            }
            // The normalised titles go through B0 and y0 before being joined, since two different
            // raw titles can normalise to the same text.
            List distincts = CollectionUtils.toList(CollectionUtils.toMutableSet(normalises));
            String separateur = ", ";
            return ThemeColors.concat("titre différent : '", TitleCleaner.INSTANCE.normalize(titre), "' ≠ ", CollectionUtils.joinToString(distincts, separateur, null, null, new ApostropheTransform((byte) 0), 30));
        }
        ArrayList anneesIdentiques = new ArrayList(IterableUtils.collectionSizeOrDefault(identiques, 10));
        Iterator it3 = identiques.iterator();
        while (it3.hasNext()) {
            Integer annee2 = ((CorrespondanceTmdb.Candidat) it3.next()).getAnnee();
            // String.valueOf on a null Integer gives "null", so an unknown year is shown as "?"
            // instead.
            String texte = String.valueOf(annee2);
            if (annee2 == null) {
                texte = "?";
            }
            anneesIdentiques.add(texte);
        }
        String anneesTexte = CollectionUtils.joinToString(anneesIdentiques, ", ", null, null, null, 62);
        // With no wanted year the message says the year is unknown; otherwise it lists the
        // same-title years and the wanted years joined by " ou ".
        return annees.isEmpty() ? ThemeColors.concat("plusieurs films au même titre (années ", anneesTexte, "), année inconnue") : ThemeColors.concat("année trop éloignée : plusieurs films au même titre (années ", anneesTexte, "), aucun à 1 an près de ", CollectionUtils.joinToString(annees, " ou ", null, null, null, 62));
    }
}
