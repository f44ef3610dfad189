/*
 * Holds the outcome of one guide import: start and end times, a summary for each source, an
 * optional merge summary, and a count plus examples of ignored names. versJson writes it as a JSON
 * string tagged "v": 1, and Companion.depuisJson reads such a string back. The reader is lenient:
 * missing fields fall back to 0, false or empty, and unreadable source entries are skipped, so an
 * older or partial record still loads.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptyList;
import kotlin.collections.IntIterator;
import unnamed.IterableUtils;
import unnamed.MathUtils;

public final class BilanImport {
    public static final Companion Companion = new Companion(null);
    private final long debut;
    private final long fin;
    private final List<BilanSource> sources;
    private final BilanFusion fusion;
    private final int nomsIgnores;
    private final List<String> exemplesNomsIgnores;

    // Applies the default value of each argument whose bit is set in defaults
    public BilanImport(long debut, long fin, List sources, BilanFusion bilanFusion, int nomsIgnores, List exemplesNomsIgnores, int defaults, DefaultConstructorMarker marker) {
        // Bit 8 leaves fusion null, bit 0x10 sets nomsIgnores to 0, and bit 0x20 gives an empty
        // example list. The start, end and sources have no default. For example, defaults = 0x18
        // drops the merge summary and the count but keeps the passed examples.
        this(debut, fin, sources, (defaults & 8) != 0 ? null : bilanFusion, (defaults & 0x10) != 0 ? 0 : nomsIgnores, (defaults & 0x20) != 0 ? EmptyList.INSTANCE : exemplesNomsIgnores);
    }

    /**
     * The lists are stored as passed, so later changes made by the caller to them show through the
     * getters.
     */
    public BilanImport(long debut, long fin, List<BilanSource> sources, BilanFusion bilanFusion, int nomsIgnores, List<String> exemplesNomsIgnores) {
        this.debut = debut;
        this.fin = fin;
        this.sources = sources;
        this.fusion = bilanFusion;
        this.nomsIgnores = nomsIgnores;
        this.exemplesNomsIgnores = exemplesNomsIgnores;
    }

    public final long getDebut() {
        return debut;
    }

    public final List<String> getExemplesNomsIgnores() {
        return exemplesNomsIgnores;
    }

    public final long getFin() {
        return fin;
    }

    public final BilanFusion getFusion() {
        return fusion;
    }

    public final int getNomsIgnores() {
        return nomsIgnores;
    }

    public final List<BilanSource> getSources() {
        return sources;
    }

    /**
     * Produces the string form that depuisJson parses. The field names written here and read there
     * must stay in step.
     */
    public final String versJson() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("v", 1);
        object.put("debut", debut);
        object.put("fin", fin);
        JSONArray sourcesArray = new JSONArray();
        Iterator<BilanSource> it = sources.iterator();
        while (it.hasNext()) {
            // Each source serialises itself through versJson$app, and the sources keep their list
            // order in the array.
            sourcesArray.put(it.next().versJson$app());
        }
        object.put("sources", sourcesArray);
        BilanFusion bilanFusion = fusion;
        if (bilanFusion != null) {
            // The merge summary is written under the short keys s, interrompue and delai. It is
            // omitted entirely when null, and depuisJson then returns null for it.
            object.put("fusion", new JSONObject().put("s", bilanFusion.getSecondes()).put("interrompue", bilanFusion.getInterrompue()).put("delai", bilanFusion.getDelaiDepasse()));
        }
        // Ignored names are written only when the count is positive, so examples paired with a
        // zero count are dropped and come back as an empty list.
        if (nomsIgnores > 0) {
            object.put("nomsIgnores", nomsIgnores);
            object.put("exemplesNomsIgnores", new JSONArray(exemplesNomsIgnores));
        }
        return object.toString();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Returns null when the text is not valid JSON, so callers must handle a missing summary.
         */
        public final BilanImport depuisJson(String string) {
            try {
                JSONObject jSONObject = new JSONObject(string);
                JSONArray array = jSONObject.optJSONArray("sources");
                // A record without a sources array yields an empty source list rather than
                // failing.
                if (array == null) {
                    array = new JSONArray();
                }
                Iterable until = MathUtils.until(0, array.length());
                ArrayList<BilanSource> arrayList = new ArrayList<>();
                Iterator it = until.iterator();
                while (it.hasNext()) {
                    JSONObject optJSONObject = array.optJSONObject(((IntIterator) it).nextInt());
                    // Entries that are not objects, or that BilanSource.depuisJson$app rejects
                    // with null, are silently skipped.
                    BilanSource bilanSource = optJSONObject != null ? BilanSource.Companion.depuisJson$app(optJSONObject) : null;
                    if (bilanSource != null) {
                        arrayList.add(bilanSource);
                    }
                }
                JSONObject fusionObject = jSONObject.optJSONObject("fusion");
                // Missing merge fields read as 0 seconds and false flags.
                BilanFusion bilanFusion = fusionObject != null ? new BilanFusion(fusionObject.optLong("s"), fusionObject.optBoolean("interrompue"), fusionObject.optBoolean("delai")) : null;
                JSONArray exemplesArray = jSONObject.optJSONArray("exemplesNomsIgnores");
                List exemples;
                if (exemplesArray != null) {
                    Iterable exemplesRange = MathUtils.until(0, exemplesArray.length());
                    exemples = new ArrayList<String>(IterableUtils.collectionSizeOrDefault(exemplesRange, 10));
                    Iterator exemplesIterator = exemplesRange.iterator();
                    while (exemplesIterator.hasNext()) {
                        // optString turns non-string entries into their string form and missing
                        // ones into an empty string.
                        exemples.add(exemplesArray.optString(((IntIterator) exemplesIterator).nextInt()));
                    }
                } else {
                    exemples = null;
                }
                List exemplesNomsIgnores = exemples == null ? EmptyList.INSTANCE : exemples;
                // A missing debut or fin reads as 0, and a missing nomsIgnores reads as 0.
                return new BilanImport(jSONObject.optLong("debut"), jSONObject.optLong("fin"), arrayList, bilanFusion, jSONObject.optInt("nomsIgnores", 0), exemplesNomsIgnores);
            } catch (JSONException unused) {
                return null;
            }
        }
    }
}
