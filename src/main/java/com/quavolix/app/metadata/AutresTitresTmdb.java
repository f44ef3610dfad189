/*
 * Gathers the other known titles of a TMDB record from its raw JSON, and picks out the candidates
 * already found that still lack such titles. lire parses the JSON once and reads
 * alternative_titles, then translations, into one insertion-ordered set, so alternatives come
 * first and a title seen twice keeps its first place. aCompleter looks only at candidates with no
 * other titles yet. It keeps those whose year fits one of the wanted years but whose title does
 * not match, so their other titles can be fetched and compared. Both methods hold no state and are
 * reached through INSTANCE.
 */
package com.quavolix.app.metadata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.StringUtils;

/**
 * Les autres titres d'une fiche TMDB : `alternative_titles` et `translations`, lus dans le JSON
 * de la fiche, et les candidats qui restent à compléter par ces autres titres.
 */
public final class AutresTitresTmdb {

    /** Nombre maximal de candidats rendus par [aCompleter]. */
    public static final int CANDIDATS_MAX = 5;

    /**
     * Sole instance; the private constructor below keeps callers on it.
     */
    public static final AutresTitresTmdb INSTANCE = new AutresTitresTmdb();

    private AutresTitresTmdb() {
    }

    /**
     * Lit les autres titres d'une fiche TMDB brute (`alternative_titles`, puis `translations`),
     * sans doublons ni titres vides. Rend une liste vide si le JSON est absent, vide ou illisible.
     */
    public final List<String> lire(final String searchJson, final boolean estFilm) {
        List<String> vide = EmptyList.INSTANCE;
        if (searchJson == null || StringUtils.isBlank(searchJson)) {
            return vide;
        }
        JSONObject racine;
        try {
            // A JSONException from malformed text is caught and turned into the empty result; no
            // other exception is caught here.
            racine = new JSONObject(searchJson);
        } catch (JSONException e) {
            return vide;
        }
        // LinkedHashSet drops repeated titles and keeps first-seen order, e.g. alternatives
        // "Dune", "Dune" plus a translation "Dune" yield one entry.
        LinkedHashSet<String> noms = new LinkedHashSet<>();
        JSONObject alternatifs = racine.optJSONObject("alternative_titles");
        if (alternatifs != null) {
            // Films keep their alternatives under "titles" and series under "results"; if the
            // expected key is missing, both names are tried in turn, so either layout is read.
            JSONArray entrees = alternatifs.optJSONArray(estFilm ? "titles" : "results");
            if (entrees == null) {
                entrees = alternatifs.optJSONArray("titles");
            }
            if (entrees == null) {
                entrees = alternatifs.optJSONArray("results");
            }
            if (entrees != null) {
                int n = entrees.length();
                for (int i = 0; i < n; i++) {
                    // optJSONObject yields null for entries that are not objects, and these are
                    // skipped instead of failing the whole list.
                    JSONObject entree = entrees.optJSONObject(i);
                    if (entree == null) {
                        continue;
                    }
                    String nom = entree.optString("title");
                    if (nom != null) {
                        String restant = StringUtils.trim(nom).toString();
                        if (restant != null) {
                            // Only non-empty text from F0 is added, so empty titles never enter
                            // the set.
                            String nn = restant.length() > 0 ? restant : null;
                            if (nn != null) {
                                noms.add(nn);
                            }
                        }
                    }
                }
            }
        }
        // Traductions : le titre (film) ou le nom (série) dans chaque langue.
        JSONObject translations = racine.optJSONObject("translations");
        if (translations != null) {
            JSONArray translationList = translations.optJSONArray("translations");
            if (translationList != null) {
                int t = translationList.length();
                for (int i = 0; i < t; i++) {
                    JSONObject entree = translationList.optJSONObject(i);
                    if (entree == null) {
                        continue;
                    }
                    // Each translation holds its text under data; entries without data are
                    // skipped.
                    JSONObject data = entree.optJSONObject("data");
                    if (data == null) {
                        continue;
                    }
                    String nom = data.optString(estFilm ? "title" : "name");
                    String restant = StringUtils.trim(nom).toString();
                    String nn = restant.length() > 0 ? restant : null;
                    if (nn != null) {
                        noms.add(nn);
                    }
                }
            }
        }
        return CollectionUtils.toList(noms);
    }

    /**
     * Les candidats sans autre titre connu dont l'année concorde avec l'une des [annees], mais
     * dont le titre ne correspond pas au titre voulu ; au plus [CANDIDATS_MAX].
     */
    public final List<CorrespondanceTmdb.Candidat> aCompleter(final String titre,
            final List<Integer> annees,
            final List<CorrespondanceTmdb.Candidat> deja) {
        // With no wanted year no candidate can pass the year test, so the loop is not run at all.
        if (annees.isEmpty()) {
            return EmptyList.INSTANCE;
        }
        List<CorrespondanceTmdb.Candidat> utiles = new ArrayList<>();
        Iterator<CorrespondanceTmdb.Candidat> it = deja.iterator();
        while (it.hasNext()) {
            CorrespondanceTmdb.Candidat candidat = it.next();
            // Candidates that already carry other titles are left out; only those still to be
            // completed go on.
            if (!candidat.getAutresTitres().isEmpty() || annees.isEmpty()) {
                continue;
            }
            boolean anneeCompatible = false;
            // Stops at the first year accepted by anneeCompatible, e.g. with years 2020 and 2021,
            // a candidate accepted for 2020 is never tested against 2021.
            Iterator<Integer> it2 = annees.iterator();
            while (true) {
                if (it2.hasNext()) {
                    if (CorrespondanceTmdb.INSTANCE.anneeCompatible(it2.next().intValue(), candidat)) {
                        anneeCompatible = true;
                        break;
                    }
                } else {
                    break;
                }
            }
            if (!anneeCompatible) {
                continue;
            }
            // A candidate whose title already matches, either as is or with a year, needs no other
            // titles and is dropped.
            if (CorrespondanceTmdb.INSTANCE.titreIdentique(titre, candidat) ||
                    CorrespondanceTmdb.INSTANCE.titreAvecAnnee(titre, annees, candidat)) {
                continue;
            }
            utiles.add(candidat);
        }
        // The kept candidates stay in the order of deja and are passed with CANDIDATS_MAX to t0.
        return CollectionUtils.take(utiles, CANDIDATS_MAX);
    }
}
