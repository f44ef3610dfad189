/*
 * Turns the episodes part of a Xtream series response into a flat list of Pair entries, each
 * pairing a season number with one episode JSON object. The response may be an object keyed by
 * season or an array. aplatir detects which layout it has and hands each season's container to
 * ajouterAplati, which accepts an array or an object of episodes. Entries that are not JSON
 * objects are skipped, and input that is neither a JSONObject nor a JSONArray yields an empty
 * list.
 */
package com.quavolix.app.series;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import unnamed.NumberParser;

// Analyse des épisodes de série renvoyés par Xtream.
public final class AnalyseEpisodes {
    public static final AnalyseEpisodes INSTANCE = new AnalyseEpisodes();

    private AnalyseEpisodes() {
    }

    /**
     * Appends every JSONObject found in obj, whether array elements or object values, tagged with
     * season i. Any other value type adds nothing.
     */
    private static final void ajouterAplati(ArrayList<Pair> arrayList, int i, Object obj) {
        if (obj instanceof JSONArray) {
            JSONArray jSONArray = (JSONArray) obj;
            int length = jSONArray.length();
            for (int i2 = 0; i2 < length; i2++) {
                JSONObject optJSONObject = jSONArray.optJSONObject(i2);
                if (optJSONObject != null) {
                    arrayList.add(new Pair(i, optJSONObject));
                }
            }
            return;
        }
        if (obj instanceof JSONObject) {
            JSONObject jSONObject = (JSONObject) obj;
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                JSONObject optJSONObject2 = jSONObject.optJSONObject(keys.next());
                if (optJSONObject2 != null) {
                    arrayList.add(new Pair(i, optJSONObject2));
                }
            }
        }
    }

    // Aplatit en paires (saison, épisode) : objet indexé par numéro de saison, ou tableau
    // d'épisodes (saison 0) ou de tableaux par saison (saison = indice dans le tableau).
    public final List<Pair> aplatir(Object obj) {
        ArrayList arrayList = new ArrayList();
        if (obj instanceof JSONObject) {
            JSONObject jSONObject = (JSONObject) obj;
            Iterator<String> keys = jSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                next.getClass();
                // A key that parseOrNull rejects falls back to season 0, so its episodes are kept
                // rather than dropped.
                Integer parseOrNull = NumberParser.toIntOrNull(10, next);
                ajouterAplati(arrayList, parseOrNull != null ? parseOrNull.intValue() : 0, jSONObject.opt(next));
            }
            return arrayList;
        }
        if (!(obj instanceof JSONArray)) {
            return arrayList;
        }
        JSONArray jSONArray = (JSONArray) obj;
        int length = jSONArray.length();
        // Example: [{a},[{b},{c}]] gives (0,a), (1,b), (1,c). A bare object goes to season 0, and
        // a nested array takes its own index as the season.
        for (int i = 0; i < length; i++) {
            Object opt = jSONArray.opt(i);
            if (opt instanceof JSONObject) {
                arrayList.add(new Pair(0, opt));
            } else if (opt instanceof JSONArray) {
                ajouterAplati(arrayList, i, opt);
            }
        }
        return arrayList;
    }
}
