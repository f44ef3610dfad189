/*
 * Classifies channel titles by picture quality, then filters or counts a catalog list by the
 * quality slice the user picks. Word-bounded patterns find 4K, Full HD, HD, SD and HDR marks in a
 * channel name, and in its category name when the name has none. apply, counts and choixProposes
 * all rely on garde, which decides from the QualiteLue returned by LecteurQualite rather than from
 * these patterns. BEST works differently: it groups the versions of one channel under groupKey and
 * keeps the one whose definitionFor ranks highest. The class keeps no mutable state, so the shared
 * INSTANCE gives the same answer for the same input.
 */
package com.quavolix.app.ui.tv;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.epg.ChannelVariants;
import com.quavolix.app.qualite.CompressionLue;
import com.quavolix.app.qualite.DefinitionLue;
import com.quavolix.app.qualite.LecteurQualite;
import com.quavolix.app.qualite.QualiteLue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.text.Regex;
import unnamed.ErreurImpossible;
import unnamed.ArrayUtils;
import unnamed.StringUtils;
import unnamed.ThemeColors;

/**
 * Filtre de qualité appliqué à la liste des chaînes — pure fonction, sans état, sans I/O.
 */
public final class DefinitionFilter {

    /**
     * Single shared instance; the private constructor prevents any other.
     */
    public static final DefinitionFilter INSTANCE = new DefinitionFilter();

    /** Bornes "le mot n'est pas collé à une lettre ou un chiffre". */
    private static final String AVANT = "(?<![A-Za-z0-9])";
    private static final String APRES = "(?![A-Za-z0-9])";

    /**
     * The bounds keep a mark from matching inside a longer word, case-insensitively. For example,
     * "Canal 4K" matches but "A4K" does not, and "HDMI" fails because "hd" is followed by a
     * letter.
     */
    private static final Regex UHD = new Regex(
            "(?i)" + AVANT + "(?:2160p?|4k|8k|uhd)" + APRES);
    private static final Regex FULL_HD = new Regex(
            "(?i)" + AVANT + "(?:1080[pi]?|fhd|full[ ._-]?hd)" + APRES);
    private static final Regex HD = new Regex(
            "(?i)" + AVANT + "(?:720[pi]?|hd)" + APRES);
    private static final Regex SD = new Regex(
            "(?i)" + AVANT + "(?:sd|576p?|480p?)" + APRES);
    /** Ici la borne de fin refuse aussi un '+' collé. */
    private static final Regex HDR = new Regex(
            "(?i)" + AVANT + "(?:hdr(?:10\\+?)?|hlg|dolby[ ._-]?vision)(?![A-Za-z0-9+])");

    /** Ordre des choix dans le menu (fixe et prévisible). */
    private static final List<DefinitionChoice> ORDRE = ArrayUtils.listOf(new DefinitionChoice[]{
            DefinitionChoice.ALL,
            DefinitionChoice.UHD,
            DefinitionChoice.FULL_HD,
            DefinitionChoice.HD,
            DefinitionChoice.SD,
            DefinitionChoice.H265,
            DefinitionChoice.H264,
            DefinitionChoice.AUTRES});

    private DefinitionFilter() {}

    /**
     * BEST is not in ORDRE, so it never appears in the menu built from this list, and counts never
     * counts it in its per-item loop.
     */
    public static List<DefinitionChoice> getORDRE() {
        return ORDRE;
    }

    /** Intitulé court pour le bouton qui ouvre le menu ("Meilleure disponible" tient mal). */
    public static String labelCourt(DefinitionChoice choix) {
        choix.getClass();
        // Only ALL and BEST get shorter texts; every other choice reuses label.
        switch (choix) {
            case ALL: return "Toutes";
            case BEST: return "Meilleure";
            default: return label(choix);
        }
    }

    /** Intitulé affiché dans la feuille de filtre. */
    public static String label(DefinitionChoice choix) {
        // Throws NullPointerException on a null choice before the switch.
        choix.getClass();
        switch (choix) {
            case ALL: return "Toutes les chaînes";
            case BEST: return "Meilleure disponible";
            case UHD: return "4K";
            case FULL_HD: return "Full HD";
            case HD: return "HD";
            case SD: return "SD";
            case H265: return "H.265";
            case H264: return "H.264";
            case AUTRES: return "Autres";
        }
        // Reached only if DefinitionChoice holds a value that the switch does not list; the null
        // return only satisfies Java's rule that the method must return a value.
        ErreurImpossible.throwNoBranch();
        return null;
    }

    /* ---------- Lecture de la qualité d'un titre ---------- */

