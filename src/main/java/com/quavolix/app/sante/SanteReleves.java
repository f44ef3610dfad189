/*
 * Turns each logged event into counter increments, and later turns those counters back into
 * per-evening outage records. cause maps an event type and its details to a Cause, or to null when
 * the event counts for nothing. compter turns one event into (key, amount) pairs keyed
 * "c|code|evening", plus the plain keys "replays" and "rechargements". fusionner adds those pairs
 * into a running total, and elaguer trims the per-evening store. coupures reads only the "c|…"
 * keys back into one Coupure per counted outage for the verdict. No state is kept between calls.
 */
package com.quavolix.app.sante;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import java.util.Collections;

import kotlin.ranges.IntRange;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import unnamed.NumberParser;
import unnamed.Ranges;
import unnamed.CollectionUtils;
import kotlin.Pair;
import unnamed.IterableUtils;
import unnamed.MathUtils;
import unnamed.StringUtils;
import unnamed.EqualsUtil;
import unnamed.EmptyList;

/**
 * Le relevé de santé, écrit à partir des journaux de bord : la cause de chaque relevé,
 * le compteur par cause et par soir, et sa remise en coupures pour le verdict.
 * Fonctions pures.
 */
public final class SanteReleves {

    /** Combien de soirs gardés. */
    public static final int JOURS_GARDES = 14;

    /** La fenêtre du calcul. */
    public static final int JOURS_BULLETIN = 7;

    public static final SanteReleves INSTANCE = new SanteReleves();

    /**
     * These three keyword sets are used only by parMots, on the first line of a reconnection
     * message. Several words accept an accented or unaccented letter, so both spellings match.
     */
    private static final Regex MOTS_FOURNISSEUR = new Regex("(?i)(refus|silence|fournisseur|flux (coup|cass)|plus de donn)");
    private static final Regex MOTS_INTERNET = new Regex("(?i)(r[\u00e9e]seau|network|timeout|d[\u00e9e]lai|internet|wi-?fi|connexion perdue|socket)");
    private static final Regex MOTS_BOX = new Regex("(?i)(d[\u00e9e]codeur|decoder|m[\u00e9e]moire|image fig[\u00e9e]e)");

    private SanteReleves() {}

    /** La cause d'un relevé — null = le relevé ne compte pour rien. Pure. */
    public static final Cause cause(String type, String details) {
        // Null details are treated as empty, so parCode and the line reader always receive text.
        String details1 = details == null ? "" : details;
        // Seule la première ligne des détails est lue aux mots.
        Iterator lignes = StringsKt.lineSequence(details1).iterator();
        String premiere = (String) (lignes.hasNext() ? lignes.next() : null);
        // When there is no line at all, the first line is taken as empty, so the marker and
        // keyword tests below simply find nothing.
        if (premiere == null) {
            premiere = "";
        }
        switch (type) {
            case "TV_ATTEMPT_FAILED": {
                // Failed attempts depend entirely on parCode. An attempt whose code mentions
                // PARSING is not counted, and neither is one that carries no known code and no
                // HTTP status of 400 or more.
                return parCode(details1);
            }
            case "TV_ACCESS_REFUSED": {
                return Cause.FOURNISSEUR;
            }
            case "REPLAY_PANNE": {
                String texte = premiere;
                // Only the first line is searched for these markers. A marker that appears on a
                // later line leaves the event as INCONNUE.
                if (Pattern.compile("SILENCE_OCTETS|SANS_DONNEES|OUVERTURE_LENTE|SAUT_HORLOGE").matcher(texte).find()) {
                    return Cause.FOURNISSEUR;
                }
                if (Pattern.compile("FIGEE").matcher(texte).find()) {
                    return Cause.BOX;
                }
                return Cause.INCONNUE;
            }
            case "VOD_ERROR": {
                // Unlike a failed TV attempt, a VOD error always counts: when parCode finds
                // nothing, the error is filed as INCONNUE.
                Cause c = parCode(details1);
                return c == null ? Cause.INCONNUE : c;
            }
            case "NET_LOST": {
                return Cause.INTERNET;
            }
            case "TV_RECONNECTED": {
                Cause cause = parMots(premiere);
                // A reconnection whose first line parMots reads as INTERNET counts for nothing.
                // Every other reconnection counts, as INCONNUE when no keyword matches. Example:
                // "connexion perdue" gives null, and "image figée" gives BOX.
                return (cause == null ? Cause.INCONNUE : cause) == Cause.INTERNET ? null : cause == null ? Cause.INCONNUE : cause;
            }
            default: {
                // Every other type has no cause here, including TV_ENGINE_REPORT. Engine reports
                // are counted separately in compter.
                return null;
            }
        }
    }

