/*
 * Stores link files that map stream keys to identifiers, one TSV file per source and provider,
 * under the "guides_liens" folder of a root directory. The file name combines a short SHA-1 prefix
 * of the source with the provider name, so `lire`, `ecrire` and `ecritLe` find the same file for
 * the same pair. `ecrire` writes a temporary file and renames it over the target. `lire` groups
 * the lines back into lists per key, and `ecritLe` reports the file's modification time without
 * reading it. Checked I/O and digest exceptions are rethrown unchecked.
 */
package com.quavolix.app.epgcore.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import unnamed.ArrayUtilsBase;
import unnamed.CollectionUtils;
import unnamed.EmptyMapSentinel;
import unnamed.ReaderUtils;
import unnamed.StringEdits;
import unnamed.StringUtils;
import kotlin.text.Charsets;

/**
 * Fichiers locaux TSV des liens entre noms de flux et identifiants, un par source et par fournisseur.
 */
public final class LiensGuides {

    public static final LiensGuides INSTANCE = new LiensGuides();

    private static final String DOSSIER = "guides_liens";

    private LiensGuides() {
    }

    @NonNull
    private File fichier(@NonNull File racine, @NonNull String source, @NonNull String fournisseur) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // The whole source string is hashed with the same charset used for file contents.
            byte[] derivee = sha.digest(source.getBytes(Charsets.UTF_8));
            // Six premiers octets du condensé, en hexadécimal.
            String identite = CollectionUtils.joinToString(ArrayUtilsBase.takeBytes(derivee, 6), "",
                    null, null, b -> String.format("%02x", b), 30);
            // Six bytes give twelve hex characters, so the name has the form twelve hex digits,
            // "_", provider, ".tsv".
            return new File(new File(racine, DOSSIER),
                    identite + "_" + fournisseur + ".tsv");
        } catch (NoSuchAlgorithmException e) {
            // `rethrow` never returns; the `throw` keyword only satisfies the compiler's flow
            // rules.
            throw rethrow(e);
        }
    }

    /**
     * Relit un lot écrit par {@link #ecrire}. Une même entrée peut porter plusieurs liens ; les lignes
     * sans clé avant la tabulation sont ignorées.
     */
    @NonNull
    public Map<String, List<String>> lire(@NonNull File racine, @NonNull String source,
                                                 @NonNull String donneur) {
        File f = fichier(racine, source, donneur);
        // A pair that was never written reads as an empty map rather than an error.
        if (!f.exists()) {
            return EmptyMapSentinel.INSTANCE;
        }
        Map<String, List<String>> resultat = new HashMap<>();
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), Charsets.UTF_8))) {
            for (Iterator lignes = ReaderUtils.lineSequence(r).iterator(); lignes.hasNext();) {
                String l = (String) lignes.next();
                // `tab > 0` skips lines with no tab (-1) and lines with an empty key (0); the
                // value is everything after the first tab.
                int tab = StringUtils.indexOf(l, '\t', 0, 6);
                if (tab > 0) {
                    // Repeated keys accumulate in file order, so lines "a\t1" and "a\t2" give a →
                    // [1, 2].
                    resultat.computeIfAbsent(l.substring(0, tab),
                            k -> new ArrayList<>(1)).add(l.substring(tab + 1));
                }
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
        return resultat;
    }

    /**
     * Écrit les liens en TSV dans un fichier temporaire, puis le renomme à la place du fichier final.
     * Les tabulations des valeurs sont remplacées par des espaces.
     */
    public void ecrire(@NonNull File racine, @NonNull String source,
                              @NonNull String donneur, @NonNull Map<String, ? extends Set<String>> liens) {
        File cible = fichier(racine, source, donneur);
        File dossier = cible.getParentFile();
        // Creates the "guides_liens" folder on first write; `lire` returns early when the file is
        // missing, so it never needs this.
        if (dossier != null) {
            dossier.mkdirs();
        }
        // The temporary file sits beside the target, so the final rename stays within one
        // directory.
        File tmp = new File(cible.getParentFile(), cible.getName() + ".tmp");
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(tmp), Charsets.UTF_8), 8192)) {
            for (Map.Entry<String, ? extends Set<String>> lien : liens.entrySet()) {
                String stream = lien.getKey();
                // One line is written per identifier, so a key with an empty set leaves no line
                // and is absent after `lire`.
                for (String identifiant : lien.getValue()) {
                    // Replacing tabs in both fields keeps the first tab as the only key/value
                    // separator when read back.
                    writer.write(StringEdits.replace(stream, '\t', ' '));
                    writer.write("\t");
                    writer.write(StringEdits.replace(identifiant, '\t', ' '));
                    writer.write("\n");
                }
            }
        } catch (IOException e) {
            throw rethrow(e);
        }
        // If the first rename fails, the existing target is deleted and the rename is tried once
        // more.
        if (!tmp.renameTo(cible)) {
            cible.delete();
            tmp.renameTo(cible);
        }
    }

    /** Date éventuelle du lot pour un donneur, sans le lire. */
    @Nullable
    public Long ecritLe(@NonNull File racine, @NonNull String source,
                               @NonNull String donneur) {
        File fichier = fichier(racine, source, donneur);
        // The modification time is in milliseconds since the epoch; null means nothing has been
        // written for this pair.
        return fichier.exists() ? fichier.lastModified() : null;
    }

    // Les exceptions vérifiées sont relancées telles quelles, sans être déclarées.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable erreur) throws T {
        // The cast is erased at run time, so the original checked exception propagates unchanged.
        throw (T) erreur;
    }
}
