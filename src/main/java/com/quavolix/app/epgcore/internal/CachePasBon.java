/*
 * Keeps in-memory copies of parsed guide data so that files are not re-read while they are
 * unchanged. Each source's parsed channels and programmes are cached under its key and stamped
 * from the written-at times of its programme and channel files. A cached entry is reused only
 * while that stamp still matches. Link maps are cached per file and key against a numeric
 * generation, and name maps sit in a single slot matched on two strings. Every public method is
 * synchronized on the instance, so builders passed in run under the lock.
 */
package com.quavolix.app.epgcore.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.jvm.functions.Function0;
import unnamed.IterableUtils;
import unnamed.EqualsUtil;
import unnamed.Ranges;

public final class CachePasBon {
    /**
     * Single-slot cache: its key is matched against noms' generation parameter, and its value is a
     * Noms whose own generation is matched against str.
     */
    private Pair noms;
    private final HashMap<String, Source> sources = new HashMap<>();
    private final HashMap<String, Liens> liens = new HashMap<>();

    public static final class Liens {
        private final long generation;
        private final Map<String, List<String>> liens;

        public Liens(long generation, Map<String, ? extends List<String>> liens) {
            this.generation = generation;
            this.liens = (Map<String, List<String>>) (Map) liens;
        }

        public final long getGeneration() {
            return generation;
        }

        public final Map<String, List<String>> getLiens() {
            return liens;
        }
    }

    public static final class Noms {
        private final String generation;
        private final Map<String, List<String>> noms;

        public Noms(String generation, Map<String, ? extends List<String>> noms) {
            this.generation = generation;
            this.noms = (Map<String, List<String>>) (Map) noms;
        }

        public final String getGeneration() {
            return generation;
        }

        public final Map<String, List<String>> getNoms() {
            return noms;
        }
    }

    public static final class Source {
        private final long estampille;
        private final List<CanauxGuides.Canal> canaux;
        private final Map<String, List<EmissionsGuides.Emission>> emissions;
        private final Map<String, Map<String, List<HorairesGuide.Emission>>> parTitre;

        public Source(long estampille, List<CanauxGuides.Canal> canaux,
                Map<String, ? extends List<EmissionsGuides.Emission>> emissions,
                Map<String, ? extends Map<String, ? extends List<HorairesGuide.Emission>>> parTitre) {
            this.estampille = estampille;
            this.canaux = canaux;
            this.emissions = (Map<String, List<EmissionsGuides.Emission>>) (Map) emissions;
            this.parTitre = (Map<String, Map<String, List<HorairesGuide.Emission>>>) (Map) parTitre;
        }

        public final List<CanauxGuides.Canal> getCanaux() {
            return canaux;
        }

        public final Map<String, List<EmissionsGuides.Emission>> getEmissions() {
            return emissions;
        }

        public final long getEstampille() {
            return estampille;
        }

        public final Map<String, Map<String, List<HorairesGuide.Emission>>> getParTitre() {
            return parTitre;
        }
    }

    /**
     * Combines the two write times as emissions × 31 + channels, with a missing file counting as
     * 0. For example, 10 and 5 give 315.
     */
    private final long estampille(File file, String str) {
        Long ecritLe = EmissionsGuides.INSTANCE.ecritLe(file, str);
        long emissionsEcritLe = ecritLe != null ? ecritLe.longValue() : 0L;
        Long canauxEcritLe = CanauxGuides.INSTANCE.ecritLe(file, str);
        return (emissionsEcritLe * 31) + (canauxEcritLe != null ? canauxEcritLe.longValue() : 0L);
    }

    /**
     * Only checks whether a cached entry matches the current stamp. It never loads anything.
     */
    public final synchronized boolean chaud(File file, String str) {
        Source source = this.sources.get(str);
        return source != null && source.getEstampille() == estampille(file, str);
    }

