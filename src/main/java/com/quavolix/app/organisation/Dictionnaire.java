/*
 * Classifies free-text channel names, category labels and genre labels by matching their word
 * groups against fixed multilingual vocabularies. The raw word lists are declared first and are
 * normalized once with Texte.norm into keyed sets while the class initializes, so every lookup
 * compares normalized forms only. Each public query splits its input with Texte.groupes, sometimes
 * after stripping exception phrases or platform names with Texte.sans, and hands the groups to
 * codes or to a direct membership loop. TV queries then keep the first hit in ORDRE_TV, while
 * genre queries return every hit. All tables are static, are built once during class
 * initialization, and are not modified by any method here.
 */
package com.quavolix.app.organisation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ArrayUtils;
import unnamed.ArrayUtilsBase;
import unnamed.CollectionExtensions;
import unnamed.CollectionUtils;
import kotlin.Pair;
import unnamed.EmptySets;
import unnamed.IterableUtils;
import unnamed.ComparisonUtils;
import unnamed.Ranges;
import unnamed.SetOps;

/**
 * All tables are static, and the single instance exists so that the initializers and callers can
 * reach the private helpers mots, index and codes.
 */
public final class Dictionnaire {

    /**
     * Declared before every other static field because the word lists below call INSTANCE.mots
     * while the class initializes. If it were moved lower, INSTANCE would still be null at that
     * point and initialization would fail with a NullPointerException.
     */
    public static final Dictionnaire INSTANCE = new Dictionnaire();

    /**
     * Private so that INSTANCE remains the only instance; the class keeps no per-instance state.
     */
    private Dictionnaire() {}

    /**
     * Wraps the given words as a list; it is only called through INSTANCE while the static tables
     * are built.
     */
    private final List<String> mots(String... strings) {
        return ArrayUtilsBase.asListFrom(strings);
    }

    // ─────────────────────────────────────────────────────────────
    // Catégories TV par GROUPE de mots (chaîne ou catégorie)
    // ─────────────────────────────────────────────────────────────

    private static final List<String> ORDRE_TV = ArrayUtils.listOf(
        "radio", "sport", "jeunesse", "infos", "cinema", "series",
        "documentaires", "musique", "culture",
        "regionales", "internationales", "divertissement", "generalistes"
    );

    /**
     * Returns the shared static list itself rather than a copy, so every caller sees the same
     * object.
     */
    public final List<String> getORDRE_TV() { return ORDRE_TV; }