    /**
     * One event can yield several pairs: at most one cause increment, one engine-report increment
     * sized by its interruption count, and the replay or reload markers. The key format "c|" +
     * cause code + "|" + evening is exactly what coupures parses back.
     */
    public static final List<Pair> compter(String type, String details, int soir) {
        ArrayList<Pair> result = new ArrayList<>();
        Cause cause = SanteReleves.cause(type, details);
        if (cause != null) {
            result.add(new Pair((Object) ("c|" + cause.getCode() + '|' + soir), (Object) 1));
        }
        if ("TV_ENGINE_REPORT".equals(type)) {
            // Example: details containing "interruptions 4" and "images perdues : 150" add 4 to
            // that evening's BOX key. Without an interruption count, nothing is added for the
            // engine report.
            int n = SanteReleves.interruptionsLofa(details);
            if (n > 0) {
                String cause2 = SanteReleves.causeLofa(details).getCode();
                result.add(new Pair((Object) ("c|" + cause2 + '|' + soir), (Object) n));
            }
        }
        String details2 = details == null ? "" : details;
        // Only a replay timing whose details mention the closed-replay summary counts as one
        // finished replay.
        if ("REPLAY_CHRONO".equals(type) && StringUtils.contains(details2, "BILAN : replay ferm\u00e9", false)) {
            result.add(new Pair("replays", 1));
        }
        if ("REPLAY_PANNE".equals(type)) {
            // Every replay failure also counts one reload, whatever cause it was filed under.
            result.add(new Pair("rechargements", 1));
        }
        return result;
    }

    /** Les coupures redressées, pour le calcul du verdict : un compteur de 6 = 6 coupures ce soir-là (200 au plus). Pure. */
    public static final List<Coupure> coupures(Map<String, Integer> compte) {
        ArrayList<Coupure> out = new ArrayList<>();
        for (Map.Entry<String, Integer> entree : compte.entrySet()) {
            String cle = entree.getKey();
            int nombre = entree.getValue().intValue();
            // A key is kept only if it has exactly three parts: the first must be "c", the second
            // a known cause code, and the third an evening from 0 to 47. Any other key, such as
            // "replays", adds nothing. Example: "c|<code>|20" with value 6 gives six Coupure(20,
            // cause).
            List parts = StringUtils.split(cle, new char[]{'|'}, 0, 6);
            Iterable aAjouter = EmptyList.INSTANCE;
            if (parts.size() == 3 && EqualsUtil.areEqual(parts.get(0), "c")) {
                Cause cause = Cause.Companion.deCode((String) parts.get(1));
                Integer heure = NumberParser.toIntOrNull((String) parts.get(2));
                if (cause != null && heure != null) {
                    IntRange heures = new IntRange(0, 47);
                    int heure2 = heure;
                    if (heure2 >= 0 && heure2 <= heures.getLast()) {
                        // The count is bounded by 200 before it is expanded, so a stored value of
                        // 350 yields 200 outages rather than 350.
                        int total = MathUtils.clamp(nombre, 0, 200);
                        ArrayList<Coupure> list = new ArrayList<>(total);
                        for (int i = 0; i < total; ++i) {
                            list.add(new Coupure(heure.intValue(), cause));
                        }
                        aAjouter = list;
                    }
                }
            }
            CollectionUtils.addAll(out, aAjouter);
        }
        return out;
    }

    /** Ne garder que les soirs récents. Pure. */
    public static final Map<String, Map<String, Integer>> elaguer(Map<String, ? extends Map<String, Integer>> tous) {
        // Evening keys (day keys) are ordered newest first, and only the first JOURS_GARDES (14) in
        // that order are kept. The counter maps of all other evenings are dropped.
        Iterable soirs = CollectionUtils.take(CollectionUtils.sortedWith(tous.keySet(), Collections.reverseOrder()), JOURS_GARDES);
        int capacite = Ranges.mapCapacity(IterableUtils.collectionSizeOrDefault(soirs, 10));
        Map<String, Map<String, Integer>> garde = new LinkedHashMap<>(capacite < 16 ? 16 : capacite);
        for (Object soir : soirs) {
            // Each kept evening keeps its own counter map from the input, looked up by its key.
            garde.put((String) soir, (Map<String, Integer>) Ranges.getValue((String) soir, tous));
        }
        return garde;
    }

    /** Les sous-totaux additionnés au bilan. Pure. */
    public static final Map<String, Integer> fusionner(Map<String, Integer> bilan, List<Pair> sous) {
        Map<String, Integer> bilan1 = bilan;
        for (Pair p : sous) {
            String cle = (String) p.getFirst();
            int n = ((Number) p.getSecond()).intValue();
            Integer avant = bilan1.get(cle);
            // Pairs are applied one after another to the map returned by Ranges.plus, so repeated keys
            // accumulate, and a key absent from bilan starts at 0. Example: bilan {k=2} with pairs
            // (k,1) and (k,3) gives k=6.
            bilan1 = Ranges.plus(bilan1, new Pair((Object) cle, (Object) ((avant != null ? avant.intValue() : 0) + n)));
        }
        return bilan1;
    }