    /** La mention de définition qui apparaît dans un titre de chaîne (jamais la catégorie seule). */
    public static Definition mention(String nomChaine) {
        // Reads the name only, never the category. A null name, or a name without a mark, gives
        // null. For example, "Arte FHD" gives FULL_HD.
        return markIn(nomChaine);
    }

    /** Vrai si le titre ou la catégorie trahit une image HDR / Dolby Vision. */
    public static boolean hdr(String nomChaine, String categorie) {
        // The name must not be null; a null category simply counts as no match.
        nomChaine.getClass();
        return HDR.containsMatchIn(nomChaine) || (categorie != null && HDR.containsMatchIn(categorie));
    }

    /* ---------- Filtrage pur ---------- */

    /**
     * Applique un choix sur une liste de chaînes.
     *
     * Pure fonction : mêmes entrées → même sortie, aucun effet de bord.
     *
     * @param items la liste à filtrer (l'ordre d'origine est conservé)
     * @param choix la tranche voulue
     * @param categoriesParId catégories par leur id distant (pour lire la qualité du nom)
     */
    public static List<CatalogItem> apply(List<CatalogItem> items, DefinitionChoice choix,
                                         Map<String, String> categoriesParId) {
        // All three arguments are required; each getClass call throws on null.
        items.getClass();
        choix.getClass();
        categoriesParId.getClass();
        // ALL returns the very list it received, while every other choice builds a new list.
        if (choix == DefinitionChoice.ALL) return items;
        if (choix == DefinitionChoice.BEST) return garderMeilleures(items, categoriesParId);
        List<CatalogItem> res = new ArrayList<>();
        for (CatalogItem item : items) {
            // Quality is read from the name and the category name together; see qualite.
            QualiteLue q = qualite(item, categoriesParId);
            if (garde(choix, q)) res.add(item);
        }
        return res;
    }

    /** Garde la meilleure version de chaque chaîne (même clé de regroupement) ; à égalité, la première. */
    private static List<CatalogItem> garderMeilleures(List<CatalogItem> items,
                                                     Map<String, String> categoriesParId) {
        // Holds, for each group key, the best item seen so far.
        Map<String, CatalogItem> meilleures = new HashMap<>();
        for (CatalogItem item : items) {
            String cle = groupKey(item);
            CatalogItem courante = meilleures.get(cle);
            // The comparison is strictly greater, so on a tie the item met first stays. For
            // example, if A is read as HD and B as UHD and they share a key, B replaces A only
            // when its getRank is higher.
            if (courante == null
                    || definitionFor(categoriesParId, item).getRank()
                    > definitionFor(categoriesParId, courante).getRank()) {
                meilleures.put(cle, item);
            }
        }
        // A second pass keeps the original order. The == test lets through only the exact object
        // that won its group.
        List<CatalogItem> res = new ArrayList<>();
        for (CatalogItem item : items) {
            if (meilleures.get(groupKey(item)) == item) res.add(item);
        }
        return res;
    }

    /** Définition portée par un titre ; sans mention, la catégorie porte ; défaut HD. */
    private static Definition definitionFor(Map<String, String> categoriesParId,
                                           CatalogItem item) {
        // The category id is looked up in the map; an absent id, or an id not in the map, yields a
        // null category name.
        String categorie = item.getCategoryExternalId();
        return definitionOf(item.getName(), categorie != null ? categoriesParId.get(categorie) : null);
    }

    /** Définition portée par un titre ; sans mention dans le nom, la catégorie porte ; à défaut HD. */
    public static Definition definitionOf(String nomChaine, String nomCategorie) {
        // The name wins over the category. For example, "Sport" in category "FHD" gives FULL_HD,
        // and with no mark in either it gives HD.
        nomChaine.getClass();
        Definition fromName = markIn(nomChaine);
        if (fromName != null) return fromName;
        Definition fromCat = markIn(nomCategorie);
        if (fromCat != null) return fromCat;
        return Definition.HD;
    }

    /**
     * Clé de regroupement : le nom normalisé d'une chaîne **et** de ses versions HD/4K/FHD.
     *
     * Un événement, ou une chaîne sans nom normalisé, reste seul sous son id distant.
     */
    private static String groupKey(CatalogItem item) {
        // Events never merge with other items: each is keyed by its own external id.
        ChannelVariants variants = ChannelVariants.INSTANCE;
        if (variants.isEvent(item.getName())) return ThemeColors.concat("event:", item.getExternalId());
        String key = variants.key(item.getName());
        // When the normalized key is blank, the item is keyed by its external id, so it stays in a
        // group of its own.
        return StringUtils.isBlank(key) ? ThemeColors.concat("id:", item.getExternalId()) : key;
    }