    /**
     * Raw, un-normalized words for each TV category, matched against the words of a category
     * label. An entry containing a space, such as "premier league", matches only when
     * Texte.groupes yields that whole phrase as one group. It must stay above TV_CATEGORIE_N,
     * which indexes it during the same initialization pass.
     */
    private static final Map<String, List<String>> TV_CATEGORIE = Ranges.mapOf(
        new Pair("radio",           INSTANCE.mots("radio", "radios", "fm")),
        new Pair("sport",           INSTANCE.mots("sport", "sports", "sporting", "deportes",
                             "foot", "football", "soccer", "calcio", "fussball",
                             "tennis", "golf", "basket", "basketball", "nba", "nfl", "nhl", "mlb",
                             "rugby", "cyclisme", "cycling", "motorsport", "motor", "racing",
                             "f1", "formula 1", "moto", "motogp",
                             "ufc", "mma", "boxe", "boxing", "wrestling", "wwe",
                             "hockey", "ligue 1", "ligue 2", "premier league",
                             "liga", "serie a", "bundesliga", "champions league",
                             "eurosport", "bein", "dazn", "equidia", "turf")),
        new Pair("jeunesse",        INSTANCE.mots("jeunesse", "enfants", "enfant", "kids", "kid",
                             "children", "child", "junior", "jr",
                             "baby", "bebe", "cartoon", "cartoons", "dessin anime", "dessins animes",
                             "kinder", "jeugd", "kinderen",
                             "infantil", "infantiles", "ninos",
                             "bambini", "ragazzi",
                             "mangas", "manga", "anime")),
        new Pair("infos",           INSTANCE.mots("info", "infos", "information", "informations",
                             "actualite", "actualites", "actu", "news",
                             "nieuws", "noticias", "notizie", "nachrichten",
                             "jornal", "journal", "business news", "finance", "bourse",
                             "24h news")),
        new Pair("cinema",          INSTANCE.mots("cinema", "cine", "film", "films", "movie", "movies",
                             "filme", "pelicula", "peliculas", "kino", "polar")),
        new Pair("series",          INSTANCE.mots("serie", "series", "telenovela", "telenovelas",
                             "novela", "novelas", "soap", "soaps", "sitcom", "sitcoms",
                             "serien")),
        new Pair("documentaires",   INSTANCE.mots("documentaire", "documentaires", "documentary", "documentaries",
                             "documental", "documentales", "documentario", "documentari",
                             "dokumentation", "dokus", "docu", "docs",
                             "decouverte", "discovery", "nature", "wildlife",
                             "science", "sciences", "histoire", "history",
                             "voyage", "travel", "planete", "animaux", "animals")),
        new Pair("musique",         INSTANCE.mots("musique", "music", "musica", "muziek", "musik",
                             "hits", "clips", "clip",
                             "mtv", "concert", "concerts", "jazz", "rock",
                             "hip hop", "rap", "rnb", "r&b", "lounge", "chill")),
        new Pair("culture",         INSTANCE.mots("culture", "cultural", "culturel", "arts", "arte",
                             "kultur", "cultuur",
                             "theatre", "opera", "classique", "classical", "musee", "museum")),
        new Pair("regionales",      INSTANCE.mots("regional", "regionale", "regionales", "regionaux",
                             "regionaal", "local", "locale", "locales", "lokaal", "lokale",
                             "region", "regio",
                             "communautaire", "community", "proximite")),
        new Pair("internationales", INSTANCE.mots("international", "internationale", "internationales",
                             "internationals",
                             "world", "monde", "global", "worldwide",
                             "intl")),
        new Pair("divertissement",   INSTANCE.mots("divertissement", "entertainment", "entretenimiento",
                             "intrattenimento", "unterhaltung",
                             "amusement", "variete", "variety",
                             "comedy", "comedie", "humour", "humor",
                             "telerealite", "reality", "talk",
                             "jeux", "game", "lifestyle", "cuisine", "cooking", "food")),
        new Pair("generalistes",     INSTANCE.mots("generaliste", "generalistes", "general", "generalist",
                             "generalistas", "generalisten", "generalisti",
                             "allgemein",
                             "tnt", "dtt", "tdt",
                             "national", "nationale", "nationales",
                             "free to air", "fta"))
    );

    /**
     * Narrower vocabulary used for channel names. It has keys for only eight of the thirteen
     * ORDRE_TV categories, so tvSelonNom can never return culture, regionales, internationales,
     * divertissement or generalistes.
     */
    private static final Map<String, List<String>> TV_NOM = Ranges.mapOf(
        new Pair("radio",         INSTANCE.mots("radio")),
        new Pair("sport",         INSTANCE.mots("sport", "sports", "foot", "football", "tennis", "golf",
                           "nba", "racing", "eurosport", "bein", "dazn")),
        new Pair("jeunesse",      INSTANCE.mots("kids", "junior", "enfants", "cartoon", "baby",
                           "mangas", "toon")),
        new Pair("infos",         INSTANCE.mots("news", "info", "infos", "nieuws", "noticias", "actu")),
        new Pair("cinema",        INSTANCE.mots("cinema", "cine", "movie", "movies", "film", "films", "kino")),
        new Pair("series",        INSTANCE.mots("series", "serie")),
        new Pair("documentaires", INSTANCE.mots("docu", "documentary", "discovery", "planete", "nature",
                           "histoire", "geo")),
        new Pair("musique",       INSTANCE.mots("music", "musique", "hits", "mtv", "trace", "clip", "clips"))
    );

