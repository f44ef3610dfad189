/*
 * Converts the report state (queue of reports, sent map, per-type pauses) to and from a versioned
 * JSON document, and also reads an older bare-array queue format. encoder writes every field.
 * decoder rebuilds an EtatRapports, skipping entries it cannot read rather than failing, and
 * returns null only when the text is not a JSON object. lireRapport holds the per-report rules for
 * the current format, while decoderAncienneFile repeats them with the old field names.
 * StockRapports calls encoder when writing the file and decoder when reading it.
 */
package com.quavolix.app.rapports;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.IntIterator;
import unnamed.EmptyList;
import unnamed.EmptyMapSentinel;
import unnamed.EqualsUtil;
import unnamed.Ranges;
import unnamed.MathUtils;

public final class CodecRapports {
    public static final CodecRapports INSTANCE = new CodecRapports();
    private static final int VERSION = 1;

    private CodecRapports() {
    }

    /**
     * Each report becomes an object keyed by the same names lireRapport reads back. Pauses are
     * keyed by TypeRapport.getCle() so decoder can map them back to the enum. A JSONException from
     * put propagates to the caller.
     */
    public final String encoder(EtatRapports etat) throws JSONException {
        JSONArray jsonFile = new JSONArray();
        for (Rapport r : etat.getFile()) {
            JSONObject obj = new JSONObject();
            obj.put("type", r.getType().getCle());
            obj.put("titre", r.getTitre());
            obj.put("resume", r.getResume());
            obj.put("code", r.getCode());
            obj.put("details", r.getDetails());
            obj.put("nombre", r.getNombre());
            obj.put("instant", r.getInstantMs());
            obj.put("pasAvant", r.getPasAvantMs());
            obj.put("id", r.getId());
            jsonFile.put(obj);
        }
        JSONObject jsonEnvoyes = new JSONObject();
        for (Map.Entry<String, Long> e : etat.getEnvoyes().entrySet()) {
            jsonEnvoyes.put(e.getKey(), e.getValue().longValue());
        }
        JSONObject jsonPauses = new JSONObject();
        for (Map.Entry<TypeRapport, Long> e : etat.getPauses().entrySet()) {
            jsonPauses.put(e.getKey().getCle(), e.getValue().longValue());
        }
        JSONObject racine = new JSONObject();
        racine.put("version", VERSION);
        racine.put("file", jsonFile);
        racine.put("envoyes", jsonEnvoyes);
        racine.put("pauses", jsonPauses);
        return racine.toString();
    }

    /**
     * Returns null only when the text does not parse as a JSON object, which StockRapports treats
     * as a damaged file. A missing file array or map yields an empty one instead.
     */
    public final EtatRapports decoder(String json) {
        JSONObject racine;
        try {
            racine = new JSONObject(json);
        } catch (JSONException ignore) {
            return null;
        }
        JSONArray jsonFile = racine.optJSONArray("file");
        if (jsonFile == null) jsonFile = new JSONArray();
        List<Rapport> file = new ArrayList<>();
        IntIterator indices = MathUtils.until(0, jsonFile.length()).iterator();
        while (indices.hasNext()) {
            JSONObject o = jsonFile.optJSONObject(indices.nextInt());
            // Non-object elements and reports that lireRapport rejects are dropped one by one, so
            // a single bad entry does not lose the whole queue.
            Rapport lu = o == null ? null : INSTANCE.lireRapport(o);
            if (lu != null) file.add(lu);
        }
        Map vide = EmptyMapSentinel.INSTANCE;
        JSONObject jsonEnvoyes = racine.optJSONObject("envoyes");
        Map<String, Long> envoyes;
        if (jsonEnvoyes == null) {
            envoyes = vide;
        } else {
            envoyes = new LinkedHashMap<>();
            Iterator cles = jsonEnvoyes.keys();
            while (cles.hasNext()) {
                String k = (String) cles.next();
                // Keys keep the order in which JSONObject.keys() yields them, and a value that is
                // not a number becomes 0.
                envoyes.put(k, jsonEnvoyes.optLong(k, 0));
            }
        }
        JSONObject jsonPauses = racine.optJSONObject("pauses");
        Map<TypeRapport, Long> pauses;
        if (jsonPauses == null) {
            pauses = vide;
        } else {
            List<Pair> entries = new ArrayList<>();
            // Pauses are looked up by known type key, so keys of unknown types are ignored. A
            // value of 0 or less is dropped, which PlanEnvoi treats the same as no pause.
            for (TypeRapport t : TypeRapport.values()) {
                long v = jsonPauses.optLong(t.getCle(), 0);
                Long nbMaybe = v > 0 ? Long.valueOf(v) : null;
                Pair entry = nbMaybe == null ? null : new Pair(t, nbMaybe);
                if (entry != null) entries.add(entry);
            }
            pauses = Ranges.toMap(entries);
        }
        return new EtatRapports(file, envoyes, pauses);
    }

