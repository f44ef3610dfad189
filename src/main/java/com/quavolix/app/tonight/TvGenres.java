/*
 * Turns a provider's raw genre string, labels separated by "|", into a set of simple Genre
 * categories, and stores which categories the user keeps. classify rejects blank input first. It
 * then rejects the whole string if any word starts with an adult stem. Otherwise it normalises
 * each label into words with tokens and tests prefix stems and exact words label by label. Choice
 * reads and writes the selected category ids in a SharedPreferences file, falls back to DEFAULT
 * when nothing is stored, and bumps a process-wide version counter after every write.
 */
package com.quavolix.app.tonight;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.profils.Profils;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ArrayUtilsBase;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EmptySet;
import unnamed.IterableUtils;
import unnamed.SetOps;
import unnamed.ArrayUtils;
import unnamed.TextOps;
import unnamed.StringUtils;

/**
 * Classe les étiquettes de genre de la source (mots séparés par « | ») dans
 * une ou plusieurs catégories simples. Le mappage est fondé sur le radical
 * (« film » attrape film/films/filmé…) après retrait des accents et de la
 * ponctuation. Une étiquette sans contenu identifiable ne donne aucune
 * catégorie. Les titres pour adultes ne sont inscrits dans aucune catégorie.
 */
public final class TvGenres {

    /**
     * isAdult matches these as prefixes, so "adult" also catches "adulte" and "adults".
     */
    private static final List<String> adultStems =
        ArrayUtils.listOf(new String[]{"pornograph", "erotique", "erotic", "adult", "xxx", "hardcore"});

    public static final TvGenres INSTANCE = new TvGenres();

    /**
     * Choice.selected returns this whenever no selection has been stored yet.
     */
    private static final Set<Genre> DEFAULT = SetOps.setOf(new Genre[]{Genre.FILMS, Genre.DIVERTISSEMENT});

    private TvGenres() {
    }

    public final Set<Genre> getDEFAULT() {
        return DEFAULT;
    }

    /// Découpe les étiquettes en mots minuscules, sans accents ni ponctuation,
    /// après décodage des entités « &apos; » et « &amp; ».
    private final List<String> tokens(String labels) {
        // Entities are decoded before splitting; otherwise "&amp;" or "&apos;" would leave stray
        // words "amp" or "apos".
        String ampersand = TextOps.replace(labels, "&apos;", "'", false);
        String decodedLabels = TextOps.replace(ampersand, "&amp;", "&", false);
        // NFD splits accented letters into a base letter plus combining marks, which the \p{M}+
        // pattern then removes, so "Série" becomes "Serie" before lowercasing.
        String folded3 = Normalizer.normalize(decodedLabels, Normalizer.Form.NFD);
        Pattern compile = Pattern.compile("\\p{M}+");
        String stripped = compile.matcher(folded3).replaceAll("");
        Locale locale = Locale.ROOT;
        CharSequence ascii = stripped.toLowerCase(locale);
        // Any run of characters outside a-z and 0-9 is a separator, so letters that are still
        // non-ASCII after mark removal also split words.
        Pattern separators = Pattern.compile("[^a-z0-9]+");
        StringUtils.requireNonNegativeLimit(0);
        Matcher matcher = separators.matcher(ascii);
        Iterable parts;
        // With no separator at all, the whole string is the single word.
        if (!matcher.find()) {
            parts = ArrayUtils.listOf(ascii.toString());
        } else {
            ArrayList pieces = new ArrayList(10);
            int start = 0;
            do {
                pieces.add(ascii.subSequence(start, matcher.start()).toString());
                start = matcher.end();
            } while (matcher.find());
            // The tail after the last separator is added too. Leading or trailing separators yield
            // empty pieces, which are dropped below. Example: "Téléfilm, drame" gives "telefilm"
            // and "drame".
            pieces.add(ascii.subSequence(start, ascii.length()).toString());
            parts = pieces;
        }
        ArrayList<String> words = new ArrayList<>();
        for (Object part : parts) {
            if (((String) part).length() > 0) {
                words.add((String) part);
            }
        }
        return words;
    }