    /**
     * Event markers read by categorieEvenement once they are normalized into EVENEMENTS_N.
     */
    private static final List<String> EVENEMENTS = INSTANCE.mots(
        "ppv", "pay per view", "box office",
        "events", "event", "evenements", "evenement"
    );

    /**
     * Platform, award and list names that the genre queries strip from the text before matching.
     * Unlike the other lists, the entries are normalized here at declaration, and the comparator
     * below sorts them.
     */
    private static final List<String> PLATEFORMES = CollectionUtils.sortedWith(ArrayUtils.listOf(
        Texte.INSTANCE.norm("netflix"), Texte.INSTANCE.norm("disney+"), Texte.INSTANCE.norm("disney plus"), Texte.INSTANCE.norm("dsnp"),
        Texte.INSTANCE.norm("prime video"), Texte.INSTANCE.norm("amazon prime"), Texte.INSTANCE.norm("amazon"),
        Texte.INSTANCE.norm("apple tv+"), Texte.INSTANCE.norm("apple tv"),
        Texte.INSTANCE.norm("hbo max"), Texte.INSTANCE.norm("hbo"),
        Texte.INSTANCE.norm("paramount+"), Texte.INSTANCE.norm("paramount plus"),
        Texte.INSTANCE.norm("canal+"), Texte.INSTANCE.norm("hulu"), Texte.INSTANCE.norm("peacock"), Texte.INSTANCE.norm("crunchyroll"),
        Texte.INSTANCE.norm("funimation"), Texte.INSTANCE.norm("showtime"), Texte.INSTANCE.norm("starz"),
        Texte.INSTANCE.norm("shahid"), Texte.INSTANCE.norm("salto"), Texte.INSTANCE.norm("tf1+"), Texte.INSTANCE.norm("france tv"),
        Texte.INSTANCE.norm("rtbf auvio"), Texte.INSTANCE.norm("vrt max"), Texte.INSTANCE.norm("rtl+"),
        Texte.INSTANCE.norm("videoland"), Texte.INSTANCE.norm("viaplay"), Texte.INSTANCE.norm("discovery+"), Texte.INSTANCE.norm("mubi"),
        Texte.INSTANCE.norm("arte tv"), Texte.INSTANCE.norm("oscars"), Texte.INSTANCE.norm("cesars"), Texte.INSTANCE.norm("golden globes"),
        Texte.INSTANCE.norm("cannes"), Texte.INSTANCE.norm("top 100"), Texte.INSTANCE.norm("top 10"), Texte.INSTANCE.norm("box set")
    ), new Comparator<String>() {
        // Trie du plus long au plus court
        @Override
        public final int compare(String it, String it2) {
            // The arguments are compared in swapped order, which gives descending length. For "hbo
            // max" (7) against "hbo" (3), the call compares 3 with 7, returns a negative result
            // and places "hbo max" first. Longer names therefore precede the shorter names they
            // contain, such as "amazon prime" before "amazon".
            return ComparisonUtils.compareValues(it2.length(), it.length());
        }
    });

    // ─────────────────────────────────────────────────────────────
    // Adultes
    // ─────────────────────────────────────────────────────────────

    private static final List<String> ADULTES = INSTANCE.mots(
        "xxx", "adult", "adults", "adulte", "adultes", "adulto", "erwachsene",
        "18+", "+18",
        "porn", "porno", "pornographique", "pornography",
        "erotique", "erotic", "erotica", "erotik",
        "sex", "sexe",
        "playboy", "penthouse", "hustler", "dorcel", "brazzers",
        "hentai", "nsfw", "for adults",
        "redlight"
    );

    /**
     * Phrases stripped from the text before the adult check so that their words cannot trigger it;
     * "adult swim" would otherwise match "adult".
     */
    private static final List<String> ADULTES_EXCEPTIONS = INSTANCE.mots(
        "adult swim"
    );

    // ─────────────────────────────────────────────────────────────
    // Genres communs aux films et aux séries
    // ─────────────────────────────────────────────────────────────

