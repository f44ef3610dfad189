/*
 * Builds a readable log of one TMDB search. Callers add lines in order through abime, acteurs and
 * essai, and may also record the years used and a reason the search stopped. texte then assembles
 * everything into one block. Candidate lists are summarised by resultats, which shows the count
 * and at most the first three candidates.
 */
package com.quavolix.app.metadata;

import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.StringUtils;

public final class TraceRechercheTmdb {
    /**
     * Reason the search was stopped, or null while it was not.
     */
    private String coupure;
    private final java.util.ArrayList<java.lang.String> lignes = new java.util.ArrayList<>();
    /**
     * Starts empty and is replaced only by a non-empty list, so an empty call never erases years
     * already recorded.
     */
    private java.util.List<java.lang.Integer> annees = EmptyList.INSTANCE;

    private final java.lang.CharSequence quoteText(java.lang.String str) {
        return "'" + str + "'";
    }

    /**
     * A missing title prints as '?' and a missing year as 'année ?', for example 'Alien' / '?'
     * (1979).
     */
    private final java.lang.CharSequence describeCandidat(CorrespondanceTmdb.Candidat candidat) {
        java.lang.String anneeTexte;
        java.lang.String titre = candidat.getTitre();
        if (titre == null) {
            titre = "?";
        }
        java.lang.String titreOriginal = candidat.getTitreOriginal();
        if (titreOriginal == null) {
            titreOriginal = "?";
        }
        java.lang.Integer annee = candidat.getAnnee();
        anneeTexte = annee != null ? annee.toString() : "année ?";
        return "'" + titre + "' / '" + titreOriginal + "' (" + anneeTexte + ")";
    }

    private final java.lang.String resultats(java.util.List<CorrespondanceTmdb.Candidat> list) {
        // With five candidates the output is "5 résultat(s) : " followed by the first three
        // descriptions joined by " ; ".
        if (list.isEmpty()) {
            return "0 résultat";
        }
        return list.size() + " résultat(s) : " + CollectionUtils.joinToString(CollectionUtils.take(list, 3), " ; ", null, null,
                candidat -> describeCandidat(candidat), 30);
    }

    public final void abime(java.util.List<java.lang.String> morceaux, java.util.List<CorrespondanceTmdb.Candidat> candidats, java.lang.String note) {
        // Each fragment is quoted and the fragments are joined with commas. The candidate summary
        // and the note follow, separated by ' · '.
        this.lignes.add("titre abîmé : " + CollectionUtils.joinToString(morceaux, ", ", null, null,
                morceau -> quoteText(morceau), 30) + " · " + resultats(candidats) + " · " + note);
    }

    public final void acteurs(java.lang.String acteurs) {
        this.lignes.add("acteurs : ".concat(acteurs));
    }

    public final void annees(java.util.List<java.lang.Integer> annees) {
        if (!annees.isEmpty()) {
            this.annees = annees;
        }
    }

    public final void essai(java.lang.String libelle, java.lang.String titre, java.lang.Integer annee, java.util.List<java.lang.Integer> listeAnnees, java.util.List<CorrespondanceTmdb.Candidat> candidats, CorrespondanceTmdb.Candidat choisi) {
        java.util.ArrayList<java.lang.String> lignes = this.lignes;
        // A null year prints as 'sans année', otherwise as for example 'année 1999'.
        java.lang.String anneeTexte = annee != null ? "année " + annee.intValue() : "sans année";
        java.lang.String texteResultats = resultats(candidats);
        RaisonRefusTmdb raisonRefusTmdb = RaisonRefusTmdb.INSTANCE;
        // The refusal reason comes from RaisonRefusTmdb, computed on the same title, years,
        // candidates and chosen candidate as the rest of this line.
        lignes.add(libelle + " : '" + titre + "' " + anneeTexte + " · " + texteResultats + " · " + raisonRefusTmdb.raison(titre, listeAnnees, candidats, choisi));
    }

    public final java.lang.String getCoupure() {
        return this.coupure;
    }

    public final void interrompue(java.lang.String coupure) {
        // Later calls are ignored, so the first cause reported is the one shown.
        if (this.coupure == null) {
            this.coupure = coupure;
        }
    }

    public final java.lang.String texte() {
        java.lang.StringBuilder sb = new java.lang.StringBuilder();
        // Output order is fixed: the years line first, then the lines in the order they were
        // added, then the interruption line. Each ends with a newline, and the final one is
        // trimmed.
        if (!this.annees.isEmpty()) {
            sb.append("années utilisées : ").append(CollectionUtils.joinToString(this.annees, ", ", null, null, null, 62)).append('\n');
        }
        java.util.Iterator<java.lang.String> it = this.lignes.iterator();
        while (it.hasNext()) {
            sb.append(it.next()).append('\n');
        }
        if (this.coupure != null) {
            sb.append("recherche interrompue : ").append(this.coupure).append('\n');
        }
        return StringUtils.trimEnd(sb.toString()).toString();
    }
}
