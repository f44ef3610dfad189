/*
 * Builds a one-line French summary of the audio a provider announces for a film record, followed
 * by the record's field names, passed with "," as separator to IteratorUtils.joinToString. resume is the
 * entry point. pistes turns the "audio" value, whether one object or an array, into a list of
 * non-empty objects. decrire renders one track, reading each field through texte. The only state
 * is the shared INSTANCE, and the static decrirePiste forwards to it.
 */
package com.quavolix.app.film;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.DescribeAdapter;
import unnamed.EmptyList;
import unnamed.EqualsUtil;
import kotlin.collections.IntIterator;
import kotlin.sequences.Sequence;
import unnamed.IteratorUtils;
import unnamed.MathUtils;
import unnamed.MultiSourceIterable;
import unnamed.CollectionUtils;
import unnamed.StringUtils;
import unnamed.ThemeColors;
import unnamed.ArrayUtils;

public final class AudioAnnonce {
    public static final AudioAnnonce INSTANCE = new AudioAnnonce();

    private AudioAnnonce() {}

    // Rendu d'une piste, utilisé pour joindre les pistes dans le résumé.
    public static CharSequence decrirePiste(JSONObject piste) {
        return INSTANCE.decrire(piste);
    }

    public final String resume(JSONObject root) throws IOException {
        // Without this check a null root would fail at root.keys() below.
        if (root == null) return "fiche sans partie info";
        Iterator<String> cles = root.keys();
        Sequence variableNames = IteratorUtils.asSequence(cles);
        String fields = IteratorUtils.joinToString(new MultiSourceIterable(variableNames, (byte) 5), ",", null, 62);
        // The "audio" key may be missing, an object, an array or another type; pistes returns an
        // empty list for anything unusable, which produces "aucun son annoncé".
        List diffusions = this.pistes(root.opt("audio"));
        String pistes = diffusions.isEmpty() ? "aucun son annoncé" : CollectionUtils.joinToString(diffusions, " | ", null, null, new DescribeAdapter((byte) 7), 30);
        return ThemeColors.concat("son annoncé par le fournisseur : ", pistes, " · champs de la fiche : ", fields);
    }

    private final List<JSONObject> pistes(Object raw) {
        if (raw instanceof JSONObject) {
            // A single object counts as one track only if it has at least one key; an empty object
            // means no track.
            if (((JSONObject)raw).length() > 0) return ArrayUtils.listOf(raw);
            return EmptyList.INSTANCE;
        } else if (raw instanceof JSONArray) {
            JSONArray array = (JSONArray) raw;
            Iterable indices = MathUtils.until(0, array.length());
            ArrayList<JSONObject> objets = new ArrayList<>();

            for (Iterator iterator = indices.iterator(); iterator.hasNext(); ) {
                // optJSONObject yields null for non-object entries such as strings, numbers or
                // JSON null, so these are dropped; for ["x", {}, {"codec":"aac"}] only the third
                // entry survives both filters.
                JSONObject objet = array.optJSONObject(((IntIterator)iterator).nextInt());
                if (objet != null) {
                    objets.add(objet);
                }
            }

            ArrayList<JSONObject> nonVides = new ArrayList<>();

            for (JSONObject objet : objets) {
                if (objet.length() > 0) {
                    nonVides.add(objet);
                }
            }

            return nonVides;
        } else {
            return EmptyList.INSTANCE;
        }
    }

    /**
     * Each part falls back in turn and never ends up null. For example,
     * {"codec":"aac","channel_layout":"stereo","tags":{"language":"fre"}} gives the parts "aac",
     * "stereo" and "fre".
     */
    private final String decrire(JSONObject piste) {
        String codec = this.texte(piste, "codec_name");
        if (codec == null) {
            codec = this.texte(piste, "codec");
            if (codec == null) {
                codec = "codec ?";
            }
        }

        String valeur = this.texte(piste, "channels");
        String channels;
        if (valeur != null) {
            // A numeric count gets " canaux" appended, but a channel_layout fallback is used as it
            // stands.
            channels = valeur + " canaux";
        } else {
            valeur = this.texte(piste, "channel_layout");
            channels = valeur == null ? "canaux ?" : valeur;
        }

        valeur = this.texte(piste, "language");
        if (valeur == null) {
            JSONObject tags = piste.optJSONObject("tags");
            valeur = tags != null ? this.texte(tags, "language") : null;
            if (valeur == null) {
                valeur = "langue non annoncée";
            }
        }

        return ThemeColors.concat(codec, ", ", channels, ", ", valeur);
    }

    /**
     * Returns null for a missing, empty or literal "null" value so that callers can try their next
     * key. optString gives "" for a missing key and "null" for a JSON null.
     */
    private final String texte(JSONObject objet, String cle) {
        String brut = objet.optString(cle);
        String valeur = StringUtils.trim(brut).toString();
        if (valeur.length() <= 0 || EqualsUtil.areEqual(valeur, "null")) {
            valeur = null;
        }

        // Only non-null values go through StringUtils.take with 24.
        return valeur != null ? StringUtils.take(24, valeur) : null;
    }
}
