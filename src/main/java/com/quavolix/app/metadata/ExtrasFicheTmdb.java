/*
 * Keeps the extra data of TMDB records (Details) in a process-wide least-recently-used map of 64
 * entries. Once brancher has supplied a context, each stored record is also handed to ExtrasStore
 * for disk. Records are keyed by kind and TMDB id: retenir writes and de reads memory only. Two
 * helpers turn raw TMDB JSON arrays into lists: similaires merges similar and recommended titles
 * without repeating an id, and videos keeps only entries with a key. Until brancher has been
 * called, retenir stores in memory only.
 */
package com.quavolix.app.metadata;

import android.content.Context;

import com.quavolix.app.similaires.ExtrasStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ArrayUtils;
import unnamed.EmptyList;
import unnamed.NumberParser;
import unnamed.StringUtils;

/**
 * Les extras de la fiche TMDB d'un titre ([TmdbClient.Details]) : gardés en mémoire et, si un
 * contexte a été branché ([brancher]), écrits aussi sur disque par [ExtrasStore].
 */
public final class ExtrasFicheTmdb {

    /**
     * Repli MÉMOIRE : au plus 64 fiches, les moins récemment consultées sont évincées.
     */
    private static final LinkedHashMap<String, TmdbClient.Details> enMemoire =
            new LinkedHashMap<String, TmdbClient.Details>(64, 0.75f, true) {
                // With access order on, returning true once the size passes 64 drops the entry
                // read or written longest ago, e.g. the 65th distinct key evicts the stalest one.
                @Override
                public boolean removeEldestEntry(Map.Entry<String, TmdbClient.Details> eldest) {
                    return size() > 64;
                }
            };

    /**
     * Contexte de l'application, posé par [brancher].
     */
    private static volatile Context appli;

    public static final ExtrasFicheTmdb INSTANCE = new ExtrasFicheTmdb();

    private ExtrasFicheTmdb() {
    }

    /**
     * Retient le contexte de l'application, pour l'écriture sur disque dans [retenir].
     */
    public static final void brancher(final Context context) {
        // The application context is kept rather than the one passed in, so the static field does
        // not hold a shorter-lived context such as an activity; volatile makes the new value
        // visible to threads calling retenir.
        appli = context.getApplicationContext();
    }

    /**
     * Joins the kind's constant name and the id, e.g. MOVIE and 603 give "MOVIE:603", so a film
     * and a series with the same id stay apart.
     */
    private String cle(final TmdbClient.Kind kind, final long idTmdb) {
        return kind.name() + ":" + idTmdb;
    }

    /**
     * Les extras retenus en mémoire pour ce titre, ou null s'il n'y en a pas ou si [idTmdb] est null.
     */
    public final TmdbClient.Details de(final TmdbClient.Kind kind,
                                       final Long idTmdb) {
        if (idTmdb == null) {
            return null;
        }
        long id = idTmdb.longValue();
        // Synchronisé : LinkedHashMap n'est pas thread-safe et, avec accessOrder=true, `get()`
        // réarrange lui-même l'ordre d'accès.
        TmdbClient.Details memoire;
        synchronized (enMemoire) {
            memoire = enMemoire.get(INSTANCE.cle(kind, id));
        }
        return memoire;
    }

    /**
     * Retient les extras d'un titre en mémoire et, si un contexte est branché, sur disque.
     */
    public final void retenir(final TmdbClient.Kind kind, final long idTmdb,
                              final TmdbClient.Details extras) {
        // The map update takes the same lock as de; the disk write below runs outside the lock, so
        // slow I/O does not hold up readers.
        synchronized (enMemoire) {
            enMemoire.put(INSTANCE.cle(kind, idTmdb), extras);
        }
        // The volatile field is read once, so the null test and the write use the same context
        // even if brancher runs in between.
        Context appliCourante = appli;
        if (appliCourante != null) {
            ExtrasStore.INSTANCE.ecrire(appliCourante, kind, idTmdb, extras);
        }
    }

