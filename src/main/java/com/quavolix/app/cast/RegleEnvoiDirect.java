package com.quavolix.app.cast;

import com.quavolix.app.decodeur.RegleAutreVersionChaine;
import com.quavolix.app.epg.ChannelVariants;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.text.Regex;
import kotlin.jvm.functions.Function1;
import unnamed.CollectionUtils;
import unnamed.IterableUtils;
import unnamed.StringUtils;
import unnamed.EqualsUtil;
import unnamed.ArrayUtils;
import unnamed.ThemeColors;
import kotlin.text.StringsKt;

/**
 * Quoi envoyer à la télé, parmi ce que le choix avait trouvé ; rien, s'il n'y a pas de version
 * que la télé sait lire.
 *
 * <p>Direct : l'URL se fabrique depuis {@code (host, user, pass, streamId)}. Hors direct :
 * l'adresse brute, seulement si c'est un flux HLS.</p>
 */
public final class RegleEnvoiDirect {

    public static final RegleEnvoiDirect INSTANCE = new RegleEnvoiDirect();

    private static final Regex MILLE_HUIT =
            new Regex("(^|[^0-9])(1080|2160)([^0-9]|$)");
    private static final Regex QUATRE_K =
            new Regex("(?i)(^|[^a-z0-9])(4k|8k)([^a-z0-9]|$)");

    private RegleEnvoiDirect() {
    }

    /**
     * URL de diffusion : {@code host/live/user/pass/streamId.m3u8}.
     *
     * @return l'URL à envoyer, ou {@code null} s'il n'y a rien de jouable.
     */
    public static String adresse(boolean direct, String host, String user, String pass, String streamId, String urlBrute, List<String> presentations) {
        if (!direct) {
            // hors direct : l'adresse brute, et seulement si c'est un flux HLS
            if (urlBrute != null) {
                String s = StringUtils.trim(urlBrute).toString();
                if ((s != null ? s.length() : 0) > 0) {
                    if (enM3u8(s)) return s;
                }
            }
            return null;
        }
        String retour = null;

        // aucune présentation annoncée, ou une présentation m3u8 ; sinon rien
        if (!m3u8Autorise(presentations)) return null;

        if (host != null) {
            String hostMince = StringUtils.trim(host).toString();
            retour = StringUtils.trimEnd(hostMince, '/');
        }
        if (retour != null && retour.length() > 0
                && user != null && user.length() > 0
                && pass != null && pass.length() > 0) {
            String id = StringUtils.trim(streamId).toString();
            if (id.length() <= 0) return null;
            return ThemeColors.append(ThemeColors.append(new StringBuilder(), retour, "/live/", encoder(user), "/", encoder(pass)), "/", id, ".m3u8").toString();
        }
        return null;
    }

    /** Une adresse de flux HLS : ancre et requête coupées, extension .m3u8. */
    public static boolean enM3u8(String url) {
        String racine = StringUtils.substringBefore(StringUtils.substringBefore(url, '#'), '?').toLowerCase(Locale.ROOT);
        return StringUtils.endsWith(racine, ".m3u8", false);
    }

    /**
     * Vrai si aucune présentation (extension après le dernier point) n'est donnée, ou si m3u8 en
     * fait partie.
     */
    public static boolean m3u8Autorise(List<String> presentations) {
        List<String> brutes = presentations;
        ArrayList<String> cast = new ArrayList<>(IterableUtils.collectionSizeOrDefault(brutes, 10));
        for (String f : brutes){
            String temp = StringUtils.trim(f).toString();
            cast.add(StringUtils.substringAfterLast(temp, '.').toLowerCase(Locale.ROOT));
        }
        ArrayList<String> randomGroupe1 = new ArrayList<>();
        for (String g : cast) {
            if (g.length() > 0) {
                randomGroupe1.add(g);
            }
        }
        return randomGroupe1.isEmpty() || randomGroupe1.contains("m3u8");
    }

    private static String encoder(String valeur) {
        try {
            String urlencoder = URLEncoder.encode(valeur, StandardCharsets.UTF_8.name());
            return StringsKt.replace(urlencoder, "+", "%20", false);
        } catch (Throwable throwable) {
            throw relancer(throwable);
        }
    }

    /** La chaîne courante, puis les autres versions de la même chaîne (hors même identifiant). */
    public static <T> List<T> memesChaines(T courante, List<? extends T> toutes, Function1<? super T, String> nomDe, Function1<? super T, String> idDe) {
        if (ChannelVariants.INSTANCE.isEvent(nomDe.invoke(courante))) {
            return ArrayUtils.listOf(courante);
        }
        String cle = ChannelVariants.INSTANCE.key(nomDe.invoke(courante));
        ArrayList absolu = new ArrayList();
        for (T c : toutes){
            if (!EqualsUtil.areEqual(idDe.invoke(c), idDe.invoke(courante)) && !ChannelVariants.INSTANCE.isEvent(nomDe.invoke(c)) && EqualsUtil.areEqual(ChannelVariants.INSTANCE.key(nomDe.invoke(c)), cle)) absolu.add(c);
        }
        return CollectionUtils.plus(ArrayUtils.listOf(courante), absolu);
    }

    public static boolean pleineHd(String nom) {
        return RegleAutreVersionChaine.INSTANCE.pleineHd(nom) || ChannelVariants.INSTANCE.quality(nom) >= 4
                || MILLE_HUIT.containsMatchIn(nom)
                || QUATRE_K.containsMatchIn(nom);
    }

    /** La première version hors pleine HD de qualité 3, sinon 2, sinon 1 ; sinon {@code null}. */
    public static <T> T version(List<? extends T> candidats, Function1<? super T, String> nomDe) {
        ArrayList<T> admissibles = new ArrayList<>();
        for (T c : candidats) {
            if (!INSTANCE.pleineHd(nomDe.invoke(c))) admissibles.add(c);
        }
        Iterator<T> iterateur = admissibles.iterator();
        T c = null;
        while (iterateur.hasNext()) {
            T candidat = iterateur.next();
            if (ChannelVariants.INSTANCE.quality(nomDe.invoke(candidat)) == 3) {
                c = candidat;
                break;
            }
        }
        if (c != null) return c;

        iterateur = admissibles.iterator();
        while (iterateur.hasNext()) {
            T candidat = iterateur.next();
            if (ChannelVariants.INSTANCE.quality(nomDe.invoke(candidat)) == 2) {
                c = candidat;
                break;
            }
        }
        if (c != null) return c;

        iterateur = admissibles.iterator();
        while (iterateur.hasNext()) {
            T candidat = iterateur.next();
            if (ChannelVariants.INSTANCE.quality(nomDe.invoke(candidat)) == 1) {
                return candidat;
            }
        }
        return null;
    }

    /** Relance l'exception telle quelle, vérifiée ou non. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancer(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