    /// Classe les étiquettes brutes (chaîne « | ») en un sous-ensemble
    /// de catégories simples. Une chaîne vide/non renseignée ou un contenu
    /// indéfinissable renvoie un ensemble vide. Les titres pour adultes ne
    /// tombent dans aucune catégorie.
    public final Set<Genre> classify(String genresRaw) {
        // Null or blank input gives an empty set, and so does anything adult.
        if (genresRaw != null && !StringUtils.isBlank(genresRaw)) {
            // The adult check runs on the whole raw string, so one adult label empties the result
            // even if other labels would classify.
            if (INSTANCE.isAdult(genresRaw)) {
                return EmptySet.INSTANCE;
            }
            // LinkedHashSet drops duplicate categories while keeping the order in which labels
            // first produced them.
            LinkedHashSet present = new LinkedHashSet();
            Iterable labels = StringUtils.split(genresRaw, new char[]{'|'}, 0, 6);
            for (Object element : labels) {
                String label = (String) element;
                // Each label is classified on its own. A label with no non-empty words contributes
                // nothing.
                List words = INSTANCE.tokens(label);
                if (!words.isEmpty()) {
                    // Cartoon detection uses prefix stems for "animation", "animated" and "dessin"
                    // but exact words for the "anime" forms and the children's terms, so "animal"
                    // and "animalier" do not count. Example: "Dessin animé" gives the words
                    // "dessin" and "anime", and so JEUNESSE.
                    boolean isCartoon = TvGenres.hasStem(words, "animation", "animated", "dessin") || TvGenres.hasWord(words, "anime", "animes", "animee", "animees", "children", "enfant", "enfants", "jeunesse", "kids");
                    if (isCartoon) {
                        present.add(Genre.JEUNESSE);
                    }
                    // SERIES is skipped only when this same label looked like a cartoon. "Dessin
                    // animé|Série" still yields JEUNESSE and SERIES, because the second label is
                    // tested alone.
                    if (!isCartoon && TvGenres.hasStem(words, "serie", "feuilleton", "soap", "sitcom", "telenovela")) {
                        present.add(Genre.SERIES);
                    }
                    // "long" and "metrage" may be separate words anywhere in the label, so "Long
                    // métrage" gives FILMS.
                    if (TvGenres.hasStem(words, "film", "telefilm", "cinema", "movie") || (TvGenres.hasStem(words, "long") && TvGenres.hasStem(words, "metrage"))) {
                        present.add(Genre.FILMS);
                    }
                    // "jeu", "jeux" and "game" must match whole words, so "jeunesse" does not add
                    // DIVERTISSEMENT even though it starts with "jeu".
                    if (TvGenres.hasStem(words, "divertissement", "entertainment", "telerealite", "realite", "reality", "variete", "variety", "humour", "talk", "cabaret") || TvGenres.hasWord(words, "jeu", "jeux", "game")) {
                        present.add(Genre.DIVERTISSEMENT);
                    }
                    if (TvGenres.hasStem(words, "documentair", "documentary", "reportage")) {
                        present.add(Genre.DOCUMENTAIRES);
                    }
                    if (TvGenres.hasStem(words, "sport", "football", "rugby", "tennis", "cyclisme", "automobilisme", "basket", "handball", "athletisme", "martial")) {
                        present.add(Genre.SPORT);
                    }
                    // "info" and "infos" must be exact words, while "information" and "actualit"
                    // are prefixes, so "actualités" matches.
                    if (TvGenres.hasStem(words, "journal", "information", "news", "actualit") || TvGenres.hasWord(words, "info", "infos")) {
                        present.add(Genre.INFO);
                    }
                }
            }
            // This may be empty when no label hit any stem or word.
            return present;
        }
        return EmptySet.INSTANCE;
    }