    /**
     * The cache key joins the file name and str with "|". A result is stored only when generation
     * is non-null, so a null generation rebuilds on every call. A different generation rebuilds
     * and replaces the stored entry.
     */
    public final synchronized Map<String, List<String>> liens(String fichier, String str, Long generation, Function0 fabrique) {
        String cle = fichier + "|" + str;
        Liens liens = this.liens.get(cle);
        if (liens != null) {
            if (generation == null || liens.getGeneration() != generation.longValue()) {
                liens = null;
            }
            if (liens != null) {
                return liens.getLiens();
            }
        }
        Map map = (Map) fabrique.invoke();
        if (generation != null) {
            this.liens.put(cle, new Liens(generation.longValue(), map));
        }
        return map;
    }

    public final synchronized Map<String, List<String>> noms(String generation, String str, Function0 fabrique) {
        Pair aideRow = this.noms;
        if (aideRow != null) {
            // A hit needs the slot key to equal generation and the stored Noms generation to equal
            // a non-null str. Any miss rebuilds and overwrites the only slot.
            if (!EqualsUtil.areEqual(aideRow.getFirst(), generation) || str == null || !EqualsUtil.areEqual(((Noms) aideRow.getSecond()).getGeneration(), str)) {
                aideRow = null;
            }
            if (aideRow != null) {
                return ((Noms) aideRow.getSecond()).getNoms();
            }
        }
        Map map = (Map) fabrique.invoke();
        Noms noms = new Noms(str, map);
        this.noms = new Pair(generation, noms);
        return map;
    }

    /**
     * Returns the cached parse while the stamp matches. Otherwise it re-reads the channels and
     * programmes and builds a per-channel index grouped by key.
     */
    public final synchronized Source source(File file, String str) {
        long estampille = estampille(file, str);
        Source source = this.sources.get(str);
        if (source != null) {
            if (source.getEstampille() != estampille) {
                source = null;
            }
            if (source != null) {
                return source;
            }
        }
        List<CanauxGuides.Canal> lirePret = CanauxGuides.INSTANCE.lirePret(file, str);
        // A source with no ready channels is removed from the cache and reported as null, so it is
        // re-read on the next call.
        if (lirePret.isEmpty()) {
            this.sources.remove(str);
            return null;
        }
        Map<String, List<EmissionsGuides.Emission>> lireParCanal = EmissionsGuides.INSTANCE.lireParCanal(file, str);
        Map<String, Map<String, List<HorairesGuide.Emission>>> parCanal = new LinkedHashMap<>(Ranges.mapCapacity(lireParCanal.size()));
        Iterator<Map.Entry<String, List<EmissionsGuides.Emission>>> it = lireParCanal.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, List<EmissionsGuides.Emission>> entry = it.next();
            String key = entry.getKey();
            List<EmissionsGuides.Emission> emissions = entry.getValue();
            ArrayList<HorairesGuide.Emission> arrayList = new ArrayList<>(IterableUtils.collectionSizeOrDefault(emissions, 10));
            for (EmissionsGuides.Emission emission : emissions) {
                // Only the start, title and key of each programme are copied into the lighter
                // HorairesGuide form.
                arrayList.add(new HorairesGuide.Emission(emission.getDebut(), emission.getTitre(), emission.getCle()));
            }
            // Group the programmes of the channel by their key
            Map<String, List<HorairesGuide.Emission>> parCle = new LinkedHashMap<>();
            int size = arrayList.size();
            for (int i = 0; i < size; i++) {
                HorairesGuide.Emission emissionGuide = arrayList.get(i);
                String cle = emissionGuide.getCle();
                List<HorairesGuide.Emission> groupe = parCle.get(cle);
                if (groupe == null) {
                    groupe = new ArrayList<>();
                    parCle.put(cle, groupe);
                }
                groupe.add(emissionGuide);
            }
            parCanal.put(key, parCle);
        }
        // The stamp is computed again after the reads, rather than reusing the value from the
        // start of the method.
        Source nouvelle = new Source(estampille(file, str), lirePret, lireParCanal, parCanal);
        this.sources.put(str, nouvelle);
        return nouvelle;
    }
}
