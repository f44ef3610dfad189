/*
 * Builds a lookup from normalized channel aliases to guide keys and serves it, reading two text
 * resources filtered by country. pays normalizes the requested codes and rebuilds the map through
 * construire only when the set differs from the last one loaded; construire merges what lire
 * returns for each file. alias reads the current map without locking. The map starts empty, so
 * alias returns null for everything until pays has run once. dico and paysCharges are volatile and
 * are always replaced whole, never changed in place.
 */
package com.quavolix.app.concordance;

import com.quavolix.app.epgcore.internal.EpgXmlParser;
import com.quavolix.app.epgcore.internal.PrefixesPays;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ReaderUtils;
import unnamed.StringUtils;
import unnamed.EmptyMapSentinel;
import unnamed.Preconditions;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import kotlin.text.Charsets;

/**
 * Concordance entre les noms de chaînes et les clés du guide : chaque alias normalisé mène à la
 * clé de sa chaîne. Les lignes des fichiers s'écrivent `pays|clé|alias1,alias2`.
 */
public final class Concordance {

    private static volatile Map<String, String> dico = EmptyMapSentinel.INSTANCE;
    private static volatile Set<String> paysCharges;

    // Les fichiers de concordance, lus parmi les ressources.
    private static final String IPTVORG = "/concordance/concordance-iptvorg.txt";
    private static final String MANUELLE = "/concordance/concordance-manuelle.txt";

    public static final Concordance INSTANCE = new Concordance();

    private Concordance() {}

    /** Charge la concordance des pays donnés. Sans pays, toutes les lignes comptent. */
    public final synchronized void pays(Collection<String> codes) throws IOException {
        // Codes normalisés, sans les vides.
        List<String> normalises = new ArrayList<>(IterableUtils.collectionSizeOrDefault(codes, 10));
        for (String code : codes) {
            // Codes are trimmed and passed through PrefixesPays.normaliser, the same normalization
            // lire applies to each line's country field, so both sides compare alike.
            normalises.add(PrefixesPays.INSTANCE.normaliser(StringUtils.trim(code).toString()));
        }
        Collection<String> nonVides = new ArrayList<>();
        for (String code : normalises) {
            if (code.length() > 0) {
                nonVides.add(code);
            }
        }
        // Duplicates collapse here. An empty or all-blank input gives an empty set, which lire
        // treats as no filter, so every line counts.
        Set<String> clow = CollectionUtils.toSet(nonVides);
        // Mêmes pays : la concordance déjà chargée reste bonne.
        if (clow.equals(paysCharges)) {
            return;
        }
        // If construire throws, neither field is assigned and the earlier map stays in use.
        dico = construire(clow);
        paysCharges = clow;
    }

    /** Clé du guide qui correspond à cet alias, ou null. */
    public final String alias(String cle) {
        return dico.get(cle);
    }

    /**
     * Fusionne les deux fichiers, la concordance manuelle l'emportant. Une clé qui est aussi la cible
     * d'une autre est écartée.
     */
    private Map<String, String> construire(Set<String> pays) throws IOException {
        HashMap<String, String> carte = new HashMap<>(lire(IPTVORG, pays));
        // The manual file is read second, so for the same alias its target replaces the IPTVORG
        // one. Ambiguity is judged per file: an alias dropped as ambiguous in the manual file
        // keeps its IPTVORG target.
        carte.putAll(lire(MANUELLE, pays));
        HashSet<String> valeur = new HashSet<>(carte.values());
        Map<String, String> res = new HashMap<>();
        for (Map.Entry<String, String> entree : carte.entrySet()) {
            String cle = entree.getKey();
            String cible = entree.getValue();
            // Drops aliases that are themselves targets. With a→b and b→c, b→c goes and a→b stays,
            // so no value in the result is also a key in it.
            if (!valeur.contains(cle)) {
                res.put(cle, cible);
            }
        }
        return res;
    }

    /**
     * Lit un fichier de concordance. Les lignes vides et celles qui commencent par `#` sont ignorées ;
     * un alias qui mène à deux cibles différentes est ambigu et écarté.
     */
    private Map<String, String> lire(String chemin, Set<String> pays) throws IOException {
        InputStream flux = Concordance.class.getResourceAsStream(chemin);
        if (flux == null) {
            // A missing resource counts as an empty file.
            return EmptyMapSentinel.INSTANCE;
        }
        HashMap<String, String> carte = new HashMap<>();
        HashSet<String> ambigu = new HashSet<>();
        BufferedReader lecteur = new BufferedReader(new InputStreamReader(flux, Charsets.UTF_8), 8192);
        try {
            for (Iterator<?> lignes = ReaderUtils.lineSequence(lecteur).iterator(); lignes.hasNext();) {
                String ligne = StringUtils.trim((String) lignes.next()).toString();
                if (ligne.length() == 0 || StringUtils.startsWith(ligne, "#", false)) {
                    continue;
                }
                List<String> champ = StringUtils.split(ligne, new String[]{"|"});
                if (champ.size() < 3) {
                    continue;
                }
                if (!pays.isEmpty()
                        && !pays.contains(PrefixesPays.INSTANCE.normaliser(StringUtils.trim(champ.get(0)).toString()))) {
                    continue;
                }
                // Targets and aliases both go through normalizeKey, so alias must be called with a
                // key normalized the same way.
                String cible = EpgXmlParser.INSTANCE.normalizeKey(StringUtils.trim(champ.get(1)).toString());
                if (cible.length() == 0) {
                    continue;
                }
                for (String alias : StringUtils.split(champ.get(2), new String[]{","})) {
                    String cle = EpgXmlParser.INSTANCE.normalizeKey(StringUtils.trim(alias).toString());
                    // An alias equal to its own target is skipped. An alias already marked
                    // ambiguous stays out even if later lines agree on one target.
                    if (cle.length() == 0 || cle.equals(cible) || ambigu.contains(cle)) {
                        continue;
                    }
                    String vieux = carte.get(cle);
                    if (vieux == null) {
                        carte.put(cle, cible);
                    } else if (!vieux.equals(cible)) {
                        carte.remove(cle);
                        ambigu.add(cle);
                    }
                }
            }
        } catch (Throwable e) {
            // On any failure the reader goes to closeFinally together with the error, and the
            // error is then rethrown; on success the reader is closed below.
            Preconditions.closeFinally(lecteur, e);
            throw e;
        }
        lecteur.close();
        return carte;
    }
}