    private static final Map<String, List<String>> GENRES_COMMUNS = Ranges.mapOf(
        new Pair("action",       INSTANCE.mots("action", "actie", "accion", "azione", "aktion", "acao",
                          "arts martiaux", "martial arts", "kung fu")),
        new Pair("aventure",     INSTANCE.mots("aventure", "aventures", "adventure", "adventures", "avontuur",
                          "aventura", "aventuras", "avventura", "abenteuer")),
        new Pair("comedie",      INSTANCE.mots("comedie", "comedies", "comedy", "komedie", "comedia", "commedia",
                          "humour", "humor", "humoristique", "rire", "funny")),
        new Pair("drame",        INSTANCE.mots("drame", "drames", "drama", "dramas", "dramma", "dramen",
                          "melodrame", "melodrama")),
        new Pair("thriller",     INSTANCE.mots("thriller", "thrillers", "suspense", "spannung", "suspenso", "tension")),
        new Pair("policier",     INSTANCE.mots("policier", "polar", "polars", "crime", "crimes", "krimi", "misdaad",
                          "detective", "detectives", "policiaco", "policial", "poliziesco", "giallo", "enquete",
                          "investigation", "film noir", "gangster", "mafia", "espionnage", "spy", "espion")),
        new Pair("scifi",        INSTANCE.mots("science fiction", "scifi", "sci fi", "sf", "ciencia ficcion",
                          "fantascienza", "ficcao cientifica", "wetenschapsfictie", "anticipation")),
        new Pair("fantastique",  INSTANCE.mots("fantastique", "fantasy", "fantastico", "fantastiek", "fantasie",
                          "merveilleux", "magie", "magic")),
        new Pair("historique",   INSTANCE.mots("historique", "historiques", "historical", "history", "historisch",
                          "historico", "storico", "biopic", "biographie", "biography", "biografia", "periode",
                          "costume", "peplum", "histoire")),
        new Pair("documentaire", INSTANCE.mots("documentaire", "documentaires", "documentary", "documentaries",
                          "documental", "documentales", "documentario", "documentari", "dokumentation",
                          "dokumentarfilm", "docu", "docs", "doc")),
        new Pair("animation",    INSTANCE.mots("animation", "anime", "animes", "animated", "animatie", "animacion",
                          "animazione", "trickfilm", "dessin anime", "dessins animes", "cartoon", "cartoons",
                          "dibujos animados", "pixar", "dreamworks", "manga"))
    );

    // ─────────────────────────────────────────────────────────────
    // Genres propres aux films
    // ─────────────────────────────────────────────────────────────

    private static final Map<String, List<String>> GENRES_FILMS_SEULS = Ranges.mapOf(
        new Pair("thriller",  INSTANCE.mots("mystere", "mysteres", "mystery", "misterio", "mysterie")),
        new Pair("drame",     INSTANCE.mots("telefilm", "telefilms", "tv movie", "made for tv", "tv film")),
        new Pair("musique",   INSTANCE.mots("musique", "musical", "musicale", "comedie musicale", "music",
                          "concert", "concerts", "muziek", "musica")),
        new Pair("horreur",   INSTANCE.mots("horreur", "horror", "epouvante", "gruwel", "gruwelfilm", "terror", "orrore", "grusel",
                          "slasher", "gore", "zombie", "zombies", "paranormal")),
        new Pair("romance",   INSTANCE.mots("romance", "romantique", "romantiques", "romantic", "romantiek", "liefde",
                          "romantico", "romantik", "amour", "love")),
        new Pair("guerre",    INSTANCE.mots("guerre", "war", "oorlog", "guerra", "krieg", "militaire", "military",
                          "seconde guerre", "ww2", "ww1")),
        new Pair("western",   INSTANCE.mots("western", "spaghetti western", "far west", "cowboy")),
        new Pair("familial",  INSTANCE.mots("familial", "famille", "family", "families", "gezin", "familie", "familiar",
                          "famiglia", "kids", "enfants", "jeunesse", "children", "junior", "tout public", "toute la famille",
                          "disney"))
    );

    // ─────────────────────────────────────────────────────────────
    // Genres propres aux séries
    // ─────────────────────────────────────────────────────────────

