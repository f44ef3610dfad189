/*
 * Writes text to a file by way of a sibling temporary file that is then renamed onto the target,
 * creating missing parent folders first, so the target is replaced only once the whole text has
 * been written.
 */
package com.quavolix.app.fournisseur;

import java.io.File;

import unnamed.ErreurImpossible;
import unnamed.ThemeColors;
import kotlin.io.FilesKt;
import kotlin.text.Charsets;

public final class EffaceurAndroidKt {

    // Writes to a temporary file first, then renames it over the target.
    static final void ecrireAtomique(File file, String contenu) {
        File dossierParent = file.getParentFile();
        if (dossierParent != null) {
            dossierParent.mkdirs();
        }
        // The temporary name is the target path plus ".tmp", for example "x/liste" becomes
        // "x/liste.tmp", in the same folder as the target.
        File fichierTemp = new File(ThemeColors.concat(file.getPath(), ".tmp"));
        FilesKt.writeText(fichierTemp, contenu, Charsets.UTF_8);
        if (!fichierTemp.renameTo(file)) {
            // Some file systems refuse to rename over an existing file.
            file.delete();
            if (!fichierTemp.renameTo(file)) {
                ErreurImpossible.throwIllegalState("liste à effacer non écrite");
            }
        }
    }
}
