/*
 * Splits an http or https address with one regular expression into scheme, host, effective port,
 * path and query. suivre uses that split to turn a redirect target into an absolute address. An
 * absolute target is kept as is, a target starting with "/" is joined to scheme and host, and
 * anything else is placed after part of the origin path. Parties is an immutable holder for the
 * parsed result.
 */
package com.quavolix.app.vod.player;

import kotlin.text.MatchResult;
import kotlin.text.Regex;
import unnamed.NumberParser;
import unnamed.StringUtils;
import unnamed.EqualsUtil;
import unnamed.ThemeColors;

/** Analyse d'une adresse http(s) et résolution d'une redirection relative à cette adresse. */
public final class Adresse {

    public static final class Parties {

        public final boolean getHttps() { return https; }

        public final String getHote() { return hote; }

        public final int getPort() { return port; }

        public final boolean getPortExplicite() { return portExplicite; }

        public final String getChemin() { return chemin; }

        private final boolean https;
        private final String hote;
        private final int port;
        private final boolean portExplicite;
        private final String chemin;

        public Parties(boolean https, String hote, int port, boolean portExplicite, String chemin) {
            this.https = https;
            this.hote = hote;
            this.port = port;
            this.portExplicite = portExplicite;
            this.chemin = chemin;
        }
    }

    public static final Adresse INSTANCE = new Adresse();

    /**
     * Group 1 is the scheme, group 2 the host up to "/", ":", "?" or "#", group 3 an optional
     * decimal port, group 4 the path and group 5 the query. Any fragment is left out.
     */
    private static final Regex MOTIF = new Regex("^(https?)://([^/:?#]+)(?::(\\d+))?([^?#]*)(\\?[^#]*)?");

    private Adresse() { }

    public final Parties analyser(String url) {
        MatchResult correspondance = MOTIF.find(StringUtils.trim(url).toString(), 0);

        if (correspondance == null) return null;

        boolean https = EqualsUtil.areEqual(correspondance.getGroupValues().get(1), "https");

        String portTexte = correspondance.getGroupValues().get(3);

        Integer port = NumberParser.toIntOrNull(portTexte);

        int portEffectif = ((port != null) ? port : (https ? 443 : 80));

        CharSequence chemin = (CharSequence) correspondance.getGroupValues().get(4);

        if (chemin.length() == 0) chemin = "/";

        Object requete = correspondance.getGroupValues().get(5);

        String chaine = "" + chemin + requete;

        // portExplicite records whether the text named a port, so suivre repeats the port only in
        // that case.
        return new Parties(https, correspondance.getGroupValues().get(2), portEffectif, portTexte.length() > 0, chaine);
    }

    public final String suivre(String origine, String cible) {
        if (StringUtils.startsWith(cible, "http://", true) || StringUtils.startsWith(cible, "https://", true)) return cible;

        Parties parties = analyser(origine);

        if (parties == null) return cible;

        String schema = parties.getHttps() ? "https://" : "http://";

        String hote = parties.getHote() + (parties.getPortExplicite() ? ThemeColors.concat(":", parties.getPort()) : "");

        if (StringUtils.startsWith(cible, "/", false)) return schema + hote + cible;

        // Chemin relatif : résolu depuis le dossier du chemin d'origine.
        String avantfil = StringUtils.substringBefore(parties.getChemin(), '?');

        int indexdecaractere = avantfil.lastIndexOf('/');

        String substring = (indexdecaractere != -1) ? avantfil.substring(0, indexdecaractere) : "";

        return schema + hote + substring + "/" + cible;
    }
}
