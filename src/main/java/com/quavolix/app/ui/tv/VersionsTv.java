/*
 * Groups the quality variants of a channel and chooses among them. cle reduces a name to a base
 * key through ChannelVariants. regrouper puts channels into buckets by that key and orders each
 * bucket with QualiteDescComparator. choisir picks the variant whose key matches a chosen one, and
 * suivantes lists the variants still left to try. libelle builds a short quality label from the
 * name using word-bounded patterns.
 */
package com.quavolix.app.ui.tv;

import com.quavolix.app.epg.ChannelVariants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.text.Regex;
import kotlin.jvm.functions.Function1;
import unnamed.ThemeColors;
import unnamed.CollectionUtils;
import unnamed.ArrayUtils;
import unnamed.IterableUtils;
import unnamed.StringUtils;
import unnamed.EqualsUtil;

/** Les versions (SD/HD/FHD/HEVC…) d’une même chaîne : [cle] les ramène à la chaîne de base,
 *  [regrouper] les rassemble, [choisir] retient la version voulue et [libelle] décrit la qualité. */
public final class VersionsTv {
    public static final VersionsTv INSTANCE = new VersionsTv();

    private VersionsTv() {}

    // Qualités reconnues dans le nom en minuscules, comme mot entier.
    private static final Regex FHD = new Regex("(^|[^a-z0-9])(fhd|full\\s*hd|1080[pi]?)([^a-z0-9]|$)");
    private static final Regex HD = new Regex("(^|[^a-z0-9])(hd|720[pi]?)([^a-z0-9]|$)");
    private static final Regex HEVC = new Regex("(^|[^a-z0-9])(hevc|h\\.?265)([^a-z0-9]|$)");

    /** Motif qui reconnaît [terme] comme mot entier (bordé par un non-alphanumérique ou le bord). */
    private final Regex mot(String terme) {
        return new Regex(ThemeColors.concat("(^|[^a-z0-9])", terme, "([^a-z0-9]|$)"));
    }

    /**
     * SD is built by calling mot on INSTANCE during static initialisation. INSTANCE must therefore
     * stay declared before SD, or it would still be null here.
     */
    private static final Regex SD = VersionsTv.INSTANCE.mot("sd");

    /** La version dont la clé vaut [cleChoisie], sinon la première. */
    public final <T> T choisir(List<? extends T> candidats,
                               String cleChoisie,
                               Function1 cle) {
        for (var c : candidats) {
            if (EqualsUtil.areEqual(cle.invoke(c), cleChoisie)) {
                // A matching element that is itself null falls back to the first candidate; an
                // empty list gives null.
                return c != null ? c : (T) CollectionUtils.firstOrNull(candidats);
            }
        }
        return (T) CollectionUtils.firstOrNull(candidats);
    }

    /** Clé de la chaîne de base, ou null pour un événement, une qualité de rang 5 ou une base
     *  vide avant le premier « | ». */
    public final String cle(String nom) {
        ChannelVariants variants = ChannelVariants.INSTANCE;
        // Events and rank-5 names get no key, so regrouper gives each of them its own group.
        if (!variants.isEvent(nom) && variants.quality(nom) != 5) {
            String base = variants.key(nom);
            // substringBefore with base as its default takes the text before the first '|', or the
            // whole base when there is none. For example, "|x" gives a blank part and therefore no
            // key.
            if (!StringUtils.isBlank(StringUtils.substringBefore(base, '|', base))) {
                return base;
            }
        }
        return null;
    }

    /** Libellé de qualité tiré du nom (« FHD », « HD HEVC »…), ou null si aucun. */
    public final String libelle(String nom) {
        Locale locale = Locale.ROOT;
        String low = nom.toLowerCase(locale);
        // FHD is tested before HD so the higher label wins, and the word boundaries keep "fhd"
        // from matching HD. Example: "Channel Full HD H.265" matches FHD and HEVC, joined as "FHD
        // HEVC".
        String rendu = FHD.containsMatchIn(low) ? "FHD" : HD.containsMatchIn(low) ? "HD"
                : SD.containsMatchIn(low) ? "SD" : null;
        String hevc = HEVC.containsMatchIn(low) ? "HEVC" : null;
        String texte = CollectionUtils.joinToString(ArrayUtils.listOfNotNull(new String[]{rendu, hevc}),
                " ", null, null, null, 62);
        // With no resolution or codec word, the joined list is empty, and that is returned as null
        // rather than "".
        if (texte.length() == 0) {
            return null;
        }
        return texte;
    }

    /** Rang de qualité du nom. */
    public final int rang(String nom) {
        return ChannelVariants.INSTANCE.quality(nom);
    }

    /** Groupes de versions par [cle], dans l’ordre de première apparition ; une chaîne sans clé
     *  forme son propre groupe. Chaque groupe de plusieurs versions est trié par rang décroissant. */
    public final <T> List<List<T>> regrouper(List<? extends T> canaux,
                                             Function1 cle) {
        LinkedHashMap<Object, List<T>> groupes = new LinkedHashMap<>();
        int index = 0;
        for (T canal : canaux) {
            int suivant = index + 1;
            // index is checked before use, so an overflowed counter throws instead of producing a
            // negative group id.
            if (index < 0) {
                ArrayUtils.throwIndexOverflow();
                throw null;
            }
            Object id = INSTANCE.cle((String) cle.invoke(canal));
            if (id == null) {
                // A channel without a key is keyed by its Integer position, which can never equal
                // a String key, so it always stands alone. For example, keys k, k, null give [[c0,
                // c1], [c2]].
                id = index;
            }
            List<T> groupe = groupes.get(id);
            if (groupe == null) {
                groupe = new ArrayList<>();
                groupes.put(id, groupe);
            }
            groupe.add(canal);
            index = suivant;
        }
        Collection<List<T>> valeurs = groupes.values();
        ArrayList<List<T>> resultat = new ArrayList<>(IterableUtils.collectionSizeOrDefault(valeurs, 10));
        for (List<T> groupe : valeurs) {
            // Groups of one are kept as they are; larger groups are replaced by a sorted copy with
            // the highest rank first.
            if (groupe.size() != 1) {
                groupe = (List<T>) CollectionUtils.sortedWith(groupe, new QualiteDescComparator<>(cle));
            }
            resultat.add(groupe);
        }
        return resultat;
    }

    /** Les versions à essayer après [doublon_de_la_meme], hors celles déjà faites. */
    public final List<String> suivantes(List<String> candidats,
                                        String doublon_de_la_meme,
                                        Set<String> done) {
        var liste = candidats;
        // Example: candidates [a, b, c, d] with b and done {d}. drop gives [c, d] and take gives
        // [a], so the order is [c, d, a] and the result is [c, a]. When the value is absent, the
        // whole list is filtered in its original order.
        int index = liste.indexOf(doublon_de_la_meme);
        // Celles d’après (index+1..fin) puis celles d’avant (0..index-1).
        List<String> ordre = index >= 0
                ? (List<String>) CollectionUtils.plus(CollectionUtils.drop(liste, index + 1),
                        CollectionUtils.take(liste, index))
                : liste;
        ArrayList<String> list = new ArrayList<>();

        for (String s : ordre) {
            if (!EqualsUtil.areEqual(s, doublon_de_la_meme) && !done.contains(s)) {
                list.add(s);
            }
        }

        return list;
    }
}
