package com.quavolix.app.recherche;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import unnamed.EmptyList;
import unnamed.EqualsUtil;
import kotlin.text.Regex;
import unnamed.NumberParser;
import unnamed.SetOps;
import unnamed.TextOps;
import unnamed.StringUtils;

/**
 * Normalisation du texte pour la recherche : minuscules, sans marques,
 * découpage en mots et rangs de correspondance.
 */
public final class Normalisation {

    public static final Normalisation INSTANCE = new Normalisation();

    /** Nombre minimal de caractères pour qu'une requête soit acceptée. */
    public static final int LETTRES_MIN = 2;

    /** Nombre maximal de mots pris en compte dans une requête. */
    public static final int MOTS_MAX = 8;

    /** Articles retirés en tête de titre par {@link #sansArticle}. */
    private static final Set<String> ARTICLES = SetOps.setOf(new String[]{
            "", "", "", "", "", "", "", "", "", ""});

    private static final Regex MARQUES = new Regex("\\p{M}+");
    /** Remplacé par un espace. */
    private static final Regex NON_MOT = new Regex("[^\\p{L}\\p{N}]+");
    /** Retiré du texte pour une seconde forme de recherche. */
    private static final Regex COLLES = new Regex("[-'’.]");
    private static final Regex ANNEE = new Regex("\\d{4}");

    private Normalisation() {
    }

    /** Texte normalise pour ranger et chercher. */
    public static String texte(final String texte) {
        // Chemin rapide : texte ASCII, sans décomposition.
        boolean accent = false;
        for (int i = 0, n = texte.length(); i < n; i++) {
            if (texte.charAt(i) >= 128) {
                accent = true;
                break;
            }
        }
        if (!accent) {
            return StringUtils.trim(
                    NON_MOT.replace(texte.toLowerCase(Locale.ROOT), " ")).toString();
        }
        return texteComplet(texte);
    }

    /** Chemin complet : décomposition NFD et retrait de MARQUES avant la normalisation. */
    private static String texteComplet(final String texte) {
        String t = Normalizer.normalize(texte, Normalizer.Form.NFD);
        t = MARQUES.replace(t, "");
        t = TextOps.replace(TextOps.replace(TextOps.replace(
                t.toLowerCase(Locale.ROOT), "", "", false), "", "", false),
                "", "", false);
        t = NON_MOT.replace(t, " ");
        return StringUtils.trim(t).toString();
    }

    /** Vrai si la requête, sans blancs autour, compte au moins {@link #LETTRES_MIN} caractères. */
    public boolean acceptee(final String texte) {
        return StringUtils.trim(texte).toString().length() >= LETTRES_MIN;
    }

    /** Texte normalise, suivi des mots nouveaux obtenus apres retrait de COLLES. */
    public String texteRecherche(final String texte) {
        final String brut = texte(texte);
        final String colle = texte(COLLES.replace(texte, ""));
        if (!EqualsUtil.areEqual(colle, brut)) {
            final String base = " " + brut + " ";
            final List<String> bavards = CollectionUtils.toList(CollectionUtils.distinct(new ArrayList<String>() {{
                for (String w : StringUtils.split(colle, new char[]{' '}, 0, 6)) {
                    if (w.length() > 0 && !TextOps.contains(base, " " + w + " ", false)) add(w);
                }
            }}));
            if (!bavards.isEmpty()) return brut + " " + CollectionUtils.joinToString(bavards, " ", null, null, null, 62);
        }
        return brut;
    }

    /** Mots du texte, dans l'ordre, non vides. */
    public static List<String> mots(final String texte) {
        return new ArrayList<String>() {
            {
                for (final String mot : StringUtils.split(Normalisation.texte(texte), new char[]{' '}, 0, 6)) {
                    if (mot.length() > 0) {
                        add(mot);
                    }
                }
            }
        };
    }

    /** Mots de la requete, bornes a {@link #MOTS_MAX}. */
    public List<String> motsRequete(final String texte) {
        return CollectionUtils.take(mots(texte), MOTS_MAX);
    }

    /** Vrai si tous les mots de la requete se retrouvent dans le texte. */
    public boolean contient(final String texte, final List<String> mots) {
        final String norme = " " + texte;
        for (final String mot : mots) {
            if (!TextOps.contains(norme, " " + mot, false)) {
                return false;
            }
        }
        return true;
    }

    /** Les quatre premiers caracteres s'ils forment une annee, sinon null. */
    public String annee4(final String d) {
        if (d == null) {
            return null;
        }
        final String annee = StringUtils.take(4, StringUtils.trim(d).toString());
        return estAnnee(annee) ? annee : null;
    }

    /** Vrai si le texte correspond au motif ANNEE. */
    public boolean estAnnee(final String d) {
        return ANNEE.matches(d);
    }

    /** Noms du casting, separes par | , ou ;, nettoyes et sans doublon. */
    public List<String> casting(final String texte) {
        if (texte == null) {
            return EmptyList.INSTANCE;
        }
        return CollectionUtils.toList(CollectionUtils.distinct(new ArrayList<String>() {{
            for (final String nom : StringUtils.split(texte, new char[]{'|', ',', ';'}, 0, 6))
                {
                final String net = StringUtils.trim(nom).toString();
                if (net.length() > 0 && !net.equalsIgnoreCase("")) add(net);
            }
        }}));
    }

    /** Horodatage d'ajout en millisecondes ; une valeur en secondes est convertie. */
    public Long ajoutMs(final String brut) {
        if (brut == null) return null;
        final Long secondes = NumberParser.toLongOrNull(10, StringUtils.trim(brut).toString());
        if (secondes == null || secondes <= 0) {
            return null;
        }
        return secondes >= 100_000_000_000L ? secondes : secondes * 1000L;
    }

    /** Rang de correspondance : 4 identique, 3 partielle, 2 autre ; 1 si mot est faux. */
    public int rang(final String cible, final String requete, final boolean mot) {
        if (!mot) {
            return 1;
        }
        final List<String> titres = CollectionUtils.toList(CollectionUtils.distinct(new ArrayList<String>() {{
            for (final String u : ArrayUtils.listOf(new String[]{texte(cible), texte(COLLES.replace(cible, ""))}))
                {
                CollectionUtils.addAll(this, ArrayUtils.listOf(new String[]{u, sansArticle(u)}));
            }
        }}));
        final List<String> bases = CollectionUtils.toList(CollectionUtils.distinct(
                ArrayUtils.listOf(new String[]{requete, sansArticle(requete)})));
        for (final String t : titres) {
            if (bases.isEmpty()) continue;
            for (final String base : bases) {
                if (EqualsUtil.areEqual(base, t)) return 4;
            }
        }
        for (final String t : titres) {
            if (bases.isEmpty()) continue;
            for (final String base : bases) {
                if (TextOps.contains(t, base, false)) return 3;
            }
        }
        return 2;
    }

    /** Titre sans son article en tete. */
    public String sansArticle(final String t) {
        final String premier = StringUtils.substringBefore(t, ' ');
        if (ARTICLES.contains(premier) && t.length() > premier.length()) {
            return t.substring(premier.length() + 1);
        }
        return t;
    }

    /** Proximite : 3 identique, 2 partielle, 1 sinon. */
    public int proximite(final String texte, final String requete) {
        if (texte.equals(requete)) {
            return 3;
        }
        if (TextOps.contains(texte, requete, false)) {
            return 2;
        }
        return 1;
    }

}
