/*
 * Converts a list of audio tracks to and from one text line, with tracks separated by ';' and
 * fields by '|', in the order mime, language, default flag. ecrire runs each track through
 * pisteEnTexte and joins the results. lire splits the line back and rebuilds the tracks, numbering
 * them by position. No state is kept, so the shared INSTANCE serves every caller.
 */
package com.quavolix.app.cast.relais;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import unnamed.CollectionUtils;
import unnamed.ArrayUtils;
import unnamed.IterableUtils;
import unnamed.StringUtils;
import unnamed.EqualsUtil;

/**
 * La liste des pistes sonores au format texte :
 * piste1;piste2;... où chaque piste est mime|langue|parDefaut (1 ou 0).
 *
 * À la lecture, l'index d'une piste est sa position dans la liste.
 * Pur : découpe des chaînes.
 */
public final class RegleSonTele {

    public static final RegleSonTele INSTANCE = new RegleSonTele();

    private RegleSonTele() {
    }

    // ---- Écriture et lecture du format texte ----

    public String ecrire(List<RegleSonRelais.Piste> pistes) {
        // A null list fails here with a NullPointerException before anything is written.
        pistes.getClass();
        return CollectionUtils.joinToString(pistes, ";", null, null, (Function1<RegleSonRelais.Piste, CharSequence>) RegleSonTele::pisteEnTexte, 30);
    }

    public List<RegleSonRelais.Piste> lire(String valeur) {
        valeur.getClass();
        // Blank pieces are dropped before numbering. For example, "a|fr|0;;b" gives two tracks:
        // index 0 with mime a, language fr and not default, then index 1 with mime b, no language,
        // and default.
        Iterable morceaux = StringUtils.split(valeur, new char[]{';'}, 0, 6);
        ArrayList nonVides = new ArrayList<>();
        for (Object morceau : morceaux) {
            if (!StringUtils.isBlank((String) morceau)) {
                nonVides.add(morceau);
            }
        }

        ArrayList<RegleSonRelais.Piste> pistes = new ArrayList<>(IterableUtils.collectionSizeOrDefault(nonVides, 10));
        int taille = nonVides.size();
        int index = 0;
        int position = 0;
        while (position < taille) {
            Object texte = nonVides.get(position);
            position++;
            int suivant = index + 1;
            String langue = null;
            if (index < 0) {
                ArrayUtils.throwIndexOverflow();
                throw null;
            }

            List champs = StringUtils.split((String) texte, new char[]{'|'}, 0, 6);
            Object premier = champs.get(0);
            // A blank first field becomes a null mime, which matches formaterPiste writing a null
            // mime as an empty field.
            if (StringUtils.isBlank((String) premier)) {
                premier = null;
            }
            String mime = (String) premier;

            // The language field may be missing or blank, and both cases leave langue null.
            String langueLue = (String) CollectionUtils.getOrNull(1, champs);
            if (langueLue != null && !StringUtils.isBlank(langueLue)) {
                langue = langueLue;
            }

            // Only an exact "0" clears the flag, so "1", any other text or a missing third field
            // all read as default.
            boolean parDefaut = !EqualsUtil.areEqual(CollectionUtils.getOrNull(2, champs), "0");
            pistes.add(new RegleSonRelais.Piste(index, mime, langue, parDefaut));
            index = suivant;
        }

        return pistes;
    }

    // ---- Une piste au format texte ----

    /** Point d'entrée de la fonction passée à [ecrire]. */
    public static CharSequence pisteEnTexte(RegleSonRelais.Piste p) {
        return formaterPiste(p);
    }

    private static CharSequence formaterPiste(RegleSonRelais.Piste p) {
        p.getClass();
        String mime = p.getMime();
        // Null mime and language are written as empty fields so that all three fields keep their
        // places, and lire turns them back into null.
        if (mime == null) {
            mime = "";
        }

        String langue = p.getLangue();
        if (langue == null) {
            langue = "";
        }

        return CollectionUtils.joinToString(
                ArrayUtils.listOf(new String[]{mime, langue, p.getParDefaut() ? "1" : "0"}),
                "|",
                null,
                null,
                null,
                62
        );
    }
}
