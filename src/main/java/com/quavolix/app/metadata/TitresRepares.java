/*
 * Stores corrected titles under a key built from category, stream id and original title, in one
 * process-wide map. Every public method first goes through map(), which fills the map from
 * SharedPreferences on its first call. That is the only reason the methods take a Context. nom
 * reads the map and falls back to the given name; retenir updates the map and the stored copy
 * together.
 */
package com.quavolix.app.metadata;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import unnamed.StringUtils;


/**
 * Titres corrigés, gardés de côté.
 *
 * <p>Le registre est gardé en mémoire et sauvegardé dans des SharedPreferences sous son
 * propre nom. La clé est la catégorie, le flux et le titre d'origine.
 */
public final class TitresRepares {

    private static final String PREFS = "quavolix_titres_repares";
    public static final TitresRepares INSTANCE = new TitresRepares();

    private static volatile ConcurrentHashMap<String, String> cache;

    private TitresRepares() { }

    /**
     * Joins the three parts with '|'. For example ("films", "42", "Abc") gives "films|42|Abc",
     * which is the same string used as the preference key.
     */
    private String key(String categorie, String streamId, String titreOriginal) {
        return categorie + "|" + streamId + "|" + titreOriginal;
    }

    // Chargé depuis le stockage à la première utilisation.
    private ConcurrentHashMap<String, String> map(Context context) {
        // The static field is read once into a local and read again under the lock, so only the
        // first caller loads the preferences while concurrent callers wait for it.
        ConcurrentHashMap<String, String> map = cache;
        if (map == null) {
            synchronized (this) {
                map = cache;
                if (map == null) {
                    map = new ConcurrentHashMap<>();
                    Map<String, ?> stockage = context.getApplicationContext()
                            .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll();
                    for (Map.Entry<String, ?> entree : stockage.entrySet()) {
                        // Only String values are copied; entries of any other type in the stored
                        // file are skipped.
                        if (entree.getValue() instanceof String s) {
                            map.put(entree.getKey(), s);
                        }
                    }
                    // Assigned only after the map is filled, so no thread sees a partial map
                    // through the volatile field.
                    cache = map;
                }
            }
        }
        return map;
    }

    /** Le titre retenu pour ce titre d'origine s'il est utilisable, sinon le titre donné. */
    public String nom(Context context, String categorie, String streamId, String titreOriginal,
                      String nomDonne) {
        String retenu = map(context).get(key(categorie, streamId, titreOriginal));
        // A stored title is used only when it is non-blank and TitleCleaner.lettresManquantes
        // returns non-null for the given name and it; otherwise the given name comes back
        // unchanged.
        if (retenu == null || StringUtils.isBlank(retenu) ||
                TitleCleaner.INSTANCE.lettresManquantes(nomDonne, retenu) == null) {
            return nomDonne;
        }
        return retenu;
    }

    public int nombre(Context context) {
        return map(context).size();
    }

    /** Enregistre le vrai titre pour ce titre d'origine, mémoire et stockage. */
    public void retenir(Context context, String categorie, String streamId, String titreOriginal,
                        String nomReel) {
        String nom = StringUtils.trim(nomReel).toString();
        // A title that is empty after trimming is ignored, and any earlier entry for the same key
        // stays in place.
        if (nom.isEmpty()) return;
        map(context).put(key(categorie, streamId, titreOriginal), nom);
        // The memory copy is updated first and the preferences are written with apply(), which
        // saves in the background, so a later nom call sees the new title at once.
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(key(categorie, streamId, titreOriginal), nom)
                .apply();
    }
}
