/*
 * Sorts list names that carry no country into families. familleDe normalizes a name with Texte,
 * runs the Dictionnaire checks first, then looks for family markers among the name's word groups,
 * and the first match wins. ranger applies familleDe to a list of rows and groups their
 * identifiers by family. The marker sets are normalized with the same Texte.norm when the class
 * loads, so markers and names are compared in identical form.
 */
package com.quavolix.app.paysfamilles;

import com.quavolix.app.organisation.Dictionnaire;
import com.quavolix.app.organisation.Texte;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.TextOps;

/** `RangementFamilles` — le classement par famille des noms de liste
 *  qui n'ont pas de pays. */
public final class RangementFamilles {

    /**
     * Must stay declared before the marker sets, because their initializers call INSTANCE.mots and
     * static fields initialize in textual order; moving this declaration below them would leave
     * INSTANCE null at that moment.
     */
    public static final RangementFamilles INSTANCE = new RangementFamilles();

    /** `H24`, `UHD`, `NOUVEAUTES`, `SAGAS`, `VO`, `ANIMES`,
     *  `DOCUMENTAIRES` — les marqueurs de chaque famille, dans leur
     *  forme normalisée (via Texte.norm, pour les comparer aux groupes
     *  des noms normalisés). */
    private static final Set<String> H24 = RangementFamilles.INSTANCE.mots("24/7", "24-7", "247");
    private static final Set<String> UHD = RangementFamilles.INSTANCE.mots("4k", "uhd", "2160", "2160p");
    private static final Set<String> NOUVEAUTES = RangementFamilles.INSTANCE.mots("nouveaute", "nouveautes", "nouveau", "nouveaux", "nouvelles sorties", "new", "new releases", "recent", "recents", "latest");
    private static final Set<String> SAGAS = RangementFamilles.INSTANCE.mots("saga", "sagas", "collection", "collections");
    private static final Set<String> VO = RangementFamilles.INSTANCE.mots("vo", "vost", "vostfr", "multi-sub", "multisub", "multi subs", "version originale");
    private static final Set<String> ANIMES = RangementFamilles.INSTANCE.mots("anime", "animes", "animation", "animations", "manga", "mangas");
    private static final Set<String> DOCUMENTAIRES = RangementFamilles.INSTANCE.mots("documentaire", "documentaires", "documentary", "documentaries", "docu", "docus", "documental", "documentales", "documentario", "documentari", "dokumentation");

    /** `mots(...)` — des marqueurs normalisés ; les vides sont
     *  écartés. */
    private Set<String> mots(String... variantes) {
        ArrayList<String> versListe = new ArrayList<>(variantes.length);
        for (String variante : variantes) {
            // Normalizing here lets markers be written with accents, capitals or punctuation and
            // still equal the groups produced from names.
            versListe.add(Texte.INSTANCE.norm(variante));
        }
        ArrayList<String> gardes = new ArrayList<>();
        for (Object mot : versListe) {
            // A variant that normalizes to nothing is dropped, since groupes never produces an
            // empty group that could match it.
            if (((String) mot).length() > 0) {
                gardes.add((String) mot);
            }
        }
        return CollectionUtils.toSet(gardes);
    }

    /** `RangementFamilles.familleDe(libelle, organisationDisponible)` —
     *  la famille d'un nom de liste ; les familles de contenu
     *  (nouveautés, sagas, VO, animés, documentaires) ne sont cherchées
     *  que si le second paramètre est vrai. */
    public final FamilleSansPays familleDe(String nom, boolean organisationDisponible) {
        Texte texteInstance = Texte.INSTANCE;
        String norm = texteInstance.norm(nom);
        Set<String> groupes = texteInstance.groupes(norm);

        Dictionnaire dictionnaire = Dictionnaire.INSTANCE;
        // Order matters: the Dictionnaire checks win over any marker, then H24 wins over UHD, then
        // the content families are tried in the order written.
        if (dictionnaire.adulte(norm)) {
            return FamilleSansPays.ADULTES;
        }
        if (dictionnaire.categorieEvenement(norm)) {
            return FamilleSansPays.EVENEMENTS;
        }
        if (dictionnaire.sport(norm)) {
            return FamilleSansPays.SPORT;
        }
        if (groupes == null || !groupes.isEmpty()) {
            for (Object mot : groupes) {
                // Example: "Films 24/7 HD" normalizes to "films 24 7 hd", whose pair "24 7" is in
                // H24.
                if (H24.contains((String) mot)) {
                    return FamilleSansPays.H24;
                }
            }
        }
        if (groupes == null || !groupes.isEmpty()) {
            for (Object mot : groupes) {
                // Example: "New 4K" gives the groups new, 4k and "new 4k"; 4k is found here before
                // NOUVEAUTES is ever checked, so the family is UHD.
                if (UHD.contains((String) mot)) {
                    return FamilleSansPays.UHD;
                }
            }
        }
        // When this is false, a name with only content markers, such as "Animes VOSTFR", falls
        // through to AUTRES.
        if (organisationDisponible) {
            if (groupes == null || !groupes.isEmpty()) {
                for (Object mot : groupes) {
                    if (NOUVEAUTES.contains((String) mot)) {
                        return FamilleSansPays.NOUVEAUTES;
                    }
                }
            }
            if (groupes == null || !groupes.isEmpty()) {
                for (Object mot : groupes) {
                    if (SAGAS.contains((String) mot)) {
                        return FamilleSansPays.SAGAS;
                    }
                }
            }
            if (groupes == null || !groupes.isEmpty()) {
                for (Object mot : groupes) {
                    // Since VO is checked before ANIMES, "animes vostfr" ranks as VO when the flag
                    // is true.
                    if (VO.contains((String) mot)) {
                        return FamilleSansPays.VO;
                    }
                }
            }
            if (groupes == null || !groupes.isEmpty()) {
                for (Object mot : groupes) {
                    if (ANIMES.contains((String) mot)) {
                        return FamilleSansPays.ANIMES;
                    }
                }
            }
            if (groupes == null || !groupes.isEmpty()) {
                for (Object mot : groupes) {
                    if (DOCUMENTAIRES.contains((String) mot)) {
                        return FamilleSansPays.DOCUMENTAIRES;
                    }
                }
            }
        }
        return FamilleSansPays.AUTRES;
    }

    /** `RangementFamilles.ranger(...)` — les identifiants des rubriques
     *  sans pays, rangés par famille ; les listes spéciales (« __ ») et
     *  les rubriques auxquelles la correspondance donne un pays sont
     *  écartées. */
    public final Map<FamilleSansPays, List<String>> ranger(List<Pair> rubriques,
                                                           boolean organisationDisponible,
                                                           Function1 reponse) {
        // Insertion order is kept: families appear in the order their first row was met, and
        // identifiers keep the input order; families with no rows are absent rather than empty.
        LinkedHashMap<FamilleSansPays, List<String>> rangement = new LinkedHashMap<>();
        for (Pair rubrique : rubriques) {
            String rowId = (String) rubrique.getFirst();
            String nom = (String) rubrique.getSecond();
            if (TextOps.startsWith(rowId, "__", false)
                    || reponse.invoke(nom) != null) {
                continue;
            }
            FamilleSansPays famille = familleDe(nom, organisationDisponible);
            List<String> liste = rangement.get(famille);
            if (liste == null) {
                liste = new ArrayList<>();
                rangement.put(famille, liste);
            }
            liste.add(rowId);
        }
        return rangement;
    }

    private RangementFamilles() {
    }
}