    private static final Map<String, List<String>> GENRES_SERIES_SEULS = Ranges.mapOf(
        new Pair("aventure",        INSTANCE.mots("western", "spaghetti western", "far west", "cowboy")),
        new Pair("historique",      INSTANCE.mots("war", "guerre", "politique", "politics")),
        new Pair("divertissement",  INSTANCE.mots("reality", "reality tv", "telerealite", "tele realite",
                              "talk", "talk show", "talk shows",
                              "game show", "game shows", "jeu", "jeux",
                              "divertissement", "variete", "varietes",
                              "magazine", "magazines", "entertainment")),
        new Pair("jeunesse",        INSTANCE.mots("jeunesse", "kids", "enfants", "kinder", "jeugd", "infantil",
                              "bambini", "children", "junior", "ados", "teen", "teens", "teenager",
                              "familial", "famille", "family")),
        new Pair("comedie",         INSTANCE.mots("sitcom", "sitcoms", "sketch", "sketchs", "sketches")),
        new Pair("drame",           INSTANCE.mots("soap", "soaps", "feuilleton", "feuilletons",
                              "telenovela", "telenovelas", "novela", "novelas",
                              "serie medicale", "medical", "hopital", "hospital",
                              "legal", "judiciaire",
                              "mini serie", "mini series", "miniseries", "limited series")),
        new Pair("policier",        INSTANCE.mots("procedural", "true crime", "mystere", "mysteres",
                              "mystery", "misterio", "mysterie")),
        new Pair("documentaire",    INSTANCE.mots("docu serie", "docu series", "docuserie", "docuseries",
                              "true crime", "nature", "wildlife",
                              "news", "actualites", "actualite"))
    );

    // ─────────────────────────────────────────────────────────────
    // Ordre d'affichage des genres
    // ─────────────────────────────────────────────────────────────

    public static final List<String> ORDRE_FILMS = ArrayUtils.listOf(
        "action", "aventure", "scifi", "fantastique", "horreur", "thriller", "policier",
        "guerre", "western", "historique", "animation", "familial",
        "romance", "comedie", "drame", "documentaire", "musique"
    );
    /**
     * Besides the shared genres, it lists jeunesse and divertissement, which only
     * GENRES_SERIES_SEULS supplies, and none of the film-only genres such as horreur, guerre or
     * western.
     */
    public static final List<String> ORDRE_SERIES = ArrayUtils.listOf(
        "action", "aventure", "scifi", "fantastique", "thriller", "policier", "historique",
        "animation", "jeunesse", "comedie", "drame", "documentaire", "divertissement"
    );

    /**
     * genresFilms and genresSeries return their sets in the merged index order, not in these
     * display orders.
     */
    public final List<String> getORDRE_FILMS() { return ORDRE_FILMS; }
    public final List<String> getORDRE_SERIES() { return ORDRE_SERIES; }

    // ─────────────────────────────────────────────────────────────
    // Index normalises
    // ─────────────────────────────────────────────────────────────

    private final Map<String, Set<String>> index(Map<String, ? extends List<String>> source) {
        // Keeps the category keys in the source map's iteration order, which codes later carries
        // into its result.
        Map<String, Set<String>> m = new LinkedHashMap<>(Ranges.mapCapacity(source.size()));
        for (Map.Entry<String, ? extends List<String>> entry : source.entrySet()) {
            Iterable<String> iterable = entry.getValue();
            Collection<String> ac = new ArrayList<>(IterableUtils.collectionSizeOrDefault(iterable, 10));
            Iterator<String> it = iterable.iterator();
            while (it.hasNext()) {
                ac.add(Texte.INSTANCE.norm(it.next()));
            }
            Collection<String> filtered = new ArrayList<>();
            Iterator<String> it2 = ac.iterator();
            while (it2.hasNext()) {
                String next = it2.next();
                // Words that normalize to an empty string are dropped, so an index set never holds
                // an empty entry.
                if (next.length() > 0) {
                    filtered.add(next);
                }
            }
            // Converting to a set merges words that normalize to the same form, so each category
            // holds each form once.
            m.put(entry.getKey(), CollectionUtils.toSet(filtered));
        }
        return m;
    }

