/*
 * Stand-in for the outside services the app calls (not part of the app): one small HTTPS server on port
 * 443 of a loopback address, answering at the app's own host names from a plain data file (see
 * services.txt beside this file; its header gives the format), each answer computed from that file and
 * the request:
 *  - TMDB, api.themoviedb.org/3/...: configuration (the key check), search of films, series and people,
 *    details with credits, videos, similar titles, recommendations and other titles, seasons, combined
 *    credits; image.tmdb.org/t/p/SIZE/PATH answers a plain placeholder image;
 *  - Wikidata, www.wikidata.org: w/api.php (wbsearchentities, wbgetentities), wiki/Special:EntityData/Q.json;
 *    Wikimedia Commons, commons.wikimedia.org: w/api.php (imageinfo: author and licence) and
 *    wiki/Special:Redirect/file/NAME (the placeholder image);
 *  - OpenSubtitles, api.opensubtitles.com/api/v1: login, subtitles (search), download (the link), and the
 *    subtitle file the link gives;
 *  - iptv.example: api/messages.php and api/message_read.php (the messages server), updates/test-debit.bin
 *    (the speed-test file, sent at the data file's rate), update/version.json, version-test.json and the
 *    APK they name;
 *  - epg.example: updates/guides/guides.json and the XMLTV .gz file of each country (ETag, Range and
 *    If-None-Match answered, so downloads resume);
 *  - iptv.licence.example (the licence server, report.php included): refuses every request (HTTP 403).
 * The app keeps its addresses: the JVM that runs it is given -Djdk.net.hosts.file=DIR/hosts (written here,
 * mapping those names to this server's address) and -Djavax.net.ssl.trustStore=DIR/confiance.p12 (this
 * server's certificate; the key store DIR/serveur.p12 is made with the JDK's keytool when absent).
 *
 * Run (port 443: as root): java stubs/services/ServeurServices.java stubs/services/services.txt target/services
 * A third argument gives the loopback address to listen on (default 127.0.0.1). With DIR alone it only
 * makes the files of DIR (the build does so, and the tests' JVM gets those settings from pom.xml).
 */
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ServeurServices {

    /** The host names this server answers for, as the app's clients name them. */
    public static final List<String> HOTES = List.of("api.themoviedb.org", "image.tmdb.org", "www.wikidata.org",
        "commons.wikimedia.org", "api.opensubtitles.com", "iptv.example", "iptv.licence.example", "epg.example");
    static final String MOT_DE_PASSE = "services";

    /** One line of the data file: its kind and its tab-separated fields. */
    static final class Ligne {
        final String type;
        final String[] champs;

        Ligne(String type, String[] champs) {
            this.type = type;
            this.champs = champs;
        }

        String champ(int i) {
            return i < champs.length ? champs[i].trim() : "";
        }

        List<String> liste(int i) {
            List<String> r = new ArrayList<>();
            for (String s : champ(i).split(",")) if (!s.isBlank()) r.add(s.trim());
            return r;
        }

        int entier(int i) {
            return champ(i).isEmpty() ? 0 : Integer.parseInt(champ(i));
        }
    }

    final List<Ligne> lignes = new ArrayList<>();
    /** The requests answered: "METHOD https://HOST/PATH -> STATUS". */
    final List<String> demandes = Collections.synchronizedList(new ArrayList<>());
    /** Actions the messages server received: "ANDROID_ID MESSAGE_ID ACTION". */
    final List<String> lectures = Collections.synchronizedList(new ArrayList<>());
    /** OpenSubtitles sessions (token, user) and downloads of the day (user, count). */
    final Map<String, String> sessions = Collections.synchronizedMap(new HashMap<>());
    final Map<String, Integer> telechargements = Collections.synchronizedMap(new HashMap<>());
    /** Download links given (token, file id). */
    final Map<String, String> liens = Collections.synchronizedMap(new HashMap<>());
    final Map<String, byte[]> images = Collections.synchronizedMap(new HashMap<>());
    final SecureRandom hasard = new SecureRandom();
    private HttpsServer https;
    private ExecutorService fils;

    public ServeurServices(List<String> texte) {
        for (String brut : texte) {
            if (brut.isBlank() || brut.startsWith("#")) continue;
            String[] parts = brut.split("\t");
            lignes.add(new Ligne(parts[0].trim(), Arrays.copyOfRange(parts, 1, parts.length)));
        }
    }

    List<Ligne> de(String type) {
        List<Ligne> r = new ArrayList<>();
        for (Ligne l : lignes) if (l.type.equals(type)) r.add(l);
        return r;
    }

    Ligne trouver(String type, int colonne, String valeur) {
        for (Ligne l : de(type)) if (l.champ(colonne).equals(valeur)) return l;
        return null;
    }

    /** The requests answered so far, each "METHOD https://HOST/PATH -> STATUS". */
    public List<String> demandes() {
        synchronized (demandes) {
            return new ArrayList<>(demandes);
        }
    }

    /** What the messages server was told: each line "ANDROID_ID MESSAGE_ID ACTION". */
    public List<String> lectures() {
        synchronized (lectures) {
            return new ArrayList<>(lectures);
        }
    }

    // ---- JSON writing and reading (flat request bodies) ----

    static String js(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
                    else b.append(ch);
            }
        }
        return b.append('"').toString();
    }

    /** A value already written as JSON. */
    static final class Json {
        final String texte;

        Json(String texte) {
            this.texte = texte;
        }

        @Override
        public String toString() {
            return texte;
        }
    }

    static Json objet(Object... cleValeur) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < cleValeur.length; i += 2) {
            if (i > 0) b.append(',');
            Object v = cleValeur[i + 1];
            b.append(js((String) cleValeur[i])).append(':')
                .append(v == null ? "null" : v instanceof Json || v instanceof Number || v instanceof Boolean ? v.toString() : js(v.toString()));
        }
        return new Json(b.append('}').toString());
    }

    static Json tableau(List<?> elements) {
        List<String> textes = new ArrayList<>();
        for (Object e : elements) textes.add(e instanceof Json ? e.toString() : js(String.valueOf(e)));
        return new Json("[" + String.join(",", textes) + "]");
    }

    static final Pattern CHAMP_JSON = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-0-9.]+|true|false|null)");

    /** The fields of a flat JSON object (strings unescaped, other values as written). */
    static Map<String, String> lireJson(String texte) {
        Map<String, String> r = new HashMap<>();
        Matcher m = CHAMP_JSON.matcher(texte);
        while (m.find()) {
            String v = m.group(3) != null ? m.group(3).replaceAll("\\\\(.)", "$1") : m.group(2);
            r.put(m.group(1), v);
        }
        return r;
    }

    // ---- text matching ----

    /** Lower case, accents dropped, anything but letters and digits turned into single spaces. */
    static String normal(String s) {
        String d = Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return d.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** True when every word of the query is a word of one of the names. */
    static boolean correspond(String requete, List<String> noms) {
        List<String> mots = Arrays.asList(normal(requete).split(" "));
        if (normal(requete).isEmpty()) return false;
        for (String nom : noms) {
            Set<String> siens = new LinkedHashSet<>(Arrays.asList(normal(nom).split(" ")));
            if (siens.containsAll(mots)) return true;
        }
        return false;
    }

    // ---- TMDB ----

    /** A film or a series of the data file, with its kind ("film" or "series"). */
    Ligne oeuvre(String genre, String id) {
        return trouver("tmdb-" + genre, 0, id);
    }

    List<String> titres(Ligne o) {
        List<String> r = new ArrayList<>(List.of(o.champ(1), o.champ(2)));
        for (Ligne a : de("tmdb-alt")) {
            if (a.champ(0).equals(genreDe(o)) && a.champ(1).equals(o.champ(0))) r.add(a.champ(2));
        }
        return r;
    }

    static String genreDe(Ligne o) {
        return o.type.equals("tmdb-film") ? "film" : "series";
    }

    /** A search result entry of a film or series. */
    Json resultat(Ligne o) {
        boolean film = o.type.equals("tmdb-film");
        return objet("id", Long.parseLong(o.champ(0)), film ? "title" : "name", o.champ(1),
            film ? "original_title" : "original_name", o.champ(2), film ? "release_date" : "first_air_date", o.champ(3),
            "poster_path", o.champ(8).isEmpty() ? null : o.champ(8), "overview", o.champ(9),
            "vote_average", Double.parseDouble(o.champ(5).isEmpty() ? "0" : o.champ(5)), "media_type", film ? "movie" : "tv");
    }

    List<Ligne> credits(String genre, String id) {
        List<Ligne> r = new ArrayList<>();
        for (Ligne c : de("tmdb-credit")) if (c.champ(0).equals(genre) && c.champ(1).equals(id)) r.add(c);
        return r;
    }

    String tmdb(String chemin, Map<String, String> q) {
        String[] p = chemin.split("/");
        // /3/search/movie|tv|person
        if (p.length == 4 && p[2].equals("search")) {
            String requete = q.getOrDefault("query", "");
            List<Json> r = new ArrayList<>();
            if (p[3].equals("person")) {
                for (Ligne pers : de("tmdb-person")) {
                    if (!correspond(requete, List.of(pers.champ(1)))) continue;
                    r.add(objet("id", Long.parseLong(pers.champ(0)), "name", pers.champ(1), "known_for_department", pers.champ(2),
                        "profile_path", pers.champ(3).isEmpty() ? null : pers.champ(3)));
                }
            } else {
                boolean film = p[3].equals("movie");
                String annee = q.get(film ? "primary_release_year" : "first_air_date_year");
                for (Ligne o : de(film ? "tmdb-film" : "tmdb-series")) {
                    if (!correspond(requete, titres(o))) continue;
                    if (annee != null && !o.champ(3).startsWith(annee)) continue;
                    r.add(resultat(o));
                }
            }
            // Search always answers a single page (page 1 of 1) holding every match, whereas TMDB
            // splits results into pages of 20. A title matches here only when each word of the
            // query is a whole word of one of its titles.
            return objet("page", 1, "results", tableau(r), "total_results", r.size(), "total_pages", 1).texte;
        }
        // /3/person/ID/combined_credits
        if (p.length == 5 && p[2].equals("person") && p[4].equals("combined_credits")) {
            if (trouver("tmdb-person", 0, p[3]) == null) return null;
            List<Json> jeu = new ArrayList<>();
            for (Ligne c : de("tmdb-credit")) {
                if (!c.champ(2).equals(p[3]) || !c.champ(3).equals("Acting")) continue;
                Ligne o = oeuvre(c.champ(0), c.champ(1));
                if (o == null) continue;
                boolean film = c.champ(0).equals("film");
                jeu.add(objet("id", Long.parseLong(o.champ(0)), "media_type", film ? "movie" : "tv", film ? "title" : "name", o.champ(1),
                    film ? "original_title" : "original_name", o.champ(2), film ? "release_date" : "first_air_date", o.champ(3),
                    "character", c.champ(4), "poster_path", o.champ(8).isEmpty() ? null : o.champ(8)));
            }
            // The crew list is always empty here, whereas TMDB's combined credits also list a
            // person's crew jobs.
            return objet("id", Long.parseLong(p[3]), "cast", tableau(jeu), "crew", tableau(List.of())).texte;
        }
        // /3/tv/ID/season/N
        if (p.length == 6 && p[2].equals("tv") && p[4].equals("season")) {
            if (oeuvre("series", p[3]) == null) return null;
            List<Json> episodes = new ArrayList<>();
            for (Ligne e : de("tmdb-episode")) {
                if (!e.champ(0).equals(p[3]) || !e.champ(1).equals(p[5])) continue;
                // Episodes always carry a null still_path here, while TMDB gives an image path for
                // episodes that have one.
                episodes.add(objet("season_number", e.entier(1), "episode_number", e.entier(2), "name", e.champ(3),
                    "air_date", e.champ(4), "overview", e.champ(5), "still_path", null));
            }
            if (episodes.isEmpty()) return null;
            return objet("season_number", Integer.parseInt(p[5]), "episodes", tableau(episodes)).texte;
        }
        // /3/movie/ID, /3/tv/ID
        if (p.length == 4 && (p[2].equals("movie") || p[2].equals("tv"))) {
            String genre = p[2].equals("movie") ? "film" : "series";
            Ligne o = oeuvre(genre, p[3]);
            return o == null ? null : fiche(o, q);
        }
        return null;
    }

    String fiche(Ligne o, Map<String, String> q) {
        boolean film = o.type.equals("tmdb-film");
        String genre = genreDe(o);
        List<String> ajouts = Arrays.asList(q.getOrDefault("append_to_response", "").split(","));
        List<Object> champs = new ArrayList<>(List.of("id", Long.parseLong(o.champ(0)), film ? "title" : "name", o.champ(1),
            film ? "original_title" : "original_name", o.champ(2), film ? "release_date" : "first_air_date", o.champ(3),
            "overview", o.champ(9), "vote_average", Double.parseDouble(o.champ(5).isEmpty() ? "0" : o.champ(5))));
        // The backdrop path repeats the poster path, where TMDB gives a separate backdrop image.
        champs.addAll(Arrays.asList("poster_path", o.champ(8).isEmpty() ? null : o.champ(8),
            "backdrop_path", o.champ(8).isEmpty() ? null : o.champ(8)));
        List<Json> genres = new ArrayList<>();
        // Genre ids are numbered by position in this title's own list (1, 2, …), so one genre can
        // have different ids on different titles, unlike TMDB's fixed genre ids.
        for (String g : o.liste(6)) genres.add(objet("id", genres.size() + 1, "name", g));
        champs.addAll(Arrays.asList("genres", tableau(genres)));
        List<Ligne> credits = credits(genre, o.champ(0));
        if (film) {
            List<Json> pays = new ArrayList<>();
            // A country's name is its code repeated, where TMDB gives the country's English name.
            for (String c : o.liste(7)) pays.add(objet("iso_3166_1", c, "name", c));
            champs.addAll(Arrays.asList("runtime", o.entier(4), "production_countries", tableau(pays)));
        } else {
            List<Json> createurs = new ArrayList<>();
            for (Ligne c : credits) {
                Ligne pers = trouver("tmdb-person", 0, c.champ(2));
                if (pers != null && c.champ(3).equals("Creator")) createurs.add(objet("id", Long.parseLong(pers.champ(0)), "name", pers.champ(1)));
            }
            Set<String> saisons = new LinkedHashSet<>();
            for (Ligne e : de("tmdb-episode")) if (e.champ(0).equals(o.champ(0))) saisons.add(e.champ(1));
            champs.addAll(Arrays.asList("episode_run_time", tableau(o.champ(4).isEmpty() ? List.of() : List.of(new Json(o.champ(4)))),
                "origin_country", tableau(o.liste(7)), "created_by", tableau(createurs), "number_of_seasons", saisons.size()));
        }
        if (ajouts.contains("credits")) {
            List<Json> jeu = new ArrayList<>();
            List<Json> equipe = new ArrayList<>();
            for (Ligne c : credits) {
                Ligne pers = trouver("tmdb-person", 0, c.champ(2));
                if (pers == null) continue;
                String photo = pers.champ(3).isEmpty() ? null : pers.champ(3);
                if (c.champ(3).equals("Acting")) {
                    jeu.add(objet("id", Long.parseLong(pers.champ(0)), "name", pers.champ(1), "character", c.champ(4),
                        "profile_path", photo, "known_for_department", pers.champ(2), "order", jeu.size()));
                } else {
                    equipe.add(objet("id", Long.parseLong(pers.champ(0)), "name", pers.champ(1), "job", c.champ(3), "profile_path", photo));
                }
            }
            champs.addAll(Arrays.asList("credits", objet("cast", tableau(jeu), "crew", tableau(equipe))));
        }
        if (ajouts.contains("videos")) {
            List<String> langues = Arrays.asList(q.getOrDefault("include_video_language", "").split(","));
            List<Json> videos = new ArrayList<>();
            for (Ligne v : de("tmdb-video")) {
                if (!v.champ(0).equals(genre) || !v.champ(1).equals(o.champ(0))) continue;
                String langue = v.champ(5).isEmpty() ? "null" : v.champ(5);
                if (q.containsKey("include_video_language") && !langues.contains(langue)) continue;
                // Every video is marked official here, whatever it is.
                videos.add(objet("key", v.champ(2), "site", v.champ(3), "type", v.champ(4), "official", true,
                    "iso_639_1", v.champ(5).isEmpty() ? null : v.champ(5), "published_at", v.champ(6)));
            }
            champs.addAll(Arrays.asList("videos", objet("results", tableau(videos))));
        }
        // Similar titles share a genre with this one; recommendations share a cast member.
        if (ajouts.contains("similar") || ajouts.contains("recommendations")) {
            Set<String> personnes = new LinkedHashSet<>();
            for (Ligne c : credits) personnes.add(c.champ(2));
            List<Json> similaires = new ArrayList<>();
            List<Json> recommandes = new ArrayList<>();
            for (Ligne autre : de(o.type)) {
                if (autre == o) continue;
                if (!Collections.disjoint(autre.liste(6), o.liste(6))) similaires.add(resultat(autre));
                for (Ligne c : credits(genre, autre.champ(0))) {
                    if (personnes.contains(c.champ(2))) {
                        recommandes.add(resultat(autre));
                        break;
                    }
                }
            }
            if (ajouts.contains("similar")) champs.addAll(Arrays.asList("similar", objet("results", tableau(similaires))));
            if (ajouts.contains("recommendations")) champs.addAll(Arrays.asList("recommendations", objet("results", tableau(recommandes))));
        }
        if (ajouts.contains("alternative_titles")) {
            List<Json> autres = new ArrayList<>();
            // The country of each alternative title is left empty, where TMDB gives the country
            // the title is used in.
            for (String t : titres(o).subList(2, titres(o).size())) autres.add(objet("iso_3166_1", "", "title", t));
            champs.addAll(Arrays.asList("alternative_titles", objet(film ? "titles" : "results", tableau(autres))));
        }
        if (ajouts.contains("translations")) {
            // Translations are always an empty list here.
            champs.addAll(Arrays.asList("translations", objet("translations", tableau(List.of()))));
        }
        return objet(champs.toArray()).texte;
    }

    /** The key check: the api_key parameter, or the bearer token, must be a key of the data file. */
    boolean cleTmdb(Map<String, String> q, String autorisation) {
        String cle = q.get("api_key");
        if (cle == null && autorisation != null && autorisation.startsWith("Bearer ")) cle = autorisation.substring(7).trim();
        return cle != null && trouver("tmdb-key", 0, cle) != null;
    }

    // ---- images ----

    /** A plain placeholder PNG, its colour drawn from the path, its size from a TMDB size segment (w185...). */
    byte[] image(String chemin) throws IOException {
        byte[] deja = images.get(chemin);
        if (deja != null) return deja;
        // Any path under /t/p/ gives a generated PNG checkerboard, even a path that names no
        // image, whereas TMDB serves the stored image file.
        Matcher m = Pattern.compile("/w(\\d+)/").matcher(chemin);
        int largeur = m.find() ? Math.min(Integer.parseInt(m.group(1)), 500) : 200;
        int hauteur = largeur * 3 / 2;
        BufferedImage img = new BufferedImage(largeur, hauteur, BufferedImage.TYPE_INT_RGB);
        Color c = new Color(chemin.hashCode() & 0xFFFFFF);
        for (int y = 0; y < hauteur; y++) {
            for (int x = 0; x < largeur; x++) img.setRGB(x, y, (x / 20 + y / 20) % 2 == 0 ? c.getRGB() : c.darker().getRGB());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        images.put(chemin, out.toByteArray());
        return out.toByteArray();
    }

    // ---- Wikidata and Commons ----

    Json entite(Ligne item, boolean libelles, boolean revendications) {
        List<Object> champs = new ArrayList<>(List.of("id", item.champ(0), "type", "item"));
        if (libelles) {
            List<Object> l = new ArrayList<>();
            // Only fr and en labels are given, and a languages parameter is ignored, while
            // Wikidata returns labels in every language unless a languages parameter narrows them.
            if (!item.champ(1).isEmpty()) l.addAll(List.of("fr", objet("language", "fr", "value", item.champ(1))));
            if (!item.champ(2).isEmpty()) l.addAll(List.of("en", objet("language", "en", "value", item.champ(2))));
            champs.addAll(List.of("labels", objet(l.toArray())));
            List<Json> alias = new ArrayList<>();
            for (String a : item.liste(7)) alias.add(objet("language", "fr", "value", a));
            champs.addAll(List.of("aliases", objet("fr", tableau(alias))));
            champs.addAll(List.of("descriptions", objet("fr", objet("language", "fr", "value", item.champ(3)))));
        }
        if (revendications) {
            Map<String, List<Json>> claims = new LinkedHashMap<>();
            for (String classe : item.liste(4)) claims.computeIfAbsent("P31", k -> new ArrayList<>()).add(snak(objet("id", classe)));
            if (!item.champ(5).isEmpty()) {
                claims.computeIfAbsent("P577", k -> new ArrayList<>())
                    .add(snak(objet("time", "+" + item.champ(5) + "T00:00:00Z", "precision", 11)));
            }
            if (!item.champ(6).isEmpty()) claims.computeIfAbsent("P18", k -> new ArrayList<>()).add(snak(new Json(js(item.champ(6)))));
            for (Ligne c : de("wd-claim")) {
                if (c.champ(0).equals(item.champ(0))) claims.computeIfAbsent(c.champ(1), k -> new ArrayList<>()).add(snak(objet("id", c.champ(2))));
            }
            List<Object> l = new ArrayList<>();
            for (Map.Entry<String, List<Json>> e : claims.entrySet()) l.addAll(List.of(e.getKey(), tableau(e.getValue())));
            champs.addAll(List.of("claims", objet(l.toArray())));
        }
        return objet(champs.toArray());
    }

    static Json snak(Json valeur) {
        // Each claim here holds only snaktype and datavalue.value, without the property, datatype
        // and value type that Wikidata's snaks carry.
        return objet("mainsnak", objet("snaktype", "value", "datavalue", objet("value", valeur)));
    }

    String wikidata(String chemin, Map<String, String> q) {
        if (chemin.startsWith("/wiki/Special:EntityData/") && chemin.endsWith(".json")) {
            String id = chemin.substring("/wiki/Special:EntityData/".length(), chemin.length() - 5);
            Ligne item = trouver("wd-item", 0, id);
            return item == null ? null : objet("entities", objet(id, entite(item, true, true))).texte;
        }
        if (!chemin.equals("/w/api.php")) return null;
        switch (q.getOrDefault("action", "")) {
            case "wbsearchentities": {
                int limite = Integer.parseInt(q.getOrDefault("limit", "7"));
                List<Json> r = new ArrayList<>();
                for (Ligne item : de("wd-item")) {
                    List<String> noms = new ArrayList<>(List.of(item.champ(1), item.champ(2)));
                    noms.addAll(item.liste(7));
                    if (r.size() < limite && correspond(q.getOrDefault("search", ""), noms)) {
                        r.add(objet("id", item.champ(0), "label", item.champ(1), "description", item.champ(3)));
                    }
                }
                return objet("searchinfo", objet("search", q.getOrDefault("search", "")), "search", tableau(r), "success", 1).texte;
            }
            case "wbgetentities": {
                String props = q.getOrDefault("props", "labels|claims");
                List<Object> l = new ArrayList<>();
                for (String id : q.getOrDefault("ids", "").split("\\|")) {
                    Ligne item = trouver("wd-item", 0, id);
                    l.addAll(List.of(id, item == null ? objet("id", id, "missing", "") : entite(item, props.contains("labels"), props.contains("claims"))));
                }
                return objet("entities", objet(l.toArray()), "success", 1).texte;
            }
            default:
                return null;
        }
    }

    String commons(Map<String, String> q) {
        String titre = q.getOrDefault("titles", "");
        String fichier = titre.startsWith("File:") ? titre.substring(5) : titre;
        Ligne c = trouver("commons", 0, fichier);
        Json page = c == null ? objet("ns", 6, "title", titre, "missing", "")
            : objet("ns", 6, "title", titre, "imageinfo", tableau(List.of(objet("extmetadata", objet(
                "Artist", objet("value", c.champ(1)), "LicenseShortName", objet("value", c.champ(2)))))));
        // The page key is drawn from the hash of the file name, not a real Commons page id. Image
        // info gives only Artist and LicenseShortName.
        return objet("query", objet("pages", objet(c == null ? "-1" : String.valueOf(Math.abs(fichier.hashCode())), page))).texte;
    }

    // ---- OpenSubtitles ----

    /** Status and body of an OpenSubtitles call, or null for an unknown path. */
    Object[] openSubtitles(String methode, String chemin, Map<String, String> q, Map<String, String> corps, String cle, String autorisation) {
        if (chemin.startsWith("/download/")) {
            // /download/TOKEN/FILE_ID.srt: the link a download call gave.
            String[] p = chemin.split("/");
            String fichier = p.length == 4 ? liens.get(p[2]) : null;
            Ligne s = fichier == null ? null : trouver("os-subtitle", 0, fichier);
            if (s == null || !p[3].equals(fichier + ".srt")) return new Object[] {404, objet("message", "Not found").texte};
            StringBuilder srt = new StringBuilder();
            int n = 0;
            for (String replique : s.champ(9).split("\\|")) {
                n++;
                srt.append(n).append('\n').append(temps(n * 4 - 3)).append(" --> ").append(temps(n * 4)).append('\n')
                    .append(replique.trim()).append("\n\n");
            }
            return new Object[] {200, srt.toString()};
        }
        if (!chemin.startsWith("/api/v1/")) return null;
        if (cle == null || trouver("os-key", 0, cle) == null) return new Object[] {403, objet("message", "You cannot consume this service").texte};
        switch (methode + " " + chemin.substring(7)) {
            case "POST /login": {
                Ligne compte = trouver("os-account", 0, corps.getOrDefault("username", ""));
                if (compte == null || !compte.champ(1).equals(corps.get("password"))) {
                    return new Object[] {401, objet("message", "Invalid username/password", "status", 401).texte};
                }
                String jeton = Long.toHexString(hasard.nextLong()) + Long.toHexString(hasard.nextLong());
                sessions.put(jeton, compte.champ(0));
                return new Object[] {200, objet("user", objet("allowed_downloads", compte.entier(2), "level", "Sub leecher",
                    "user_id", Math.abs(compte.champ(0).hashCode())), "base_url", "api.opensubtitles.com", "token", jeton, "status", 200).texte};
            }
            case "GET /subtitles": {
                List<String> langues = new ArrayList<>();
                for (String l : q.getOrDefault("languages", "").split(",")) if (!l.isBlank()) langues.add(l.trim());
                boolean episode = "episode".equals(q.get("type"));
                List<Json> r = new ArrayList<>();
                for (Ligne s : de("os-subtitle")) {
                    if (!langues.isEmpty() && !langues.contains(s.champ(1))) continue;
                    if (q.containsKey("type") && episode != !s.champ(3).isEmpty()) continue;
                    if (episode && (!s.champ(3).equals(q.getOrDefault("season_number", s.champ(3)))
                        || !s.champ(4).equals(q.getOrDefault("episode_number", s.champ(4))))) continue;
                    String id = q.containsKey("tmdb_id") ? q.get("tmdb_id") : q.get("parent_tmdb_id");
                    if (id != null && !id.equals(s.champ(2))) continue;
                    if (q.containsKey("query") && !correspond(q.get("query"), List.of(s.champ(5)))) continue;
                    // Every subtitle is reported as from_trusted true and hearing_impaired false,
                    // whatever the data file holds.
                    r.add(objet("id", s.champ(0), "type", "subtitle", "attributes", objet(
                        "language", s.champ(1), "download_count", s.entier(8), "from_trusted", true, "hearing_impaired", false,
                        "release", s.champ(7), "feature_details", objet("title", s.champ(5), "parent_title", episode ? s.champ(5) : "",
                            "year", s.entier(6), "tmdb_id", Long.parseLong(s.champ(2))),
                        "files", tableau(List.of(objet("file_id", Long.parseLong(s.champ(0)), "file_name", s.champ(7) + ".srt"))))));
                }
                // Always one page with every match, whereas OpenSubtitles pages its results.
                return new Object[] {200, objet("total_pages", 1, "total_count", r.size(), "page", 1, "data", tableau(r)).texte};
            }
            case "POST /download": {
                String utilisateur = autorisation != null && autorisation.startsWith("Bearer ") ? sessions.get(autorisation.substring(7).trim()) : null;
                if (utilisateur == null) return new Object[] {401, objet("message", "You must be logged in", "status", 401).texte};
                String fichier = corps.getOrDefault("file_id", "");
                if (trouver("os-subtitle", 0, fichier) == null) return new Object[] {404, objet("message", "Invalid file_id").texte};
                int permis = trouver("os-account", 0, utilisateur).entier(2);
                int faits = telechargements.merge(utilisateur + " " + LocalDate.now(ZoneOffset.UTC), 1, Integer::sum);
                if (faits > permis) return new Object[] {406, objet("message", "You have downloaded your allowed " + permis + " subtitles").texte};
                String jeton = Long.toHexString(hasard.nextLong());
                liens.put(jeton, fichier);
                return new Object[] {200, objet("link", "https://api.opensubtitles.com/download/" + jeton + "/" + fichier + ".srt",
                    "file_name", fichier + ".srt", "requests", faits, "remaining", permis - faits).texte};
            }
            default:
                return new Object[] {404, objet("message", "Not found").texte};
        }
    }

    static String temps(int secondes) {
        return String.format("%02d:%02d:%02d,000", secondes / 3600, secondes / 60 % 60, secondes % 60);
    }

    // ---- messages server ----

    String messages(String chemin, Map<String, String> corps, String cle) {
        if (cle == null || trouver("msg-key", 0, cle) == null) return objet("ok", false, "error", "bad_key").texte;
        String appareil = corps.getOrDefault("android_id", "");
        if (appareil.isBlank()) return objet("ok", false, "error", "bad_android_id").texte;
        if (chemin.equals("/api/messages.php")) {
            List<Json> r = new ArrayList<>();
            for (Ligne m : de("message")) {
                r.add(objet("id", m.entier(0), "date", m.champ(1), "important", m.champ(2).equals("1"), "popup", m.champ(3).equals("1"),
                    "titre", m.champ(4), "texte", m.champ(5), "lu", lectures().contains(appareil + " " + m.champ(0) + " closed")));
            }
            return objet("ok", true, "messages", tableau(r)).texte;
        }
        String id = corps.getOrDefault("message_id", "");
        String action = corps.getOrDefault("action", "");
        if (trouver("message", 0, id) == null) return objet("ok", false, "error", "unknown_message").texte;
        if (action.isBlank()) return objet("ok", false, "error", "bad_action").texte;
        lectures.add(appareil + " " + id + " " + action);
        System.out.println("messages: message " + id + " " + action + " by " + appareil);
        return objet("ok", true).texte;
    }

    // ---- guides server ----

    /** The XMLTV guide of one country: its channels, and their programmes from day-1 to day+1 (UTC). */
    byte[] guide(String pays) throws IOException {
        DateTimeFormatter xmltv = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC);
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
        List<Ligne> chaines = new ArrayList<>();
        for (Ligne c : de("guide-channel")) if (c.champ(0).equals(pays)) chaines.add(c);
        for (Ligne c : chaines) {
            b.append("  <channel id=\"").append(xml(c.champ(1))).append("\"><display-name>").append(xml(c.champ(2))).append("</display-name></channel>\n");
        }
        LocalDate jour = LocalDate.now(ZoneOffset.UTC);
        for (Ligne c : chaines) {
            for (int d = -1; d <= 1; d++) {
                long minuit = jour.plusDays(d).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
                for (Ligne p : de("guide-programme")) {
                    if (!p.champ(0).equals(c.champ(1))) continue;
                    long debut = minuit + minutes(p.champ(1)) * 60L;
                    long fin = minuit + minutes(p.champ(2)) * 60L;
                    if (fin <= debut) fin += 86400L;
                    b.append("  <programme start=\"").append(xmltv.format(Instant.ofEpochSecond(debut))).append("\" stop=\"")
                        .append(xmltv.format(Instant.ofEpochSecond(fin))).append("\" channel=\"").append(xml(c.champ(1)))
                        .append("\"><title>").append(xml(p.champ(3))).append("</title><desc>").append(xml(p.champ(4)))
                        .append("</desc></programme>\n");
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(b.append("</tv>\n").toString().getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static long minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Long.parseLong(p[0]) * 60 + Long.parseLong(p[1]);
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String guides() {
        List<Json> pays = new ArrayList<>();
        StringBuilder version = new StringBuilder();
        for (Ligne p : de("guide-country")) {
            pays.add(objet("code", p.champ(0), "adresse", "https://epg.example/updates/guides/" + p.champ(0) + ".xml.gz"));
            version.append(p.champ(0));
        }
        return objet("format", 2, "version", version.toString(), "pays", tableau(pays)).texte;
    }

    // ---- app update ----

    /** The APK of an update line: bytes made from its name and version (the app only checks their SHA-256). */
    static byte[] apk(Ligne u) {
        return ("stand-in APK " + u.champ(3) + " version " + u.champ(1) + " (" + u.champ(2) + ")\n").repeat(512).getBytes(StandardCharsets.UTF_8);
    }

    static String sha256(byte[] octets) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(octets)) b.append(String.format("%02x", x));
            return b.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    static Map<String, String> requete(String query) {
        Map<String, String> q = new LinkedHashMap<>();
        if (query == null) return q;
        for (String p : query.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    void repondre(HttpExchange ex) throws IOException {
        String hote = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String chemin = ex.getRequestURI().getPath();
        Map<String, String> q = requete(ex.getRequestURI().getRawQuery());
        String texteCorps;
        try (InputStream in = ex.getRequestBody()) {
            texteCorps = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> corps = lireJson(texteCorps);
        String type = "application/json; charset=utf-8";
        Object[] reponse = null;
        switch (hote) {
            case "api.themoviedb.org": {
                if (!cleTmdb(q, ex.getRequestHeaders().getFirst("Authorization"))) {
                    reponse = new Object[] {401, objet("status_code", 7, "status_message", "Invalid API key: You must be granted a valid key.", "success", false).texte};
                } else if (chemin.equals("/3/configuration")) {
                    reponse = new Object[] {200, objet("images", objet("secure_base_url", "https://image.tmdb.org/t/p/",
                        "poster_sizes", tableau(List.of("w185", "w500")), "profile_sizes", tableau(List.of("w185")))).texte};
                } else {
                    String r = tmdb(chemin, q);
                    reponse = r == null ? new Object[] {404, objet("status_code", 34, "status_message", "The resource you requested could not be found.").texte}
                        : new Object[] {200, r};
                }
                break;
            }
            case "image.tmdb.org":
                if (chemin.startsWith("/t/p/")) reponse = new Object[] {200, image(chemin)};
                type = "image/png";
                break;
            case "www.wikidata.org": {
                String r = wikidata(chemin, q);
                if (r != null) reponse = new Object[] {200, r};
                break;
            }
            case "commons.wikimedia.org":
                if (chemin.equals("/w/api.php") && "query".equals(q.get("action"))) {
                    reponse = new Object[] {200, commons(q)};
                } else if (chemin.startsWith("/wiki/Special:Redirect/file/")
                    && trouver("commons", 0, chemin.substring("/wiki/Special:Redirect/file/".length())) != null) {
                    // Commons answers Special:Redirect/file with a redirect to the file's address;
                    // here the placeholder image is sent at once with status 200.
                    reponse = new Object[] {200, image(chemin)};
                    type = "image/png";
                }
                break;
            case "api.opensubtitles.com":
                reponse = openSubtitles(ex.getRequestMethod(), chemin, q, corps, ex.getRequestHeaders().getFirst("Api-Key"),
                    ex.getRequestHeaders().getFirst("Authorization"));
                if (reponse != null && chemin.startsWith("/download/")) type = "application/x-subrip; charset=utf-8";
                break;
            case "iptv.example":
                if (chemin.equals("/api/messages.php") || chemin.equals("/api/message_read.php")) {
                    reponse = new Object[] {200, messages(chemin, corps, ex.getRequestHeaders().getFirst("X-Api-Key"))};
                } else if (chemin.equals("/updates/test-debit.bin") && !de("speed-test").isEmpty()) {
                    debit(ex, de("speed-test").get(0));
                    return;
                } else if (chemin.startsWith("/update/")) {
                    String fichier = chemin.substring("/update/".length());
                    for (Ligne u : de("update")) {
                        if (u.champ(0).equals(fichier)) {
                            reponse = new Object[] {200, objet("versionCode", Long.parseLong(u.champ(1)), "versionName", u.champ(2), "apk", u.champ(3),
                                "sha256", sha256(apk(u)), "notes", u.champ(4).replace("\\n", "\n"), "obligatoire", u.champ(5).equals("true"), "appareils", tableau(u.liste(6))).texte};
                        } else if (u.champ(3).equals(fichier)) {
                            reponse = new Object[] {200, apk(u)};
                            type = "application/vnd.android.package-archive";
                        }
                    }
                }
                break;
            case "epg.example":
                if (chemin.equals("/updates/guides/guides.json") && !de("guide-country").isEmpty()) {
                    reponse = new Object[] {200, guides()};
                } else if (chemin.startsWith("/updates/guides/") && chemin.endsWith(".xml.gz")) {
                    String pays = chemin.substring("/updates/guides/".length(), chemin.length() - ".xml.gz".length());
                    if (trouver("guide-country", 0, pays) != null) {
                        // Answered apart, so noted here as the other requests are.
                        String ligne = ex.getRequestMethod() + " https://" + hote + chemin + " -> " + fichierReprenable(ex, guide(pays), "application/gzip");
                        demandes.add(ligne);
                        System.out.println(ligne);
                        return;
                    }
                }
                break;
            case "iptv.licence.example":
                // The licence server refuses every request: licence, trial, purchase and reports.
                reponse = new Object[] {403, ""};
                break;
            default:
                break;
        }
        if (reponse == null) reponse = new Object[] {404, "Not found"};
        demandes.add(ex.getRequestMethod() + " https://" + hote + chemin + " -> " + reponse[0]);
        System.out.println(ex.getRequestMethod() + " https://" + hote + chemin + " -> " + reponse[0]);
        byte[] octets = reponse[1] instanceof byte[] ? (byte[]) reponse[1] : ((String) reponse[1]).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders((Integer) reponse[0], octets.length == 0 ? -1 : octets.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(octets);
        }
    }

    /** A file with its ETag, answering If-None-Match (304) and a byte range (206, or 416 past its end); gives the status sent. */
    static int fichierReprenable(HttpExchange ex, byte[] octets, String type) throws IOException {
        String etag = "\"" + sha256(octets).substring(0, 16) + "\"";
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", type);
        if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
            ex.sendResponseHeaders(304, -1);
            ex.close();
            return 304;
        }
        String plage = ex.getRequestHeaders().getFirst("Range");
        String siPlage = ex.getRequestHeaders().getFirst("If-Range");
        Matcher m = plage == null ? null : Pattern.compile("bytes=(\\d+)-").matcher(plage.trim());
        int debut = 0;
        int code = 200;
        if (m != null && m.matches() && (siPlage == null || siPlage.equals(etag))) {
            debut = (int) Math.min(Long.parseLong(m.group(1)), Integer.MAX_VALUE);
            if (debut >= octets.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + octets.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return 416;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + debut + "-" + (octets.length - 1) + "/" + octets.length);
        }
        ex.sendResponseHeaders(code, octets.length - debut);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(octets, debut, octets.length - debut);
        }
        return code;
    }

    /** The speed-test file: SIZE bytes sent at RATE bytes a second, in tenths of a second. */
    static void debit(HttpExchange ex, Ligne l) throws IOException {
        long taille = Long.parseLong(l.champ(0));
        long parDixieme = Math.max(1, Long.parseLong(l.champ(1)) / 10);
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, taille);
        byte[] bloc = new byte[(int) Math.min(parDixieme, 1 << 20)];
        new java.util.Random(taille).nextBytes(bloc);
        try (OutputStream out = ex.getResponseBody()) {
            long envoye = 0;
            while (envoye < taille) {
                long depart = System.nanoTime();
                long tranche = Math.min(parDixieme, taille - envoye);
                for (long fait = 0; fait < tranche; ) {
                    int n = (int) Math.min(bloc.length, tranche - fait);
                    out.write(bloc, 0, n);
                    fait += n;
                }
                out.flush();
                envoye += tranche;
                long reste = 100_000_000L - (System.nanoTime() - depart);
                if (reste > 0) Thread.sleep(reste / 1_000_000L);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The app stops reading once its measure is done.
        }
    }

    // ---- start ----

    /**
     * Makes DIR/serveur.p12 (this server's key and certificate for all the host names, with keytool) when
     * absent, DIR/confiance.p12 (the trust store holding that certificate), and DIR/hosts (the names,
     * and localhost, mapped to the address).
     */
    public static void preparer(File dossier, String adresse) throws IOException, InterruptedException, java.security.GeneralSecurityException {
        dossier.mkdirs();
        File cles = new File(dossier, "serveur.p12");
        if (!cles.exists()) {
            StringBuilder noms = new StringBuilder();
            for (String h : HOTES) noms.append(noms.length() == 0 ? "" : ",").append("dns:").append(h);
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                "-alias", "services", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=services stand-in",
                "-ext", "SAN=" + noms, "-storetype", "PKCS12", "-keystore", cles.getPath(), "-storepass", MOT_DE_PASSE)
                .inheritIO().start();
            if (p.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(cles)) {
            ks.load(in, MOT_DE_PASSE.toCharArray());
        }
        KeyStore confiance = KeyStore.getInstance("PKCS12");
        confiance.load(null, null);
        confiance.setCertificateEntry("services", ks.getCertificate("services"));
        try (OutputStream out = new FileOutputStream(new File(dossier, "confiance.p12"))) {
            confiance.store(out, MOT_DE_PASSE.toCharArray());
        }
        Files.writeString(new File(dossier, "hosts").toPath(), "127.0.0.1 localhost\n" + adresse + " " + String.join(" ", HOTES) + "\n");
    }

    /** Prepares DIR (see preparer) and answers on port 443 of the address. */
    public static ServeurServices demarrer(Path donnees, File dossier, String adresse) throws Exception {
        preparer(dossier, adresse);
        ServeurServices s = new ServeurServices(Files.readAllLines(donnees));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dossier, "serveur.p12"))) {
            ks.load(in, MOT_DE_PASSE.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, MOT_DE_PASSE.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        s.https = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(ipv4(adresse)), 443), 0);
        s.https.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.fils = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "services-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.https.setExecutor(s.fils);
        s.https.createContext("/", ex -> {
            try {
                s.repondre(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        s.https.start();
        return s;
    }

    static byte[] ipv4(String adresse) {
        String[] p = adresse.split("\\.");
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) b[i] = (byte) Integer.parseInt(p[i]);
        return b;
    }

    public void arreter() {
        https.stop(0);
        fils.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 1) {
            // The build's step: the key and trust stores, and a hosts file for the default address.
            preparer(new File(args[0]), "127.0.0.1");
            return;
        }
        if (args.length < 2) {
            System.err.println("usage: java stubs/services/ServeurServices.java DATA DIR [ADDRESS]");
            System.exit(2);
        }
        String adresse = args.length > 2 ? args[2] : "127.0.0.1";
        demarrer(Paths.get(args[0]), new File(args[1]), adresse);
        System.out.println("services stand-in on https://" + adresse + ":443 for " + String.join(", ", HOTES));
        System.out.println("JVM settings: -Djdk.net.hosts.file=" + new File(args[1], "hosts") + " -Djavax.net.ssl.trustStore="
            + new File(args[1], "confiance.p12") + " -Djavax.net.ssl.trustStorePassword=" + MOT_DE_PASSE);
    }
}
