/*
 * Turns a flat list of read programme lines into per-stream inputs for FusionGuide. fusionner
 * groups the lines by their (rang, source) pair. It sorts the streams and then the lines inside
 * each stream, using comparators built by MediaUtil.createRequirement. It converts every line to a
 * FusionGuide.Ligne and hands the whole list to FusionGuide.INSTANCE.fusionner. The static key
 * methods expose a line's fields, or a stream entry's key parts, as Comparable values. The class
 * holds no state, and Ligne is an immutable value that carries both the stream identity and the
 * programme content.
 */
package com.quavolix.app.epgcore.internal;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.GenreLabelMapper;
import unnamed.IterableUtils;
import unnamed.MediaUtil;

/**
 * Regroupe les lignes lues par flux (rang, source), les trie, puis les confie à
 * {@link FusionGuide}.
 */
public final class FusionLecture {
	private FusionLecture() {}

    public static final FusionLecture INSTANCE = new FusionLecture();

    /** Clé de tri d'une ligne : son titre. */
    public static Comparable parTitre(Ligne ligne) {
        // Returns the title unchanged, so a null title is returned as a null key.
        return ligne.getTitre();
    }

    /** Clé de tri d'une ligne : son début. */
    public static Comparable parDebut(Ligne ligne) {
        return ligne.getDebut();
    }

    /** Clé de tri d'un flux : son rang. */
    public static Comparable parRang(Map.Entry entry) {
        // Reads the first part of the (rang, source) key of a grouped stream entry; the cast fails
        // if the key is not an Pair.
        return (Comparable) ((Pair) entry.getKey()).getFirst();
    }

    /** Clé de tri d'une ligne : sa fin. */
    public static Comparable parFin(Ligne ligne) {
        return ligne.getFin();
    }

    /** Clé de tri d'un flux : sa source. */
    public static Comparable parSource(Map.Entry entry) {
        // Reads the second part of the stream key, the source string.
        return (Comparable) ((Pair) entry.getKey()).getSecond();
    }

    /** Une ligne lue, avec le rang et la source de son flux. */
    public static final class Ligne {
        /**
         * Rank and source together identify the stream a line came from; the other fields are the
         * programme itself.
         */
        private final int rang;
        private final String source;
        private final long debut;
        private final long fin;
        private final String titre;
        private final String description;
        private final String genre;

        public Ligne(int rang, String source, long debut, long fin, String titre, String description, String genre) {
            this.rang = rang;
            this.source = source;
            this.debut = debut;
            this.fin = fin;
            this.titre = titre;
            this.description = description;
            this.genre = genre;
        }

        public int getRang() {
            return rang;
        }

        public String getSource() {
            return source;
        }

        public long getDebut() {
            return debut;
        }

        public long getFin() {
            return fin;
        }

        public String getTitre() {
            return titre;
        }

        public String getDescription() {
            return description;
        }

        public String getGenre() {
            return genre;
        }
    }

    /** Regroupe les lignes par (rang, source) en flux triés, puis lance la fusion. */
    public List<FusionGuide.Sortie> fusionner(List<Ligne> lignes) {
        // An empty input returns the shared empty list at once, so FusionGuide is never called
        // with no entries.
        if (lignes.isEmpty()) {
            return EmptyList.INSTANCE;
        }
        // LinkedHashMap keeps the streams in the order their first line appeared, which is the
        // order the sort starts from.
        Map<Pair<Integer, String>, List<Ligne>> parFlux = new LinkedHashMap<>();
        for (Ligne ligne : lignes) {
            // A new key object is built for each line; lines whose keys compare equal end up in
            // the same list.
            Pair<Integer, String> cle = new Pair<>(ligne.getRang(), ligne.getSource());
            List<Ligne> existant = parFlux.get(cle);
            List<Ligne> liste;
            liste = existant;
            // The first line of a stream creates and registers its list; later lines of that
            // stream append to it.
            if (existant == null) {
                List<Ligne> ajoute = new ArrayList<>();
                parFlux.put(cle, ajoute);
                liste = ajoute;
            }
            liste.add(ligne);
        }
        // Streams are ordered with a two-part comparator before conversion, so the entries reach
        // FusionGuide in that order.
        List<Map.Entry<Pair<Integer, String>, List<Ligne>>> flux = CollectionUtils.sortedWith(
			parFlux.entrySet(), MediaUtil.createRequirement(
					new GenreLabelMapper((byte) 5),
					new GenreLabelMapper((byte) 6)
			)
		);
        // The capacity comes from the stream count, with 10 as the fallback given to
        // sizeOrDefault.
        List<FusionGuide.Entree> entrees = new ArrayList<>(IterableUtils.collectionSizeOrDefault(flux, 10));
        for (Map.Entry<Pair<Integer, String>, List<Ligne>> garnie : flux) {
            Pair<Integer, String> cle = garnie.getKey();
            List<Ligne> programmes = garnie.getValue();
            String source = cle.getSecond();
            // Each stream's lines are sorted with their own three-part comparator, independently
            // of the other streams.
            List<Ligne> tries = CollectionUtils.sortedWith(programmes, MediaUtil.createRequirement(
					new GenreLabelMapper((byte) 7),
					new GenreLabelMapper((byte) 8),
					new GenreLabelMapper((byte) 9)
			));
            // The output list keeps the sorted order, which is the only order FusionGuide receives
            // for this stream.
            List<FusionGuide.Ligne> triees = new ArrayList<>(IterableUtils.collectionSizeOrDefault(tries, 10));
            for (Ligne ligne : tries) {
                // Only start, end, title, description and genre are carried over; the remaining
                // three arguments are the same fixed values for every line.
                triees.add(new FusionGuide.Ligne(ligne.getDebut(), ligne.getFin(), ligne.getTitre(), ligne.getDescription(), ligne.getGenre(), null, 32, null));
            }
            // Only the source string goes into the entry and the rank is dropped, so two streams
            // that share a source but differ in rank become two entries with the same source.
            entrees.add(new FusionGuide.Entree(source, 0L, triees));
        }
        return FusionGuide.INSTANCE.fusionner(entrees);
    }
}
