/*
 * Holds the rules that build the home-screen rows, run through the singleton INSTANCE. Element is
 * the immutable data for one tile, and the Bande, Etiquette and Genre enums name the rows, labels
 * and kinds of content. Each row builder sorts or joins its source lists, removes duplicates with
 * sansDoublon (which keeps the first item seen for each key) and keeps at most 20 items. The
 * public static cle* functions give the keys for channels (id), films and series (normalised
 * title) and history (genre plus id). Other helpers compute broadcast progress, test for a new
 * episode, read season and episode numbers from a label, bound a neighbour index and create the
 * ZAPEO tile for rows other than TV.
 */
package com.quavolix.app.ui.looping.accueil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;
import kotlin.Pair;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.NumberParser;
import unnamed.KeySelector;
import unnamed.MathUtils;
import unnamed.MediaUtil;
import unnamed.PathUtils;
import kotlin.text.MatchResult;
import unnamed.StringUtils;
import unnamed.ThemeColors;

public final class RegleAccueilLooping {
    /**
     * Immutable tile data. BandeAccueil.remplir identifies an element by genre and id when it
     * restores focus.
     */
    public final static class Element {
        private final Genre genre;
        private final String id;
        private final String titre;
        private final String image;
        private final String episodeId;
        private final Etiquette etiquette;
        private final String programme;
        private final Float avancement;
        private final Integer saison;
        private final Integer episode;
        /**
         * Timestamps where 0 is the default value; filmsDeLaSemaine never treats an ajout of 0 as
         * recent.
         */
        private final long recence;
        private final long ajout;
        private final long modif;
        private final boolean reprise;

        public Element(Genre genre, String id, String titre, String image, String episodeId,
                Etiquette etiquette, String programme, Float avancement, Integer saison,
                Integer episode, long recence, long ajout, long modif, boolean reprise) {
            this.genre = genre;
            this.id = id;
            this.titre = titre;
            this.image = image;
            this.episodeId = episodeId;
            this.etiquette = etiquette;
            this.programme = programme;
            this.avancement = avancement;
            this.saison = saison;
            this.episode = episode;
            this.recence = recence;
            this.ajout = ajout;
            this.modif = modif;
            this.reprise = reprise;
        }

        // valeurs par defaut : chaque bit de mask remplace l'argument correspondant
        public Element(
                Genre genre, String id, String titre, String image, String episodeId,
                Etiquette etiquette, String programme, Float avancement, Integer saison,
                Integer episode, long recence, long ajout, long modif, boolean reprise,
                int mask, DefaultConstructorMarker marker) {
            // genre, id and titre are never replaced. Each mask bit from 8 to 8192 resets one
            // later argument, in order, to null, AUCUNE, 0 or false. For example, mask 8 | 128 =
            // 136 clears image and avancement. The marker is not read.
            this(genre, id, titre,
                    (mask & 8) != 0 ? null : image,
                    (mask & 16) != 0 ? null : episodeId,
                    (mask & 32) != 0 ? Etiquette.AUCUNE : etiquette,
                    (mask & 64) != 0 ? null : programme,
                    (mask & 128) != 0 ? null : avancement,
                    (mask & 256) != 0 ? null : saison,
                    (mask & 512) != 0 ? null : episode,
                    (mask & 1024) != 0 ? 0L : recence,
                    (mask & 2048) != 0 ? 0L : ajout,
                    (mask & 4096) != 0 ? 0L : modif,
                    (mask & 8192) != 0 ? false : reprise);
        }

        public final long getAjout() {
            return ajout;
        }

        public final Float getAvancement() {
            return avancement;
        }

        public final Integer getEpisode() {
            return episode;
        }

        public final String getEpisodeId() {
            return episodeId;
        }

        public final Etiquette getEtiquette() {
            return etiquette;
        }

        public final Genre getGenre() {
            return genre;
        }

        public final String getId() {
            return id;
        }

        public final String getImage() {
            return image;
        }

        public final long getModif() {
            return modif;
        }

        public final String getProgramme() {
            return programme;
        }

        public final long getRecence() {
            return recence;
        }

