/*
 * Builds a readable report of the guide cache directory. summary lists the files of
 * cacheDir/guides and sorts them by name. For each file it uses the text after the last dot as the
 * guide type and reads that type's DownloadState from the SharedPreferences store. describeFile
 * then gives one line per file with its size and status: partial, imported, or received but not
 * imported.
 */
package com.quavolix.app.download;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import unnamed.CollectionUtils;
import unnamed.ComparisonUtils;
import unnamed.StringUtils;
import unnamed.TextMatch;

/**
 * Contrôle minimal du cache des guides : les fichiers, les octets reçus et
 * l'état d'import.
 */
public final class DownloadDiagnostics {
    private DownloadDiagnostics() {}

    public static final DownloadDiagnostics INSTANCE = new DownloadDiagnostics();

    public File guidesDir(Context contexte) {
        return new File(contexte.getApplicationContext().getCacheDir(), "guides");
    }

    public String summary(Context contexte) {
        // listFiles returns null when the directory is missing or unreadable, and that case is
        // handled like an empty directory.
        File[] fichiers = guidesDir(contexte).listFiles();
        List<File> fichiersList;
        if (fichiers != null) {
            // Tri par nom de fichier.
            Comparator<File> parNom = new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return ComparisonUtils.compareValues(a.getName(), b.getName());
                }
            };
            if (fichiers.length != 0) {
                // Sorting happens on a copy, so the array returned by listFiles is not reordered.
                fichiers = Arrays.copyOf(fichiers, fichiers.length);
                if (fichiers.length > 1) {
                    Arrays.sort(fichiers, parNom);
                }
            }
            fichiersList = Arrays.asList(fichiers);
        } else {
            fichiersList = null;
        }
        List<File> fichiersSurs = fichiersList == null ? Collections.<File>emptyList() : fichiersList;
        if (fichiersSurs.isEmpty()) return "aucun fichier de guide sur le disque";

        // One store is created per summary and shared by all the lines.
        final PrefsDownloadStore etat = new PrefsDownloadStore(contexte);
        return CollectionUtils.joinToString(fichiersSurs, "\n", null, null,
                fichier -> describeFile(etat, fichier), 30);
    }

    private static CharSequence describeFile(PrefsDownloadStore etat, File fichier) {
        // The guide type is the text after the last dot; e.g. a file a.b is looked up under b, and
        // a .part file under part.
        String extension = StringUtils.substringAfterLast(fichier.getName(), '.');
        DownloadState st = etat.get(extension);
        // Bytes are divided by 1048576 and printed with one decimal in US locale; e.g. 3145728
        // bytes prints "3.0 Mo".
        String recu = String.format(Locale.US, "%.1f Mo", fichier.length() / 1_048_576.0);
        // The .part check comes first and ignores case, so a partial file is never reported as
        // imported.
        if (TextMatch.endsWith(fichier.getName(), ".part", false)) {
            return fichier.getName() + " : " + recu + " reçus (téléchargement à reprendre)";
        }
        // The file counts as imported when the stored imported tag equals the ETag, or the
        // Last-Modified value if no ETag exists.
        if (st.getImportedEtag() != null && st.getImportedEtag().equals(st.getEtag() != null ? st.getEtag() : st.getLastModified())) {
            return fichier.getName() + " : " + recu + " · importé";
        }
        return fichier.getName() + " : " + recu + " · reçu, pas encore importé";
    }

}