    /** Le libellé d'un choix, suivi du nombre de chaînes quand on le connaît. */
    public static String avecNombre(String theme, Integer nb) {
        // For example, ("HD", 12) gives "HD   (12)" with three spaces, and ("HD", null) gives "HD"
        // unchanged.
        theme.getClass();
        if (nb == null) return theme;
        return new StringBuilder(theme).append("   (").append(nb).append(")").toString();
    }

    /**
     * Les réglages utiles pour la source courante, dans l'ordre du menu.
     *
     * Masque un choix quand aucune chaîne n'y correspond — le réglage marcherait
     * mais renverrait forcément vide. Garde le choix en cours même s'il vaudrait zéro,
     * pour ne pas le perdre de vue.
     */
    public static List<DefinitionChoice> choixProposes(DefinitionChoice courant,
                                                      Map<DefinitionChoice, Integer> comptes) {
        courant.getClass();
        comptes.getClass();
        List<DefinitionChoice> src = ORDRE;
        List<DefinitionChoice> res = new ArrayList<>();
        for (DefinitionChoice choix : src) {
            // ALL and the current choice are always offered, even when their count is zero.
            if (choix == DefinitionChoice.ALL || choix == courant) {
                res.add(choix);
                continue;
            }
            Integer nb = comptes.get(choix);
            // A choice with no entry in comptes counts as 1 and stays visible; only an explicit
            // count of 0 or less hides it. For example, with {UHD=0} UHD disappears unless it is
            // the current choice.
            if (((nb != null) ? nb : 1) > 0) res.add(choix);
        }
        return res;
    }

    /**
     * Le nombre de chaînes par choix — alimente les libellés du menu.
     *
     * Calculé sur la liste reçue uniquement.
     */
    public static Map<DefinitionChoice, Integer> counts(List<CatalogItem> items,
                                                       Map<String, String> categoriesParId) {
        items.getClass();
        categoriesParId.getClass();
        Map<DefinitionChoice, Integer> res = new LinkedHashMap<>();
        // Every choice starts at zero, including those not in ORDRE, so each later get finds a
        // value.
        for (DefinitionChoice choix : DefinitionChoice.values()) res.put(choix, 0);
        res.put(DefinitionChoice.ALL, items.size());
        // BEST counts one entry per distinct group key, which is exactly how many items
        // garderMeilleures would keep.
        res.put(DefinitionChoice.BEST, new HashSet<String>() {
            {
                for (CatalogItem i : items) add(INSTANCE.groupKey(i));
            }
        }.size());

        // One item can add to one definition choice and one compression choice, or to AUTRES only.
        // ALL is skipped because it was already set to the list size.
        for (CatalogItem item : items) {
            QualiteLue q = qualite(item, categoriesParId);
            for (DefinitionChoice c : ORDRE) {
                if (c == DefinitionChoice.ALL) continue;
                if (garde(c, q)) {
                    Integer nb = res.get(c);
                    res.put(c, (nb != null ? nb : 0) + 1);
                }
            }
        }
        return res;
    }

    /** Décide si la qualité lue passe le filtre du choix. */
    private static boolean garde(DefinitionChoice choix, QualiteLue q) {
        // ALL and BEST pass every item; the actual work for BEST is done in garderMeilleures.
        switch (choix) {
            case ALL:
            case BEST:
                return true;
            case UHD:
                return q.getDefinition() == DefinitionLue.UHD;
            case FULL_HD:
                return q.getDefinition() == DefinitionLue.FHD;
            case HD:
                return q.getDefinition() == DefinitionLue.HD;
            case SD:
                return q.getDefinition() == DefinitionLue.SD;
            case H265:
                return q.getCompression() == CompressionLue.H265;
            case H264:
                return q.getCompression() == CompressionLue.H264;
            // AUTRES takes only the items for which neither a definition nor a compression was
            // read.
            case AUTRES:
                return q.getDefinition() == null && q.getCompression() == null;
        }
        ErreurImpossible.throwNoBranch();
        return false;
    }

    /** Marque de définition dans un nom, la plus haute testée en premier. */
    private static Definition markIn(String s) {
        // The highest mark wins when several appear. For example, "Film 4K HD" gives UHD because
        // the UHD pattern is tested first.
        if (s == null) return null;
        return UHD.containsMatchIn(s) ? Definition.UHD
                : FULL_HD.containsMatchIn(s) ? Definition.FULL_HD
                : HD.containsMatchIn(s) ? Definition.HD
                : SD.containsMatchIn(s) ? Definition.SD
                : null;
    }

    /**
     * Shares apply's category lookup, so filtering and counting always classify an item the same
     * way.
     */
    private static QualiteLue qualite(CatalogItem item, Map<String, String> categoriesParId) {
        String categorie = item.getCategoryExternalId();
        return LecteurQualite.INSTANCE.lire(
                item.getName(), categorie != null ? categoriesParId.get(categorie) : null);
    }
}