        public final boolean getReprise() {
            return reprise;
        }

        public final Integer getSaison() {
            return saison;
        }

        public final String getTitre() {
            return titre;
        }
    }

    public enum Bande {
        TV,
        FILMS,
        SERIES,
        HISTORIQUE;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public enum Etiquette {
        AUCUNE,
        NOUVEAU,
        NOUVEL_EPISODE;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public enum Genre {
        CHAINE,
        FILM,
        SERIE,
        ZAPEO;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Public key functions; each one forwards to a private helper below.
     */
    public static String cleChaine(Element element) {
        return idChaine(element);
    }

    public static String cleFilm(Element element) {
        return titreFilm(element);
    }

    public static String cleSerie(Element element) {
        return titreSerie(element);
    }

    public static String cleHistorique(Element element) {
        return valeurHistorique(element);
    }

    public final Float avancementEmission(Long debut, Long fin, long maintenant) {
        // Returns null when either bound is missing or the span is empty or negative, so the
        // division below never divides by zero.
        if (debut == null || fin == null || fin.longValue() <= debut.longValue()) {
            return null;
        }
        // Worked number: debut 1000, fin 2000, maintenant 1500 gives 0.5. Times before debut clamp
        // to 0 and times after fin clamp to 1.
        return Float.valueOf(MathUtils.clamp((float) (maintenant - debut.longValue()) / (fin.longValue() - debut.longValue()), 0.0f, 1.0f));
    }

    public final List<Element> chaines(List<Element> chainesFav, List<Element> chainesDebut) {
        // Favourites come first, so when a channel appears in both lists the favourite copy is the
        // one kept.
        return CollectionUtils.take(sansDoublon(CollectionUtils.plus(chainesFav, chainesDebut), new KeySelector((byte) 4)), 20);
    }

    public final List<Element> filmsDeLaSemaine(List<Element> films, long maintenant) {
        // Sorts newest ajout first before removing duplicates, so of two duplicates the more
        // recently added one is kept.
        Iterable<Element> iterableSansDoublon = sansDoublon(CollectionUtils.sortedWith(films, new Comparator() {
            @Override
            public final int compare(Object t, Object t1) {
                return MediaUtil.compareValues(Long.valueOf(((Element) t1).getAjout()), Long.valueOf(((Element) t).getAjout()));
            }
        }), new KeySelector((byte) 3));
        ArrayList arrayList = new ArrayList();
        for (Object obj : iterableSansDoublon) {
            Element it = (Element) obj;
            // Recent means added within the last 604800000 ms, which is JOURS_SEMAINE times
            // JOUR_MS (7 days); an ajout of 0 is never recent.
            if (it.getAjout() > 0 && it.getAjout() >= maintenant - 604800000L) {
                arrayList.add(obj);
            }
        }
        List<Element> recents = arrayList;
        // When no film is recent, the row falls back to every de-duplicated film, newest first, so
        // it is empty only when the input is empty.
        return CollectionUtils.take(!recents.isEmpty() ? recents : iterableSansDoublon, 20);
    }

    public final List<Element> historique(List<Element> sessionValeurs) {
        // Newest recence first, so a repeated entry keeps its most recent occurrence.
        return CollectionUtils.take(sansDoublon(CollectionUtils.sortedWith(sessionValeurs, new Comparator() {
            @Override
            public final int compare(Object t, Object t1) {
                return MediaUtil.compareValues(Long.valueOf(((Element) t1).getRecence()), Long.valueOf(((Element) t).getRecence()));
            }
        }), new KeySelector((byte) 6)), 20);
    }

    public final boolean nouvelEpisode(long modif, long reference) {
        // A reference of 0 or less means there is nothing to compare with, so the answer is false.
        return reference > 0 && modif > reference;
    }

    public final Pair saisonEpisode(String libelle) {
        // Matches labels such as "S2 · E5" or "S 02 · É 11", with spaces allowed around each part.
        // Group 1 is the season and group 2 the episode.
        Pattern motif = Pattern.compile("S\\s*(\\d+)\\s*·\\s*[EÉ]\\s*(\\d+)");
        if (libelle == null) {
            return null;
        }
        Matcher matcher = motif.matcher(libelle);
        // Only the first match in the label is used.
        MatchResult detail = PathUtils.findNext(matcher, 0, libelle);
        if (detail == null) {
            return null;
        }
        // If either number cannot be read as an int, the whole result is null.
        Integer num = NumberParser.toIntOrNull(detail.getGroupValues().get(1));
        if (num == null) {
            return null;
        }
        Integer num2 = NumberParser.toIntOrNull(detail.getGroupValues().get(2));
        if (num2 == null) {
            return null;
        }
        return new Pair(num, num2);
    }

    public final List<Element> series(List<Element> adaptees, List<Element> top) {
        // Adapted series, newest modif first, come before top series, newest ajout first; a series
        // in both lists keeps its adapted entry.
        return CollectionUtils.take(sansDoublon(CollectionUtils.plus(CollectionUtils.sortedWith(adaptees, new Comparator() {
            @Override
            public final int compare(Object t, Object t1) {
                return MediaUtil.compareValues(Long.valueOf(((Element) t1).getModif()), Long.valueOf(((Element) t).getModif()));
            }
        }), CollectionUtils.sortedWith(top, new Comparator() {
            @Override
            public final int compare(Object t, Object t1) {
                return MediaUtil.compareValues(Long.valueOf(((Element) t1).getAjout()), Long.valueOf(((Element) t).getAjout()));
            }
        })), new KeySelector((byte) 5)), 20);
    }

    public final Element tuileZapeo(Bande bande) {
        // The TV row never gets a ZAPEO tile.
        if (bande == Bande.TV) {
            return null;
        }
        // Mask 16376 sets bits 8 through 8192, so every argument from image onward takes its
        // default (null, AUCUNE, 0 or false). The id is the row name, for example "FILMS".
        return new Element(Genre.ZAPEO, bande.name(), "", null, null, null, null, null, null, null, 0L, 0L, 0L, false, 16376, null);
    }

    /**
     * Worked numbers: i 0 with delta -1 gives null, i 2 with delta 1 and size 3 gives null, and i
     * 1 with delta 1 and size 3 gives 2.
     */
    public final Integer voisine(int i, int delta, int size) {
        int voisine = i + delta;
        if (voisine < 0 || voisine >= size) {
            return null;
        }
        return Integer.valueOf(voisine);
    }

    private static final String idChaine(Element element) {
        return element.getId();
    }

    private static final String titreFilm(Element element) {
        // Films and series share the same title normalisation, so titles that differ only in case
        // or outer spaces count as duplicates.
        return INSTANCE.cleTitre(element.getTitre());
    }

    private static final String titreSerie(Element element) {
        return INSTANCE.cleTitre(element.getTitre());
    }

    private static final String valeurHistorique(Element element) {
        // Builds the key from the genre name, ":" and the id, so equal ids in different genres
        // stay apart.
        return ThemeColors.concat(element.getGenre().name(), ":", element.getId());
    }

    private final String cleTitre(String str) {
        String strF0 = StringUtils.trim(str).toString();
        // Locale.ROOT makes lowercasing the same whatever the device language is.
        return strF0.toLowerCase(Locale.ROOT);
    }

    /**
     * Keeps the input order and the first item for each key the callback returns; an empty list
     * gives an empty list.
     */
    private final <T> List<T> sansDoublon(List<? extends T> list, Function1 actionCallback) {
        HashSet hashSet = new HashSet();
        ArrayList arrayList = new ArrayList();
        for (Object t : list) {
            // HashSet.add returns false for a key already seen, which drops the later item.
            if (hashSet.add(actionCallback.invoke(t))) {
                arrayList.add(t);
            }
        }
        return arrayList;
    }

    public static final RegleAccueilLooping INSTANCE = new RegleAccueilLooping();
    private static final long JOUR_MS = 86400000;
    public static final int JOURS_SEMAINE = 7;
    /**
     * The 20-item limit used by every row builder above.
     */
    public static final int MAX_TUILES = 20;

    private RegleAccueilLooping() {
    }
}