    /**
     * These run in declaration order right after the raw tables exist. TV_CATEGORIE and TV_NOM
     * must be declared above these lines, or they would still be null here.
     */
    private static final Map<String, Set<String>> TV_CATEGORIE_N = Dictionnaire.INSTANCE.index(TV_CATEGORIE);
    private static final Map<String, Set<String>> TV_NOM_N = Dictionnaire.INSTANCE.index(TV_NOM);
    /**
     * Unlike the results of index, the three plain collections built below keep forms that
     * normalize to an empty string.
     */
    private static final Set<String> ADULTES_N;
    private static final List<String> ADULTES_EXC_N;
    private static final Set<String> EVENEMENTS_N;
    private static final Map<String, Set<String>> GENRES_FILMS_N;
    private static final Map<String, Set<String>> GENRES_SERIES_N;

    static {
        // Adult words are normalized one by one and gathered into a set for the membership checks
        // in adulte.
        ArrayList<String> adultes = new ArrayList<>(IterableUtils.collectionSizeOrDefault(ADULTES, 10));
        for (String s : ADULTES) {
            adultes.add(Texte.INSTANCE.norm(s));
        }
        ADULTES_N = CollectionUtils.toSet(adultes);

        ArrayList<String> exceptions = new ArrayList<>(IterableUtils.collectionSizeOrDefault(ADULTES_EXCEPTIONS, 10));
        for (String s : ADULTES_EXCEPTIONS) {
            exceptions.add(Texte.INSTANCE.norm(s));
        }
        // Kept as a list, the same form in which PLATEFORMES is handed to Texte.sans.
        ADULTES_EXC_N = exceptions;

        ArrayList<String> evenements = new ArrayList<>(IterableUtils.collectionSizeOrDefault(EVENEMENTS, 10));
        for (String s : EVENEMENTS) {
            evenements.add(Texte.INSTANCE.norm(s));
        }
        EVENEMENTS_N = CollectionUtils.toSet(evenements);

        // Union, genre par genre, des mots communs et des mots propres aux films
        Map<String, Set<String>> communsFilms = INSTANCE.index(GENRES_COMMUNS);
        Map<String, Set<String>> films = INSTANCE.index(GENRES_FILMS_SEULS);
        // Takes the keys of both maps, so a genre found in only one of them, such as horreur from
        // the film-only map, still gets an entry.
        Set<String> clesFilms = SetOps.plus(communsFilms.keySet(), films.keySet());
        int capaciteFilms = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(clesFilms, 10));
        // The initial capacity never drops below 16, however few keys there are.
        Map<String, Set<String>> genresFilms = new LinkedHashMap<>(capaciteFilms < 16 ? 16 : capaciteFilms);
        for (String cle : clesFilms) {
            Set<String> commun = communsFilms.get(cle);
            // A genre that is present in only one map gets an empty set for the other side, so the
            // union below never receives null.
            if (commun == null) {
                commun = EmptySets.EMPTY;
            }
            Set<String> propre = films.get(cle);
            if (propre == null) {
                propre = EmptySets.EMPTY;
            }
            // Each genre's final set is the union of both sides. For drame, that is the shared
            // words such as "drama" plus "telefilm" and the other film-only words.
            genresFilms.put(cle, SetOps.plus(commun, propre));
        }
        GENRES_FILMS_N = genresFilms;

