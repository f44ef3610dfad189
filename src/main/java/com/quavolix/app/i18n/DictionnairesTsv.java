/*
 * Turns a language's TSV asset into a table from French text to its translation. charger opens
 * i18n/<language>.tsv from the app assets, reads every line into a list and passes the list to
 * analyser. If anything fails, it logs the error and returns an empty map instead. analyser splits
 * each line at its tab and runs both halves through decoder, which expands backslash escapes so
 * that one TSV line can carry tabs or line breaks. INSTANCE keeps no state, so the methods can be
 * called in any order.
 */
package com.quavolix.app.i18n;

import android.content.Context;

import com.quavolix.app.messages.Erreurs;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import unnamed.EmptyMapSentinel;
import kotlin.text.Charsets;
import unnamed.Failure;
import unnamed.Preconditions;
import unnamed.Result;
import unnamed.StringUtils;
import kotlin.io.TextStreamsKt;

/**
 * Dictionnaires de langue lus dans les fichiers TSV des ressources de l'appli :
 * une ligne par texte, le texte français et sa traduction séparés par une
 * tabulation.
 */
public final class DictionnairesTsv {

    /** Instance unique. */
    public static final DictionnairesTsv INSTANCE = new DictionnairesTsv();

    /**
     * Private so that INSTANCE stays the only object; it has no fields.
     */
    private DictionnairesTsv() {}

    /**
     * Transforme les lignes d'un fichier de langue en table de traduction.
     * Les lignes sans tabulation, sans texte avant la tabulation ou sans
     * traduction sont ignorées.
     */
    public Map<String, String> analyser(List<String> lignes) {
        // Sized at twice the line count so the map does not grow while filling under the default
        // load factor.
        HashMap<String, String> dico = new HashMap<>(lignes.size() * 2);
        for (String ligne : lignes) {
            int tab = StringUtils.indexOf(ligne, '\t', 0, 6);
            // Zero or below means there is no tab or the French side is empty: "\tHello" is
            // skipped, while "Bonjour\tHello" gives the key "Bonjour" and the value "Hello".
            if (tab <= 0) continue;
            String cle = decoder(ligne.substring(0, tab));
            String traduction = decoder(ligne.substring(tab + 1));
            // An empty translation, as in "Bonjour\t", adds nothing; a repeated key keeps the
            // value from its last line.
            if (traduction.length() > 0) dico.put(cle, traduction);
        }
        return dico;
    }

    /**
     * Lit le fichier de la langue demandée dans les ressources de l'appli.
     * En cas d'erreur, celle-ci est notée et une table vide est rendue.
     */
    public Map<String, String> charger(Context context, String langue) {
        Object r;
        try {
            // A missing file for this language throws here and ends in the empty-map path below.
            InputStream in = context.getAssets().open("i18n/" + langue + ".tsv");
            Reader rd = new InputStreamReader(in, Charsets.UTF_8);
            BufferedReader reader = new BufferedReader(rd, 8192);
            try {
                ArrayList<String> lignes = new ArrayList<>();
                // La lecture des lignes ferme le lecteur à la fin, puis le bloc englobant le ferme encore.
                try {
                    for (Iterator<?> it = TextStreamsKt.lineSequence(reader).iterator(); it.hasNext();) {
                        lignes.add((String) it.next());
                    }
                } catch (Throwable t) {
                    Preconditions.closeFinally(reader, t);
                    throw t;
                }
                reader.close();
                // Parsing starts only after every line has been read, so a read error never
                // produces a partial dictionary.
                r = analyser(lignes);
            } catch (Throwable t) {
                Preconditions.closeFinally(reader, t);
                throw t;
            }
            reader.close();
        } catch (Throwable t) {
            r = new Failure(t);
        }
        // r is either the parsed map or a Failure holding what was thrown; only a failure is
        // logged.
        Throwable err = Result.exceptionOrNull(r);
        if (err != null) Erreurs.INSTANCE.noter("i18n", "lire le dictionnaire de la langue", err);
        return (Map<String, String>) (r instanceof Failure ? EmptyMapSentinel.INSTANCE : r);
    }

    /**
     * Remplace les séquences d'échappement (barre oblique inverse suivie de
     * t, n, r ou d'une autre barre) par leur caractère ; les autres restent telles quelles.
     */
    public String decoder(String texte) {
        // Text with no backslash is returned as the same object, with nothing built.
        if (StringUtils.indexOf(texte, '\\', 0, 6) < 0) return texte;
        StringBuilder out = new StringBuilder(texte.length());
        int i = 0;
        while (i < texte.length()) {
            char c = texte.charAt(i);
            // A backslash at the very end has no following character, so it falls to the else
            // branch and is kept as is.
            if (c == '\\' && i + 1 < texte.length()) {
                char suivant = texte.charAt(i + 1);
                switch (suivant) {
                    case 't':  out.append('\t'); break;
                    case 'n':  out.append('\n'); break;
                    case 'r':  out.append('\r'); break;
                    case '\\': out.append('\\'); break;
                    // An unknown escape keeps both characters: "a\qb" stays "a\qb", while "a\tb"
                    // becomes a, tab, b.
                    default:   out.append(c);    out.append(texte.charAt(i + 1));
                }
                i += 2;
            } else {
                out.append(c);
                i += 1;
            }
        }
        return out.toString();
    }
}