    /**
     * Returns null when the type key matches no TypeRapport, or when instant is missing or
     * negative. Otherwise missing text fields come back as optString's empty string and a missing
     * id gets a fresh one. A nombre below 1 becomes 1, and pasAvant defaults to the instant so the
     * report is due at once.
     */
    private final Rapport lireRapport(JSONObject o) {
        TypeRapport type = null;
        TypeRapport[] types = TypeRapport.values();
        for (TypeRapport t : types) {
            if (EqualsUtil.areEqual(t.getCle(), o.optString("type"))) {
                type = t;
                break;
            }
        }
        if (type == null) return null;
        Long at = o.optLong("instant", -1L);
        if (at < 0) at = null;
        if (at == null) return null;
        long atv = at;
        String id = o.has("id") ? o.optString("id") : Rapport.Companion.nouvelId();
        int nb = o.optInt("nombre", 1);
        return new Rapport(
                type,
                o.optString("titre"),
                o.optString("resume"),
                o.optString("code"),
                o.optString("details"),
                nb < 1 ? 1 : nb,
                atv,
                o.optLong("pasAvant", atv),
                id
        );
    }

    /**
     * Reads the older format: a bare array whose fields are at, title, summary, count and free
     * instead of instant, titre, resume, nombre and pasAvant. Unparseable text yields an empty
     * list rather than null. Every report gets a new id because that format stores none.
     */
    public final List<Rapport> decoderAncienneFile(String json) {
        JSONArray arr;
        try {
            arr = new JSONArray(json);
        } catch (JSONException ignore) {
            return EmptyList.INSTANCE;
        }
        List<Rapport> file = new ArrayList<>();
        Iterator indices = MathUtils.until(0, arr.length()).iterator();
        while (indices.hasNext()) {
            JSONObject o = arr.optJSONObject(((IntIterator) indices).nextInt());
            Rapport lu = null;
            if (o != null) {
                TypeRapport type = null;
                TypeRapport[] types = TypeRapport.values();
                for (TypeRapport t : types) {
                    if (EqualsUtil.areEqual(t.getCle(), o.optString("type"))) {
                        type = t;
                        break;
                    }
                }
                if (type != null) {
                    Long at = o.optLong("at", -1L);
                    if (at < 0) at = null;
                    if (at != null) {
                        long atv = at;
                        lu = new Rapport(
                                type,
                                Objects.requireNonNull(o.optString("title")),
                                Objects.requireNonNull(o.optString("summary")),
                                Objects.requireNonNull(o.optString("code")),
                                Objects.requireNonNull(o.optString("details")),
                                o.optInt("count", 1) < 1 ? 1 : o.optInt("count", 1),
                                atv,
                                o.optLong("free", atv),
                                Rapport.Companion.nouvelId()
                        );
                    }
                }
            }
            if (lu != null) file.add(lu);
        }
        return file;
    }
}