    /**
     * Les titres similaires et recommandés d'une fiche, d'un seul tenant et sans doublons.
     */
    public final List<TmdbClient.TitreTmdb> similaires(final TmdbClient.Kind kind,
                                                       final JSONArray psSimilaires,
                                                       final JSONArray psRecommandations) {
        // Shared across both arrays, so an id present in both the similar and the recommended
        // lists is kept once, at its first place in the similar list.
        HashSet<Long> vus = new HashSet<>();
        List<TmdbClient.TitreTmdb> resultat = new ArrayList<>();
        // Similar titles are walked first, then recommendations, which fixes the order of the
        // result.
        for (JSONArray tableau : ArrayUtils.listOfNotNull(new JSONArray[]{
                psSimilaires, psRecommandations})) {
            int n = tableau.length();
            int i = 0;
            while (i < n) {
                JSONObject entree = tableau.optJSONObject(i);
                // The index moves on before any continue, so a skipped entry cannot stall the
                // loop.
                i++;
                if (entree == null) {
                    continue;
                }
                Long identifiant;
                long brut = entree.optLong("id", 0L);
                // Un identifiant nul ou négatif est ignoré ; chaque identifiant n'est gardé qu'une fois.
                identifiant = brut > 0L ? Long.valueOf(brut) : null;
                if (identifiant == null || !vus.add(identifiant)) {
                    continue;
                }
                long id = identifiant.longValue();
                // Only MOVIE reads the film fields (release_date, title, original_title); every
                // other kind reads the series fields.
                boolean estFilm = kind == TmdbClient.Kind.MOVIE;
                String date = entree.optString(estFilm ? "release_date" : "first_air_date");
                String titre = entree.optString(estFilm ? "title" : "name");
                // A title for which l0 holds is stored as null, and the same goes for the original
                // title below.
                if (StringUtils.isBlank(titre)) {
                    titre = null;
                }
                String titreOriginal = entree.optString(estFilm ? "original_title" : "original_name");
                if (StringUtils.isBlank(titreOriginal)) {
                    titreOriginal = null;
                }
                // The year given to TitreTmdb is derived from the date text through E0 and
                // NumberParser.toIntOrNull.
                String anneeTexte = StringUtils.take(4, date);
                resultat.add(new TmdbClient.TitreTmdb(id, titre, titreOriginal,
                        NumberParser.toIntOrNull(10, anneeTexte)));
            }
        }
        return resultat;
    }

    /**
     * Les vidéos d'une liste JSON brute : les entrées sans clé sont ignorées.
     */
    public final List<TmdbClient.VideoTmdb> videos(final JSONArray tableau) {
        // A missing array gives the shared empty list instead of failing.
        if (tableau == null) {
            return EmptyList.INSTANCE;
        }
        List<TmdbClient.VideoTmdb> videos = new ArrayList<>();
        int n = tableau.length();
        for (int i = 0; i < n; i++) {
            JSONObject video = tableau.optJSONObject(i);
            if (video == null) {
                continue;
            }
            String key;
            String key2 = video.optString("key");
            key = StringUtils.trim(key2).toString();
            // A video whose key is empty after F0 is dropped; the F0 text is what gets stored as
            // the key.
            String valueOf = key.length() > 0 ? key : null;
            if (valueOf == null) {
                continue;
            }
            String optString = video.optString("site");
            String optString2 = video.optString("type");
            boolean optBoolean = video.optBoolean("official", false);
            String optString3 = video.optString("iso_639_1");
            String publicationAt = video.optString("published_at");
            if (StringUtils.isBlank(publicationAt)) {
                publicationAt = null;
            }
            // The language becomes null when l0 holds or when it is the literal text "null", so
            // that placeholder is never passed on as a language code.
            videos.add(new TmdbClient.VideoTmdb(valueOf, optString, optString2, optBoolean,
                    StringUtils.isBlank(optString3) || optString3.equals("null") ? null : optString3,
                    publicationAt));
        }
        return videos;
    }
}
