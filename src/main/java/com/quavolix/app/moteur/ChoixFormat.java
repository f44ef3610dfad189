/*
 * Reorders candidate stream URLs using the last working format recorded for each host. retenir
 * records a format, oublier drops it, and ordonner consults it. The Companion helpers extract the
 * lowercase path extension and the host used as keys. The HLS set is separate and is only filled
 * and queried by exact URL.
 */
package com.quavolix.app.moteur;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.EqualsUtil;
import unnamed.SetOps;
import unnamed.StringUtils;
import unnamed.ArrayUtils;

/**
 * Retient, par hôte, le format (ts, m3u8 ou sans extension) d'un flux qui a marché, et
 * met ce format en premier au prochain flux du même hôte. Cette mémoire ne va pas au
 * stockage.
 *
 * <p>Retient aussi les flux signalés HLS.
 */
public final class ChoixFormat {
    public static final Companion Companion = new Companion(null);

    /**
     * Maps each host to its last recorded format: one entry per host, and the latest retenir call
     * wins.
     */
    private final HashMap<String, String> retenu = new HashMap<>();

    // Les flux signalés HLS.
    private final HashSet<String> hls = new HashSet<>();

    // Seuls ces formats sont retenus et réordonnés.
    private static final Set<String> FORMATS = SetOps.setOf(new String[]{"ts", "m3u8", ""});

    /** Vrai si ce flux a été signalé HLS. */
    public boolean estHls(String url) {
        return hls.contains(url);
    }

    /**
     * Met en tête la première URL dont le format est celui retenu pour l'hôte de la
     * première URL ; rien n'est ajouté ni retiré, juste réordonné.
     */
    public List<String> ordonner(List<String> list) {
        String premier = CollectionUtils.firstOrNull(list);
        // Only the first URL decides. If its format is not in FORMATS, or its host has nothing
        // recorded, the list is returned as is.
        if (premier == null || !FORMATS.contains(Companion.extensionDe(premier))) {
            return list;
        }
        String format = retenu.get(Companion.hoteDe(premier));
        if (format == null) {
            return list;
        }
        String choisi = null;
        // Picks the first URL, from any host, whose extension matches the recorded format.
        Iterator<String> it = list.iterator();
        while (it.hasNext()) {
            String url = it.next();
            if (EqualsUtil.areEqual(Companion.extensionDe(url), format)) {
                choisi = url;
                break;
            }
        }
        if (choisi == null) {
            return list;
        }
        ArrayList<String> reste = new ArrayList<>();
        Iterator<String> it2 = list.iterator();
        while (it2.hasNext()) {
            String url = it2.next();
            if (!EqualsUtil.areEqual(url, choisi)) {
                reste.add(url);
            }
        }
        return CollectionUtils.plus(ArrayUtils.listOf(choisi), reste);
    }

    /** Oublie le format retenu pour l'hôte de cette URL. */
    public void oublier(String url) {
        retenu.remove(Companion.hoteDe(url));
    }

    /** Le format de ce flux, s'il est suivi, passera en premier pour le même hôte. */
    public void retenir(String url) {
        String format = Companion.extensionDe(url);
        // A format outside FORMATS, such as mp4, leaves the host's earlier record untouched.
        if (FORMATS.contains(format)) {
            retenu.put(Companion.hoteDe(url), format);
        }
    }

    /** Retient que ce flux est HLS. */
    public void retenirHls(String url) {
        hls.add(url);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /** L'extension du chemin, en minuscules, ou "" s'il n'y en a pas. */
        public final String extensionDe(String url) {
            String path;
            try {
                path = new URI(url).getPath();
                if (path == null) {
                    path = "";
                }
            } catch (Throwable e) {
                // URL illisible : on prend tout ce qui précède la requête.
                path = StringUtils.substringBefore(url, '?');
            }
            // Takes the text after the last dot and lowercases it with Locale.ROOT, so .TS becomes
            // ts whatever the device language.
            return StringUtils.substringAfterLast(path, '.', "").toLowerCase(Locale.ROOT);
        }

        /** L'hôte de l'URL, ou "" s'il n'y en a pas ou si l'URL est illisible. */
        public final String hoteDe(String url) {
            String host;
            try {
                // A URL with no host and one that fails to parse both give "", so they share a
                // single entry in the format map.
                host = new URI(url).getHost();
                if (host == null) {
                    host = "";
                }
            } catch (Throwable e) {
                host = "";
            }
            return host;
        }
    }
}
