/*
 * Stand-in for an IPTV provider's server (not part of the app): a small Xtream-style HTTP server for
 * trying the app on this machine. It serves one catalogue written in a plain text file (see
 * catalogue.txt beside this file) and computes each answer from that file and the request:
 * player_api.php (account check and the actions the app calls), get.php (M3U list), xmltv.php
 * (XMLTV guide), and the stream addresses, answered with a few bytes of a plain MPEG-TS file (in
 * the opening of its container for an .mkv or .mp4 film or episode). It listens on the loopback address only.
 *
 * A film's, an episode's and a replay's stream tells its length in an X-Content-Duration header
 * (seconds: the catalogue's DURATION_SECS, the replay's duration), which the media3 player stand-in
 * reads as the duration. A channel with a STREAM_STATUS in the catalogue has its stream addresses (live
 * and replay) refused with that HTTP status (e.g. 403).
 *
 * Run: java stubs/provider/ServeurFournisseur.java stubs/provider/catalogue.txt 8080
 */
package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ServeurFournisseur {

    /** One line of the catalogue: its kind and its tab-separated fields. */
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
    }

    final Map<String, String[]> comptes = new LinkedHashMap<>();
    final List<Ligne> lignes = new ArrayList<>();
    final String adresse;

    ServeurFournisseur(List<String> texte, String adresse) {
        this.adresse = adresse;
        for (String brut : texte) {
            if (brut.isBlank() || brut.startsWith("#")) continue;
            String[] parts = brut.split("\t");
            Ligne l = new Ligne(parts[0].trim(), java.util.Arrays.copyOfRange(parts, 1, parts.length));
            if (l.type.equals("account")) comptes.put(l.champ(0), l.champs);
            else lignes.add(l);
        }
    }

    List<Ligne> de(String type) {
        List<Ligne> r = new ArrayList<>();
        for (Ligne l : lignes) if (l.type.equals(type)) r.add(l);
        return r;
    }

    Ligne trouver(String type, String id) {
        for (Ligne l : lignes) if (l.type.equals(type) && l.champ(0).equals(id)) return l;
        return null;
    }

    /** The account's fields when the user name and password match, else null. */
    String[] compte(Map<String, String> q) {
        String[] c = comptes.get(q.getOrDefault("username", ""));
        return c != null && c.length > 1 && c[1].equals(q.getOrDefault("password", "")) ? c : null;
    }

    // ---- JSON writing ----

    static String js(String s) {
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

    static String objet(Object... cleValeur) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < cleValeur.length; i += 2) {
            if (i > 0) b.append(',');
            Object v = cleValeur[i + 1];
            b.append(js((String) cleValeur[i])).append(':')
                .append(v instanceof Valeur ? ((Valeur) v).json : v instanceof Number ? v.toString() : js(String.valueOf(v)));
        }
        return b.append('}').toString();
    }

    /** A length in seconds as Xtream's "duration" gives it, HH:MM:SS (blank when the catalogue has none). */
    static String hms(String secondes) {
        if (secondes.isEmpty()) return "";
        long s = Long.parseLong(secondes);
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    /** A value already written as JSON. */
    static final class Valeur {
        final String json;

        Valeur(String json) {
            this.json = json;
        }
    }

    static Valeur tableau(List<String> elements) {
        return new Valeur("[" + String.join(",", elements) + "]");
    }

    // ---- programmes: each "programme" line gives a time of day, repeated on every day ----

    /** Start and stop (epoch seconds) of each showing of the channel's programmes from day-1 to day+1. */
    List<long[]> seances(Ligne prog, long maintenant) {
        List<long[]> r = new ArrayList<>();
        LocalDate jour = LocalDate.ofEpochDay(Math.floorDiv(maintenant, 86400L));
        for (int d = -1; d <= 1; d++) {
            long minuit = jour.plusDays(d).atStartOfDay().toEpochSecond(ZoneOffset.UTC);
            long debut = minuit + minutes(prog.champ(1)) * 60L;
            long fin = minuit + minutes(prog.champ(2)) * 60L;
            if (fin <= debut) fin += 86400L;
            r.add(new long[] {debut, fin});
        }
        return r;
    }

    static long minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Long.parseLong(p[0]) * 60 + Long.parseLong(p[1]);
    }

    /** The programmes of a channel (by its guide id), each showing as {start, stop, line}. */
    List<Object[]> programmes(String guideId, long maintenant) {
        List<Object[]> r = new ArrayList<>();
        for (Ligne p : de("programme")) {
            if (!p.champ(0).equals(guideId)) continue;
            for (long[] s : seances(p, maintenant)) r.add(new Object[] {s[0], s[1], p});
        }
        r.sort((a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        return r;
    }

    static final DateTimeFormatter TEXTE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final DateTimeFormatter XMLTV = DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000").withZone(ZoneOffset.UTC);

    static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    String listing(Ligne chaine, Object[] p, long maintenant, String id) {
        long debut = (Long) p[0];
        long fin = (Long) p[1];
        Ligne prog = (Ligne) p[2];
        int archive = chaine.champ(5).isEmpty() ? 0 : Integer.parseInt(chaine.champ(5));
        boolean archivee = archive > 0 && fin <= maintenant && debut >= maintenant - archive * 86400L;
        return objet("id", id, "epg_id", chaine.champ(4), "title", b64(prog.champ(3)),
            "description", b64(prog.champ(4)), "lang", "",
            "start", TEXTE.format(java.time.Instant.ofEpochSecond(debut)),
            "end", TEXTE.format(java.time.Instant.ofEpochSecond(fin)),
            "start_timestamp", String.valueOf(debut), "stop_timestamp", String.valueOf(fin),
            "channel_id", chaine.champ(4), "has_archive", archivee ? 1 : 0,
            "now_playing", debut <= maintenant && maintenant < fin ? 1 : 0);
    }

    // ---- player_api.php ----

    String api(Map<String, String> q, long maintenant) {
        String[] compte = compte(q);
        String action = q.getOrDefault("action", "");
        if (compte == null) return objet("user_info", new Valeur(objet("auth", 0)));
        String categorie = q.get("category_id");
        switch (action) {
            case "":
                // Of user_info, max_connections is only reported and active_cons is always "0":
                // streams are not counted, so any number may run at once, while an Xtream panel
                // counts connections and refuses those beyond the limit. server_info holds only
                // url and the time, while a panel also sends fields such as port, server_protocol
                // and timezone.
                return objet(
                    "user_info", new Valeur(objet("username", compte[0], "password", compte[1], "auth", 1,
                        "status", compte.length > 3 && !compte[3].isBlank() ? compte[3].trim() : "Active",
                        "exp_date", compte.length > 4 ? compte[4].trim() : "",
                        "max_connections", compte.length > 2 ? compte[2].trim() : "1", "active_cons", "0",
                        "allowed_output_formats", tableau(List.of(js("m3u8"), js("ts"))))),
                    "server_info", new Valeur(objet("url", adresse, "timestamp_now", maintenant,
                        "time_now", TEXTE.format(java.time.Instant.ofEpochSecond(maintenant)))));
            case "get_live_categories": return categories("live");
            case "get_vod_categories": return categories("vod");
            case "get_series_categories": return categories("series");
            case "get_live_streams": {
                List<String> r = new ArrayList<>();
                int num = 0;
                for (Ligne c : de("channel")) {
                    num++;
                    if (categorie != null && !categorie.equals(c.champ(1))) continue;
                    int archive = c.champ(5).isEmpty() ? 0 : Integer.parseInt(c.champ(5));
                    // "added" is always "0" here and for films, as is last_modified for series,
                    // while an Xtream panel gives the epoch time, in a string, at which the item
                    // was added or changed.
                    r.add(objet("num", num, "name", c.champ(2), "stream_type", "live", "stream_id", Integer.parseInt(c.champ(0)),
                        "stream_icon", c.champ(3), "epg_channel_id", c.champ(4), "added", "0",
                        "category_id", c.champ(1), "tv_archive", archive > 0 ? 1 : 0, "tv_archive_duration", archive));
                }
                return tableau(r).json;
            }
            case "get_vod_streams": {
                List<String> r = new ArrayList<>();
                int num = 0;
                for (Ligne f : de("film")) {
                    num++;
                    if (categorie != null && !categorie.equals(f.champ(1))) continue;
                    r.add(objet("num", num, "name", f.champ(2), "stream_type", "movie", "stream_id", Integer.parseInt(f.champ(0)),
                        "stream_icon", f.champ(5), "rating_5based", f.champ(6), "added", "0", "year", f.champ(3),
                        "category_id", f.champ(1), "container_extension", f.champ(4)));
                }
                return tableau(r).json;
            }
            case "get_series": {
                List<String> r = new ArrayList<>();
                int num = 0;
                for (Ligne s : de("series")) {
                    num++;
                    if (categorie != null && !categorie.equals(s.champ(1))) continue;
                    // rating_5based is always "0" for a series, while a panel gives the series'
                    // rating.
                    r.add(objet("num", num, "name", s.champ(2), "series_id", Integer.parseInt(s.champ(0)), "cover", s.champ(4),
                        "plot", s.champ(5), "cast", s.champ(6), "genre", s.champ(7), "year", s.champ(3),
                        "releaseDate", s.champ(3), "last_modified", "0", "rating_5based", "0", "category_id", s.champ(1)));
                }
                return tableau(r).json;
            }
            case "get_vod_info": {
                Ligne f = trouver("film", q.getOrDefault("vod_id", ""));
                if (f == null) return "[]";
                // The video block always says 1280 by 720, whatever the stream, while a panel
                // reports the width and height it found in the file.
                return objet(
                    "info", new Valeur(objet("name", f.champ(2), "movie_image", f.champ(5), "cover_big", f.champ(5),
                        "plot", f.champ(7), "cast", f.champ(8), "director", f.champ(9), "genre", f.champ(10),
                        "releasedate", f.champ(3), "duration_secs", f.champ(11), "duration", hms(f.champ(11)), "rating", f.champ(6),
                        "video", new Valeur(objet("width", 1280, "height", 720)))),
                    "movie_data", new Valeur(objet("stream_id", Integer.parseInt(f.champ(0)), "name", f.champ(2),
                        "category_id", f.champ(1), "container_extension", f.champ(4))));
            }
            case "get_series_info": {
                Ligne s = trouver("series", q.getOrDefault("series_id", ""));
                if (s == null) return "[]";
                Map<String, List<String>> saisons = new LinkedHashMap<>();
                for (Ligne e : de("episode")) {
                    if (!e.champ(0).equals(s.champ(0))) continue;
                    saisons.computeIfAbsent(e.champ(1), k -> new ArrayList<>()).add(objet(
                        "id", e.champ(3), "episode_num", Integer.parseInt(e.champ(2)), "title", e.champ(4),
                        "container_extension", e.champ(5), "season", Integer.parseInt(e.champ(1)),
                        "info", new Valeur(objet("plot", e.champ(7), "duration_secs", e.champ(6), "duration", hms(e.champ(6))))));
                }
                List<String> listeSaisons = new ArrayList<>();
                StringBuilder episodes = new StringBuilder("{");
                for (Map.Entry<String, List<String>> e : saisons.entrySet()) {
                    if (episodes.length() > 1) episodes.append(',');
                    episodes.append(js(e.getKey())).append(':').append(tableau(e.getValue()).json);
                    listeSaisons.add(objet("season_number", Integer.parseInt(e.getKey()), "name", "Saison " + e.getKey(),
                        "episode_count", e.getValue().size()));
                }
                return objet("seasons", tableau(listeSaisons),
                    "info", new Valeur(objet("name", s.champ(2), "cover", s.champ(4), "plot", s.champ(5), "cast", s.champ(6),
                        "genre", s.champ(7), "releaseDate", s.champ(3), "category_id", s.champ(1))),
                    "episodes", new Valeur(episodes.append('}').toString()));
            }
            case "get_short_epg":
            case "get_simple_data_table": {
                Ligne c = trouver("channel", q.getOrDefault("stream_id", ""));
                List<String> r = new ArrayList<>();
                if (c != null) {
                    int n = 0;
                    for (Object[] p : programmes(c.champ(4), maintenant)) {
                        boolean court = action.equals("get_short_epg");
                        if (court && (Long) p[1] <= maintenant) continue;
                        r.add(listing(c, p, maintenant, String.valueOf(++n)));
                        if (court && r.size() >= Integer.parseInt(q.getOrDefault("limit", "4"))) break;
                    }
                }
                return objet("epg_listings", tableau(r));
            }
            default:
                return "[]";
        }
    }

    String categories(String type) {
        List<String> r = new ArrayList<>();
        for (Ligne c : de("category")) {
            if (c.champ(0).equals(type)) r.add(objet("category_id", c.champ(1), "category_name", c.champ(2), "parent_id", 0));
        }
        return tableau(r).json;
    }

    // ---- get.php and xmltv.php ----

    String m3u(Map<String, String> q) {
        String user = q.get("username");
        String pass = q.get("password");
        Map<String, String> noms = new HashMap<>();
        for (Ligne c : de("category")) noms.put(c.champ(0) + "/" + c.champ(1), c.champ(2));
        StringBuilder b = new StringBuilder("#EXTM3U\n");
        // The request's type and output parameters are not read: live addresses always end in .ts
        // and every entry carries the tvg attributes, while an Xtream panel follows output=m3u8 or
        // ts and type=m3u or m3u_plus.
        for (Ligne c : de("channel")) {
            b.append("#EXTINF:-1 tvg-id=\"").append(c.champ(4)).append("\" tvg-name=\"").append(c.champ(2))
                .append("\" tvg-logo=\"").append(c.champ(3)).append("\" group-title=\"")
                .append(noms.getOrDefault("live/" + c.champ(1), "")).append("\",").append(c.champ(2)).append('\n')
                .append(adresse).append("/live/").append(user).append('/').append(pass).append('/').append(c.champ(0)).append(".ts\n");
        }
        for (Ligne f : de("film")) {
            b.append("#EXTINF:-1 tvg-id=\"\" tvg-name=\"").append(f.champ(2)).append("\" tvg-logo=\"").append(f.champ(5))
                .append("\" group-title=\"").append(noms.getOrDefault("vod/" + f.champ(1), "")).append("\",").append(f.champ(2)).append('\n')
                .append(adresse).append("/movie/").append(user).append('/').append(pass).append('/').append(f.champ(0))
                .append('.').append(f.champ(4)).append('\n');
        }
        return b.toString();
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String xmltv(long maintenant) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in\">\n");
        for (Ligne c : de("channel")) {
            if (c.champ(4).isEmpty()) continue;
            b.append("  <channel id=\"").append(xml(c.champ(4))).append("\"><display-name>").append(xml(c.champ(2)))
                .append("</display-name></channel>\n");
        }
        for (Ligne c : de("channel")) {
            if (c.champ(4).isEmpty()) continue;
            for (Object[] p : programmes(c.champ(4), maintenant)) {
                Ligne prog = (Ligne) p[2];
                b.append("  <programme start=\"").append(XMLTV.format(java.time.Instant.ofEpochSecond((Long) p[0])))
                    .append("\" stop=\"").append(XMLTV.format(java.time.Instant.ofEpochSecond((Long) p[1])))
                    .append("\" channel=\"").append(xml(c.champ(4))).append("\"><title>").append(xml(prog.champ(3)))
                    .append("</title><desc>").append(xml(prog.champ(4))).append("</desc>");
                // The programme's genre, when its line gives one.
                if (!prog.champ(5).isEmpty()) b.append("<category>").append(xml(prog.champ(5))).append("</category>");
                b.append("</programme>\n");
            }
        }
        return b.append("</tv>\n").toString();
    }

    /**
     * A .mkv or .mp4 file: the TS packets below after its container's first bytes, a Matroska EBML
     * header (DocType matroska), or an MP4 ftyp box then an mdat box that holds them.
     */
    static byte[] flux(String fichier) {
        byte[] ts = flux();
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        if (fichier.endsWith(".mkv")) {
            b.writeBytes(new byte[]{0x1A, 0x45, (byte) 0xDF, (byte) 0xA3, (byte) 0x8B, 0x42, (byte) 0x82, (byte) 0x88});
            b.writeBytes("matroska".getBytes(StandardCharsets.US_ASCII));
        } else if (fichier.endsWith(".mp4")) {
            b.writeBytes(new byte[]{0, 0, 0, 20});
            b.writeBytes("ftypisom".getBytes(StandardCharsets.US_ASCII));
            b.writeBytes(new byte[]{0, 0, 2, 0});
            b.writeBytes("isom".getBytes(StandardCharsets.US_ASCII));
            int taille = 8 + ts.length;
            b.writeBytes(new byte[]{(byte) (taille >> 24), (byte) (taille >> 16), (byte) (taille >> 8), (byte) taille});
            b.writeBytes("mdat".getBytes(StandardCharsets.US_ASCII));
        }
        b.writeBytes(ts);
        return b.toByteArray();
    }

    /** Seven MPEG-TS null packets: a plain stream that any TS reader takes. */
    static byte[] flux() {
        byte[] b = new byte[188 * 7];
        for (int i = 0; i < 7; i++) {
            b[i * 188] = 0x47;
            b[i * 188 + 1] = 0x1F;
            b[i * 188 + 2] = (byte) 0xFF;
            b[i * 188 + 3] = 0x10;
            java.util.Arrays.fill(b, i * 188 + 4, (i + 1) * 188, (byte) 0xFF);
        }
        return b;
    }

    // ---- HTTP ----

    static Map<String, String> requete(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String p : query.split("&")) {
            int eq = p.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(p.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(p.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    void repondre(HttpExchange ex) throws IOException {
        String chemin = ex.getRequestURI().getPath();
        Map<String, String> q = requete(ex.getRequestURI().getRawQuery());
        long maintenant = System.currentTimeMillis() / 1000L;
        int code = 200;
        String type = "application/json; charset=utf-8";
        byte[] corps;
        if (chemin.equals("/player_api.php")) {
            corps = api(q, maintenant).getBytes(StandardCharsets.UTF_8);
        } else if (chemin.equals("/get.php") || chemin.equals("/xmltv.php")) {
            if (compte(q) == null) {
                code = 401;
                corps = new byte[0];
            } else if (chemin.equals("/get.php")) {
                type = "audio/x-mpegurl; charset=utf-8";
                corps = m3u(q).getBytes(StandardCharsets.UTF_8);
            } else {
                type = "application/xml; charset=utf-8";
                corps = xmltv(maintenant).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            // /live|movie|series/USER/PASS/ID.EXT, /timeshift/USER/PASS/DURATION/START/ID.ts,
            // and streaming/timeshift.php?username&password&stream&start&duration.
            String[] p = chemin.split("/");
            Map<String, String> auth = new HashMap<>(q);
            if (p.length >= 5 && !chemin.startsWith("/streaming/")) {
                auth.put("username", URLDecoder.decode(p[2], StandardCharsets.UTF_8));
                auth.put("password", URLDecoder.decode(p[3], StandardCharsets.UTF_8));
            }
            String fichier = p.length > 0 ? p[p.length - 1] : "";
            String id = q.containsKey("stream") ? q.get("stream") : fichier.replaceAll("\\..*$", "");
            String famille = p.length > 1 ? p[1] : "";
            Ligne episode = de("episode").stream().filter(e -> e.champ(3).equals(id)).findFirst().orElse(null);
            Ligne chaine = famille.equals("movie") || famille.equals("series") ? null : trouver("channel", id);
            boolean connu = famille.equals("movie") ? trouver("film", id) != null
                : famille.equals("series") ? episode != null
                : chaine != null;
            if (compte(auth) == null) {
                code = 401;
                corps = new byte[0];
            } else if (!connu) {
                code = 404;
                corps = new byte[0];
            } else if (chaine != null && !chaine.champ(6).isEmpty()) {
                code = Integer.parseInt(chaine.champ(6));
                corps = new byte[0];
            } else if (fichier.endsWith(".m3u8")) {
                type = "application/vnd.apple.mpegurl";
                corps = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:10\n#EXTINF:10.0,\n"
                    + fichier.replace(".m3u8", ".ts") + "\n").getBytes(StandardCharsets.UTF_8);
            } else {
                // The length: the film's or episode's in the catalogue, a replay's from its address (minutes).
                String duree = famille.equals("movie") ? trouver("film", id).champ(11)
                    : famille.equals("series") ? episode.champ(6)
                    : famille.equals("timeshift") && p.length >= 7 ? String.valueOf(Long.parseLong(p[4]) * 60)
                    : q.containsKey("duration") ? String.valueOf(Long.parseLong(q.get("duration")) * 60) : "";
                if (!duree.isEmpty()) ex.getResponseHeaders().set("X-Content-Duration", duree);
                type = "video/mp2t";
                corps = flux(fichier);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // The Range header is never read, so a stream answer is the whole body each time, while a
        // panel answers a ranged request for a film with 206 and only that part.
        ex.sendResponseHeaders(code, corps.length == 0 ? -1 : corps.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(corps);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/provider/ServeurFournisseur.java CATALOGUE PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[1]);
        InetAddress boucle = InetAddress.getLoopbackAddress();
        ServeurFournisseur s = new ServeurFournisseur(Files.readAllLines(Paths.get(args[0])),
            "http://" + boucle.getHostAddress() + ":" + port);
        HttpServer http = HttpServer.create(new InetSocketAddress(boucle, port), 0);
        http.createContext("/", ex -> {
            try {
                s.repondre(ex);
            } catch (RuntimeException e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
        http.start();
        System.out.println("provider stand-in on " + s.adresse);
    }
}