    /** La cause Lofa : au moins 100 images perdues = la box. Pure. */
    private static final Cause causeLofa(String details) {
        String details1 = details == null ? "" : details;
        // The count is taken from the first "images perdues : N" in the details, and is 0 when
        // absent. Example: 150 gives BOX, while 99 or no match gives INCONNUE. Engine
        // interruptions are therefore never filed as provider or internet.
        Matcher matcher = Pattern.compile("images perdues : (\\d+)").matcher(details1);
        MatchResult trouve = new Regex(matcher.pattern()).find(details1, 0);
        String groupValue = trouve != null ? trouve.getGroupValues().get(1) : null;
        Integer c = groupValue != null ? NumberParser.toIntOrNull(10, groupValue) : null;
        int pertes = c != null ? c.intValue() : 0;
        return (pertes >= 100 ? Cause.BOX : Cause.INCONNUE);
    }

    /** Le nombre d'interruptions rapportées par le moteur Lofa, 0 sinon. Pure. */
    public static final int interruptionsLofa(String details) {
        String details1 = details == null ? "" : details;
        // Example: "interruptions  4" gives 4. With no match the result is 0, and compter then
        // adds nothing.
        Matcher matcher = Pattern.compile("interruptions\\s+(\\d+)").matcher(details1);
        MatchResult trouve = new Regex(matcher.pattern()).find(details1, 0);
        String groupValue = trouve != null ? trouve.getGroupValues().get(1) : null;
        Integer c = groupValue != null ? NumberParser.toIntOrNull(10, groupValue) : null;
        return c != null ? c.intValue() : 0;
    }

    /**
     * La cause d'un chrono d'échec, d'après son code ERROR_CODE_… ou, à défaut,
     * d'après un statut HTTP d'au moins 400.
     */
    private static final Cause parCode(String details) {
        // Only the first ERROR_CODE_ token is examined, and the checks run in a fixed order. As a
        // result, a code mentioning both PARSING and TIMEOUT is still dropped.
        Matcher matcher = Pattern.compile("ERROR_CODE_[A-Z0-9_]+").matcher(details);
        MatchResult trouve = new Regex(matcher.pattern()).find(details, 0);
        String code = trouve != null ? trouve.getValue() : null;
        if (code != null) {
            if (StringUtils.contains(code, "PARSING", false)) {
                return null;
            }
            if (StringUtils.contains(code, "BAD_HTTP_STATUS", false)) {
                return Cause.FOURNISSEUR;
            }
            if (StringUtils.contains(code, "DECOD", false)) {
                return Cause.BOX;
            }
            // Any other code counts as INCONNUE, which is still counted; among codes, only PARSING
            // yields null.
            return (StringUtils.contains(code, "TIMEOUT", false) || StringUtils.contains(code, "NETWORK", false) || StringUtils.contains(code, "IO_UNSPECIFIED", false) || StringUtils.contains(code, "CONNECTION", false)) ? Cause.INTERNET : Cause.INCONNUE;
        }
        // Without an error code, a three-digit status after "HTTP", "HTTP " or "Response code:"
        // decides the cause. "HTTP 503" gives FOURNISSEUR, while "Response code: 302" or no status
        // gives null.
        Matcher matcherHttp = Pattern.compile("(?:HTTP\\s?|Response code:\\s*)(\\d{3})").matcher(details);
        MatchResult trouveHttp = new Regex(matcherHttp.pattern()).find(details, 0);
        String groupValue = trouveHttp != null ? trouveHttp.getGroupValues().get(1) : null;
        Integer status = groupValue != null ? NumberParser.toIntOrNull(10, groupValue) : null;
        if (status != null && status.intValue() >= 400) {
            return Cause.FOURNISSEUR;
        }
        return null;
    }

    /**
     * Les libellés du moteur : on lit d'abord ce qui vient de la box de décodage,
     * puis le fournisseur, puis le réseau.
     */
    private static final Cause parMots(String texte) {
        // Box keywords win over provider keywords, and provider keywords win over internet ones.
        // For instance, "délai du décodeur" is BOX even though délai is an internet word.
        if (MOTS_BOX.containsMatchIn(texte)) {
            return Cause.BOX;
        }
        return MOTS_FOURNISSEUR.containsMatchIn(texte) ? Cause.FOURNISSEUR : (MOTS_INTERNET.containsMatchIn(texte) ? Cause.INTERNET : null);
    }
}
