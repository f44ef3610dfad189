/*
 * Persists decoder choices in a private SharedPreferences file, keyed by prefix. Title and series
 * entries are prefix + name + "|" + MIME, and "a:" + MIME holds a per-MIME device entry. "o:" +
 * MIME holds the observation text, and two more keys store the rule version and the server rules
 * text. preference reads all four levels and lets RegleMemoire.prefere pick one. retenir writes
 * choices and updates observations, which may also set the device entry. oublier removes the keys
 * RegleMemoire.clesAOublier selects. recevoirReglesServeur stores server rules that serveur()
 * parses back. Every operation except parsing the server JSON catches its own failures and logs
 * them through Erreurs.
 */
package com.quavolix.app.decodeur;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.messages.Erreurs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import unnamed.FluxWrapper;
import unnamed.FormatEntree;
import unnamed.Ranges;
import kotlin.Unit;
import unnamed.Failure;
import unnamed.ResultUtils;
import unnamed.CollectionUtils;
import unnamed.ArrayUtils;
import unnamed.IterableUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.StringUtils;

public final class MemoireDecodeur {

    @Deprecated
    public static final String PREFS = "quavolix_decodeur_memoire";

    @Deprecated
    public static final String TITRE = "t:";

    @Deprecated
    public static final String SERIE = "s:";

    @Deprecated
    public static final String APPAREIL = "a:";

    @Deprecated
    public static final String OBSERVATION = "o:";

    @Deprecated
    public static final String VERSION = "version_regles";

    @Deprecated
    public static final String SERVEUR = "serveur";
    private static final Companion Companion = new Companion(null);
    private final SharedPreferences prefs;