        // Union, genre par genre, des mots communs et des mots propres aux séries
        Map<String, Set<String>> communsSeries = INSTANCE.index(GENRES_COMMUNS);
        // Here some words map to a different genre than they do for films. "western" feeds
        // aventure instead of its own western genre, and "war" feeds historique instead of guerre.
        Map<String, Set<String>> series = INSTANCE.index(GENRES_SERIES_SEULS);
        Set<String> clesSeries = SetOps.plus(communsSeries.keySet(), series.keySet());
        int capaciteSeries = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(clesSeries, 10));
        Map<String, Set<String>> genresSeries = new LinkedHashMap<>(capaciteSeries >= 16 ? capaciteSeries : 16);
        for (String cle : clesSeries) {
            Set<String> commun = communsSeries.get(cle);
            if (commun == null) {
                commun = EmptySets.EMPTY;
            }
            Set<String> propre = series.get(cle);
            if (propre == null) {
                propre = EmptySets.EMPTY;
            }
            genresSeries.put(cle, SetOps.plus(commun, propre));
        }
        Map<String, Set<String>> genresSeriesFiltres = new LinkedHashMap<>(genresSeries);
        // Pas d'horreur ni de romance pour les séries
        genresSeriesFiltres.remove("horreur");
        genresSeriesFiltres.remove("romance");
        GENRES_SERIES_N = genresSeriesFiltres;
    }

    // ─────────────────────────────────────────────────────────────
    // Résolution par groupe de mots
    // ─────────────────────────────────────────────────────────────

    private final Set<String> codes(Set<String> set, Map<String, ? extends Set<String>> map) {
        // Collects the matching category keys. The LinkedHashMap keeps them in the order of the
        // indexed map and stores each key once.
        LinkedHashMap<String, Set<String>> linked = new LinkedHashMap<>();
        Iterator<? extends Map.Entry<String, ? extends Set<String>>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, ? extends Set<String>> entry = it.next();
            Set<String> set2 = entry.getValue();
            // Categories with an empty word set cannot match and are skipped.
            if (set2 == null || !set2.isEmpty()) {
                Iterator<String> it2 = set2.iterator();
                while (it2.hasNext()) {
                    String next = it2.next();
                    // Matching is exact membership of a whole normalized form in the input set,
                    // not a substring test, so "sports" in the input does not match the word
                    // "sport".
                    if (set.contains(next)) {
                        // One hit is enough for a category, so the scan of its words stops at the
                        // first match.
                        linked.put(entry.getKey(), entry.getValue());
                        break;
                    }
                }
            }
        }
        // Example: against TV_NOM_N, the input set {"kids", "news"} gives {"jeunesse", "infos"},
        // with jeunesse first because TV_NOM declares it earlier.
        return linked.keySet();
    }

    // ─────────────────────────────────────────────────────────────
    // API publique
    // ─────────────────────────────────────────────────────────────

    /** Catégorie TV déduite du nom, la première dans l'ordre d'affichage. */
    public final String tvSelonNom(String nom) {
        // Fails fast with a NullPointerException when nom is null.
        nom.getClass();
        // Only TV_NOM_N is consulted, so the narrower name vocabulary applies.
        Set<String> codes = codes(Texte.INSTANCE.groupes(nom), TV_NOM_N);
        // Scanning ORDRE_TV rather than the codes set picks the winner by display rank. With codes
        // {"musique", "sport"}, it returns "sport", which ORDRE_TV lists second, well before
        // musique.
        Iterator<String> it = ORDRE_TV.iterator();
        while (true) {
            if (it.hasNext()) {
                String next = it.next();
                if (codes.contains(next)) {
                    return next;
                }
            } else {
                // When no category word is found, the result is null, never an empty string.
                return null;
            }
        }
    }

    /** Catégorie TV déduite des mots de la catégorie, la première dans l'ordre d'affichage. */
    public final String tvSelonCategorie(String categorie) {
        categorie.getClass();
        // Uses the full thirteen-category vocabulary, so any ORDRE_TV entry can be returned.
        // Ranking works as in tvSelonNom: codes {"generalistes", "infos"} give "infos".
        Set<String> codes = codes(Texte.INSTANCE.groupes(categorie), TV_CATEGORIE_N);
        Iterator<String> it = ORDRE_TV.iterator();
        while (true) {
            if (it.hasNext()) {
                String next = it.next();
                if (codes.contains(next)) {
                    return next;
                }
            } else {
                return null;
            }
        }
    }

    /** Vrai si le texte contient un mot adulte, hors expressions d'exception. */
    public final boolean adulte(String texte) {
        texte.getClass();
        // An empty text returns false before any grouping work.
        if (texte.length() != 0) {
            // The exception phrases are stripped from the raw text before grouping, so words
            // inside "adult swim" never reach the check. Only ADULTES_N forms outside such phrases
            // count.
            Set<String> groupes = Texte.INSTANCE.groupes(Texte.INSTANCE.sans(texte, ADULTES_EXC_N));
            if (groupes.isEmpty()) {
                return false;
            }
            Iterator<String> it = groupes.iterator();
            while (it.hasNext()) {
                // A single adult form is enough to mark the whole text; there is no threshold and
                // no weighting.
                if (ADULTES_N.contains(it.next())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /** Vrai si le texte désigne un événement (PPV, box office, etc.). */
    public final boolean categorieEvenement(String texte) {
        texte.getClass();
        // Unlike adulte, there is no empty-string shortcut; the result rests entirely on the
        // groups that Texte.groupes returns.
        Set<String> groupes = Texte.INSTANCE.groupes(texte);
        if (groupes.isEmpty()) {
            return false;
        }
        Iterator<String> it = groupes.iterator();
        while (it.hasNext()) {
            // Returns true as soon as any group is an event form such as "ppv". A multi-word form
            // such as "pay per view" matches only when Texte.groupes returns that phrase as one
            // group.
            if (EVENEMENTS_N.contains(it.next())) {
                return true;
            }
        }
        return false;
    }

    /** Tous les genres de films présents dans le texte, plateformes retirées. */
    public final Set<String> genresFilms(String groupe) {
        groupe.getClass();
        // Platform names are stripped first so that their words do not count as genres. Every
        // matching genre is returned, in the merged map's key order rather than in ORDRE_FILMS.
        return codes(Texte.INSTANCE.groupes(Texte.INSTANCE.sans(groupe, PLATEFORMES)), GENRES_FILMS_N);
    }

    public final Set<String> genresSeries(String groupe) {
        groupe.getClass();
        // Follows the same steps as genresFilms but uses the series map, where words such as
        // "western" and "war" resolve to aventure and historique.
        return codes(Texte.INSTANCE.groupes(Texte.INSTANCE.sans(groupe, PLATEFORMES)), GENRES_SERIES_N);
    }

    public final boolean sport(String sport) {
        sport.getClass();
        // Reuses the sport entry of the category vocabulary, which is wider than the name
        // vocabulary. For example, "cyclisme" and "ufc" count here but not in tvSelonNom.
        Set<String> set = TV_CATEGORIE_N.get("sport");
        // If the entry is missing, the method returns false rather than throwing.
        if (set != null) {
            Set<String> groupes = Texte.INSTANCE.groupes(sport);
            if (groupes.isEmpty()) {
                return false;
            }
            Iterator<String> it = groupes.iterator();
            while (it.hasNext()) {
                if (set.contains(it.next())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the sorted, already normalized list itself, the same object that the genre queries
     * hand to Texte.sans.
     */
    public final List<String> getPLATEFORMES() {
        return PLATEFORMES;
    }

    public final List<String> toutesLesExpressions$app() {
        // Concatenates the value sets of every keyed index in this order: TV categories, TV names,
        // film genres, then series genres.
        List<Set<String>> allSets = CollectionUtils.plus(
            CollectionUtils.plus(
                CollectionUtils.plus(TV_CATEGORIE_N.values(), TV_NOM_N.values()),
                GENRES_FILMS_N.values()),
            GENRES_SERIES_N.values()
        );
        ArrayList<String> ac = new ArrayList<>();
        Iterator<Set<String>> it = allSets.iterator();
        while (it.hasNext()) {
            // Flattens the sets into one list. Nothing here removes duplicates, so a form such as
            // "sport", which is present in both TV vocabularies, can occur more than once.
            CollectionExtensions.addAll(ac, it.next());
        }
        // Adult forms, event forms and platforms are appended last; the adult exception phrases
        // are not included.
        return CollectionUtils.plus(CollectionUtils.plus(CollectionUtils.plus(ac, ADULTES_N), EVENEMENTS_N), PLATEFORMES);
    }
}
