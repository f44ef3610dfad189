/*
 * Stateless rules for the trailer feature, exposed through a singleton. choisir filters the videos
 * to YouTube entries with a key and returns a new sorted list. The sort uses three rank functions,
 * each giving a lower number to what comes first, then the date as a tie-break. apresEchec maps a
 * player failure to either trying the next video or giving up. miniature builds a thumbnail URL
 * from a video key.
 */
package com.quavolix.app.bandeannonce;

import com.quavolix.app.metadata.TmdbClient;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.StringUtils;
import kotlin.jvm.functions.Function1;
import unnamed.CollectionUtils;
import unnamed.SetOps;
import unnamed.ComparisonUtils;
import unnamed.EqualsUtil;

/**
 * Le choix de la bande, en fonctions pures.
 *
 * <ul>
 *   <li>Préférence de langue : la langue de l'app, puis l'anglais, puis sans langue, puis le
 *       reste.</li>
 *   <li>Préférence de type : « trailer », puis « teaser », puis le reste.</li>
 *   <li>Les vidéos officielles d'abord ; à égalité, la plus récente d'abord.</li>
 *   <li>Seules les vidéos YouTube avec une clé sont gardées.</li>
 * </ul>
 */
public final class RegleBandeAnnonce {

    /** Ce que fait le cadre quand une vidéo est en échec. */
    public enum Suite {
        /** Essayer la vidéo suivante de la file. */
        VIDEO_SUIVANTE,
        /** Disparaître. */
        DISPARAITRE
    }

    public static final RegleBandeAnnonce INSTANCE = new RegleBandeAnnonce();

    /** Codes d'erreur du lecteur pour lesquels on peut passer à la vidéo suivante. */
    private static final Set<Integer> VIDEO_REFUSEE = SetOps.setOf(
            new Integer[]{100, 101, 150});

    private RegleBandeAnnonce() {}

    public Set<Integer> getVIDEO_REFUSEE() {
        return VIDEO_REFUSEE;
    }

    /** Décide de la suite d'un échec. */
    public Suite apresEchec(Integer codeErr, boolean playerUtilise, boolean aMaFin) {
        // All three must hold to move on: the code is in VIDEO_REFUSEE, playerUtilise is false and
        // aMaFin is true. For example, code 150 with false and true gives VIDEO_SUIVANTE, while
        // the same code with playerUtilise true gives DISPARAITRE.
        boolean recupere = CollectionUtils.contains(VIDEO_REFUSEE, codeErr)
                && !playerUtilise
                && aMaFin;
        return recupere ? Suite.VIDEO_SUIVANTE : Suite.DISPARAITRE;
    }

    /**
     * Ordre de la file : langue, type, officielle, puis la plus récente ; la liste reçue n'est pas
     * modifiée.
     */
    public List<TmdbClient.VideoTmdb> choisir(List<TmdbClient.VideoTmdb> videos, String langueApp) {
        // cible is lowercased so that rangLangue can compare it with each video's language, which
        // is lowercased too.
        String cible = StringUtils.substringBefore(langueApp, '-').toLowerCase(Locale.ROOT);

        // On ne garde que les vidéos YouTube dont la clé n'est pas vide.
        ArrayList<TmdbClient.VideoTmdb> jouables = new ArrayList<>();
        Iterator<TmdbClient.VideoTmdb> it = videos.iterator();
        while (it.hasNext()) {
            TmdbClient.VideoTmdb v = it.next();
            if (StringUtils.equalsIgnoreCase(v.getSite(), "YouTube") && !StringUtils.isBlank(v.getCle())) {
                jouables.add(v);
            }
        }

        // The ranks are compared in this order, so language outranks type and type outranks the
        // official flag.
        Comparator comparateur = ComparisonUtils.compareBy(
                (Function1) v -> rangLangue(cible, (TmdbClient.VideoTmdb) v),
                (Function1) v -> rangType((TmdbClient.VideoTmdb) v),
                (Function1) v -> rangOfficielle((TmdbClient.VideoTmdb) v));
        return CollectionUtils.sortedWith(jouables, new Comparator() {
            @Override
            public final int compare(Object o1, Object o2) {
                int d = comparateur.compare(o1, o2);
                if (d != 0) return d;
                // À égalité, la date la plus récente d'abord.
                String aVal = ((TmdbClient.VideoTmdb) o2).getDate();
                String bVal = aVal != null ? aVal : "";
                String aVal2 = ((TmdbClient.VideoTmdb) o1).getDate();
                return ComparisonUtils.compareValues(bVal, aVal2 != null ? aVal2 : "");
            }
        });
    }

    /** Rang de langue : celle de l'app, puis l'anglais, puis sans langue, puis le reste. */
    private static Comparable rangLangue(String cible, TmdbClient.VideoTmdb video) {
        String langue = video.getLangue();
        String code = langue != null ? langue.toLowerCase(Locale.ROOT) : null;
        // The tests run in order, so a match with cible wins over "en". With cible "en", a video
        // tagged "EN" gets 0, not 1. With cible "fr", the same video gets 1, a video with no
        // language gets 2, and one in "de" gets 3.
        return EqualsUtil.areEqual(code, cible) ? 0 : EqualsUtil.areEqual(code, "en") ? 1 : code == null ? 2 : 3;
    }

    /** Rang de type : « trailer », puis « teaser », puis le reste. */
    private static Comparable rangType(TmdbClient.VideoTmdb video) {
        // getType() is used without a null check, so every video reaching the sort must have a
        // type; "Trailer" ranks 0.
        String type = video.getType().toLowerCase(Locale.ROOT);
        return type.equals("trailer") ? 0 : type.equals("teaser") ? 1 : 2;
    }

    /** Les vidéos officielles d'abord. */
    private static Comparable rangOfficielle(TmdbClient.VideoTmdb video) {
        return video.getOfficielle() ? 0 : 1;
    }

    /** Miniature YouTube de la vidéo. */
    public String miniature(String cle) {
        // The key is inserted as given, without any encoding.
        return "https://img.youtube.com/vi/" + cle + "/hqdefault.jpg";
    }
}