    public MemoireDecodeur(Context context) {
        // The cleanup runs on every construction, before any read, but exits early once the stored
        // version reaches 2.
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, 0);
        oublierAnciensAucun();
    }

    public static CharSequence formaterEntree(Map.Entry entree) {
        return recevoirReglesServeur$lambda$13(entree);
    }

    public static String lireValeur(MemoireDecodeur memoire, String cle) {
        return oublier$lambda$12$lambda$10(memoire, cle);
    }

    private static final String oublier$lambda$12$lambda$10(MemoireDecodeur memoire, String cle) {
        return memoire.prefs.getString(cle, null);
    }

    private final void oublierAnciensAucun() {
        Object resultat;
        try {
            int preferences = this.prefs.getInt(VERSION, 0);
            resultat = Unit.INSTANCE;
            // With no version stored, getInt yields 0 and the cleanup runs; 2 or more means it
            // already ran.
            if (preferences >= 2) {
                return;
            }
            SharedPreferences.Editor editeur = this.prefs.edit();
            RegleMemoire regleMemoire = RegleMemoire.INSTANCE;
            Map<String, ?> all = this.prefs.getAll();
            Iterator<String> it = regleMemoire.aucunsAOublier(all).iterator();
            while (it.hasNext()) {
                editeur.remove(it.next());
            }
            // The version is written in the same edit as the removals, so both are applied
            // together.
            editeur.putInt(VERSION, 2).apply();
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "oublier les anciens « aucun décodeur »", erreur);
        }
    }

    public final RegleMemoire.Preference preference(String titre, String serie, String mime) {
        Object resultat = null;
        try {
            // Example: title "Dune" with MIME "video/avc" reads key "t:Dune|video/avc"; a null
            // title or series skips its lookup and passes null on.
            String valeurTitre = titre != null ? this.prefs.getString("t:" + titre + "|" + mime, null) : null;
            String valeurSerie = serie != null ? this.prefs.getString("s:" + serie + "|" + mime, null) : null;
            RegleMemoire regleMemoire = RegleMemoire.INSTANCE;
            String valeurAppareil = this.prefs.getString(APPAREIL.concat(mime), null);
            // The server rules are re-parsed from their stored text on every call.
            Map<String, String> serveur = serveur();
            resultat = regleMemoire.prefere(valeurTitre, valeurSerie, valeurAppareil, serveur.get(mime));
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "lire la mémoire des décodeurs", erreur);
        }
        // On any failure, null is returned instead of a preference.
        return (RegleMemoire.Preference) (resultat instanceof Failure ? null : resultat);
    }

    public final void retenir(String titre, String serie, String mime, String nom) {
        Object resultat = null;
        try {
            SharedPreferences.Editor editeur = this.prefs.edit();
            if (titre != null) {
                editeur.putString("t:" + titre + "|" + mime, nom);
            }
            if (serie != null) {
                editeur.putString("s:" + serie + "|" + mime, nom);
            }
            // Observations are updated only for titled choices other than "aucun"; series-only and
            // "aucun" choices are still stored under the keys above.
            if (titre != null && !nom.equals("aucun")) {
                RegleMemoire regleMemoire = RegleMemoire.INSTANCE;
                String texteObservation = this.prefs.getString(OBSERVATION.concat(mime), null);
                RegleMemoire.Observation observation = regleMemoire.observer(regleMemoire.lireObservation(texteObservation), nom, titre);
                editeur.putString(OBSERVATION.concat(mime), observation.texte());
                // When regleAppareil returns true for the updated observation, the same name also
                // becomes the device entry for this MIME type.
                if (regleMemoire.regleAppareil(observation)) {
                    editeur.putString(APPAREIL.concat(mime), nom);
                }
            }
            // All writes go through one editor and are applied together, asynchronously, by
            // apply().
            editeur.apply();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "retenir un décodeur", erreur);
        }
    }

    public final void oublier(String titre, String serie, String mime, String nom) {
        Object resultat = null;
        try {
            SharedPreferences.Editor editeur = this.prefs.edit();
            RegleMemoire regleMemoire = RegleMemoire.INSTANCE;
            // Candidate keys are the title and series keys (null when absent) plus the device key;
            // clesAOublier picks which ones to remove, also given the observation key and the
            // name.
            ArrayList cles = ArrayUtils.listOfNotNull(new String[]{titre != null ? "t:" + titre + "|" + mime : null, serie != null ? "s:" + serie + "|" + mime : null, APPAREIL.concat(mime)});
            Iterator<String> it = regleMemoire.clesAOublier(new FluxWrapper(this, (byte) 8), cles, OBSERVATION.concat(mime), nom).iterator();
            while (it.hasNext()) {
                editeur.remove(it.next());
            }
            editeur.apply();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        final Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "oublier un décodeur", erreur);
        }
    }

    /**
     * Missing server text is treated as empty, which yields an empty map.
     */
    private final Map<String, String> serveur() {
        String texte = this.prefs.getString(SERVEUR, null);
        if (texte == null) {
            texte = "";
        }
        Iterable lignes = StringUtils.lines(texte);
        ArrayList arrayList = new ArrayList();
        for (Object ligne : lignes) {
            // Lines without '=' are dropped before splitting.
            if (StringUtils.contains((String) ligne, '=')) {
                arrayList.add(ligne);
            }
        }
        Iterable iterable = (Iterable) arrayList;
        // Capacity is derived from the kept line count, with a floor of 16.
        int capacite = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(iterable, 10));
        if (capacite < 16) {
            capacite = 16;
        }
        LinkedHashMap linkedHashMap = new LinkedHashMap(capacite);
        for (Object ligne : iterable) {
            String str = (String) ligne;
            // Each line is split around '=' into a key and a value; a repeated key overwrites the
            // earlier value.
            linkedHashMap.put(StringUtils.trim(StringUtils.substringBefore(str, '=')).toString(), StringUtils.trim(StringUtils.substringAfter(str, '=', str)).toString());
        }
        return linkedHashMap;
    }

    public final void recevoirReglesServeur(String json) {
        RegleMemoire regleMemoire = RegleMemoire.INSTANCE;
        // reglesServeur runs outside the try, so a parsing failure propagates to the caller
        // instead of being logged.
        Map<String, String> regles = regleMemoire.reglesServeur(json);
        // Rules are joined as key=value lines separated by newlines, the same form serveur() reads
        // back.
        String str = CollectionUtils.joinToString(regles.entrySet(), "\n", null, null, new FormatEntree((byte) 19), 30);
        Object resultat = null;
        try {
            this.prefs.edit().putString(SERVEUR, str).apply();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("decodeur", "enregistrer les règles du tableau de bord", erreur);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    private static final CharSequence recevoirReglesServeur$lambda$13(Map.Entry entree) {
        return entree.getKey() + "=" + entree.getValue();
    }
}