    /// Détecte un contenu pour adultes à partir de la chaîne brute des étiquettes
    /// du fournisseur (même normalisation que [classify]).
    public final boolean isAdult(String genresRaw) {
        // Null or blank input is never adult.
        if (genresRaw == null || StringUtils.isBlank(genresRaw)) {
            return false;
        }
        // Unlike classify, the whole string is tokenised at once, so "|" simply acts as another
        // separator.
        List<String> words = tokens(genresRaw);
        for (String word : words) {
            for (String stem : adultStems) {
                if (TextOps.startsWith(word, stem, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /// Vrai si un mot commence par l'un des radicaux donnés.
    private static final boolean hasStem(List<String> list, String... vararg) {
        // Each word is compared with each stem as a prefix. The method returns true on the first
        // hit and false for an empty word list.
        if (!list.isEmpty()) {
            for (String word : list) {
                for (String p : vararg) {
                    if (TextOps.startsWith(word, p, false)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /// Vrai si un mot est exactement l'un des mots donnés.
    private static final boolean hasWord(List<String> list, String... vararg) {
        if (!list.isEmpty()) {
            for (String word : list) {
                // This is an exact match against the given words, so a longer word that merely
                // begins with one of them does not count.
                if (ArrayUtilsBase.indexOf(vararg, word) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /// Choix persistant des catégories retenues (par défaut : Films +
    /// Divertissement). Un compteur global est incrémenté à chaque changement.
    public static final class Choice {
        private static final String KEY = "selected";
        private static final String PREFS = "quavolix_tonight_genres";
        /**
         * Being static and volatile, the counter is shared by all Choice instances in the process.
         * Only set and remettreParDefaut change it, each by adding one.
         */
        private static volatile int version = 0;

        public static final Companion Companion = new Companion(null);

        private final SharedPreferences prefs;

        public Choice(Context context) {
            Profils profils = Profils.INSTANCE;
            Context context2 = context.getApplicationContext();
            // The application context is passed on, not the caller's context.
            this.prefs = profils.prefs(context2, "quavolix_tonight_genres");
        }

        public final Set<Genre> selected() {
            // A null result means the key was never written or was removed by remettreParDefaut,
            // and only then is DEFAULT used. A stored empty set gives an empty selection.
            Set<String> stored = this.prefs.getStringSet("selected", null);
            if (stored == null) {
                return TvGenres.INSTANCE.getDEFAULT();
            }
            Genre[] genreArrValues = Genre.values();
            ArrayList selected = new ArrayList();
            // Walking Genre.values() returns the genres in enum order and silently ignores stored
            // ids that match no Genre.
            for (Genre g : genreArrValues) {
                if (stored.contains(g.getId())) {
                    selected.add(g);
                }
            }
            return CollectionUtils.toSet(selected);
        }

        public final boolean isSelected(Genre genre) {
            return selected().contains(genre);
        }

        /// Active ou désactive une catégorie et incrémente le compteur global.
        public final void set(Genre genre, boolean on) {
            // This starts from the effective selection, so the first change on a fresh profile
            // toggles relative to Films and Divertissement rather than an empty set.
            Set cur = CollectionUtils.toMutableSet(selected());
            if (on) {
                cur.add(genre);
            } else {
                cur.remove(genre);
            }
            SharedPreferences sharedPreferences = this.prefs;
            String str = "selected";
            SharedPreferences.Editor editor = sharedPreferences.edit();
            Iterable genres = cur;
            Collection destination = new ArrayList(IterableUtils.collectionSizeOrDefault(genres, 10));
            for (Object item : genres) {
                destination.add(((Genre) item).getId());
            }
            // The ids are written as a new set. apply() updates the in-memory preferences at once
            // and writes to disk in the background.
            editor.putStringSet(str, CollectionUtils.toSet((List) destination)).apply();
            Companion companion = Companion;
            companion.setVersion(companion.getVersion() + 1);
        }

        /// Revient aux catégories par défaut et incrémente le compteur global.
        public final void remettreParDefaut() {
            // Removing the key, rather than storing DEFAULT's ids, makes selected() fall back to
            // DEFAULT again.
            this.prefs.edit().remove("selected").apply();
            Companion companion = Companion;
            companion.setVersion(companion.getVersion() + 1);
        }

        public static final class Companion {
            public Companion(DefaultConstructorMarker marker) {
                this();
            }

            public final int getVersion() {
                return Choice.version;
            }

            public final void setVersion(int i) {
                Choice.version = i;
            }

            private Companion() {
            }
        }
    }
}
