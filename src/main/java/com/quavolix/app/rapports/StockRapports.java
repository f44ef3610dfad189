/*
 * Persists the report state in one JSON file through CodecRapports. lire never throws: a missing
 * or unreadable file yields an empty state, and undecodable content is moved aside and flagged in
 * Lecture.abime. ecrire writes a temporary sibling file first and then renames it over the real
 * file.
 */
package com.quavolix.app.rapports;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;

import kotlin.text.Charsets;
import unnamed.ThemeColors;
import kotlin.io.FilesKt;

public final class StockRapports {
    private final File fichier;

    public StockRapports(File fichier) {
        this.fichier = fichier;
    }

    public final Lecture lire() {
        if (!this.fichier.isFile())
            return new Lecture(new EtatRapports(), false);
        String texte;
        try {
            // readText may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            texte = FilesKt.readText(this.fichier, Charsets.UTF_8);
        } catch (IOException e) {
            return new Lecture(new EtatRapports(), false);
        }
        EtatRapports etat = CodecRapports.INSTANCE.decoder(texte);
        if (etat != null) return new Lecture(etat, false);
        try {
            // The undecodable file is renamed to name.abime so it no longer sits at the read path.
            // A failed rename is ignored.
            File destination = new File(this.fichier.getParentFile(), this.fichier.getName() + ".abime");
            this.fichier.renameTo(destination);
        } catch (Throwable ignore) {
        }
        return new Lecture(new EtatRapports(), true);
    }

    public final boolean ecrire(EtatRapports etat) throws JSONException {
        File temporaire = new File(this.fichier.getParentFile(), ThemeColors.concat(this.fichier.getName(), ".tmp"));
        try {
            // writeText may throw IOException without declaring it
            if (false) {
                throw (IOException) null;
            }
            FilesKt.writeText(temporaire, CodecRapports.INSTANCE.encoder(etat), Charsets.UTF_8);
            // If renaming over the existing file fails, the target is deleted and the rename is
            // retried. The result is true only when the new file ends up in place.
            return !temporaire.renameTo(this.fichier) ? this.fichier.delete() && temporaire.renameTo(this.fichier) : true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * abime is true only when the file existed, was read, and did not decode.
     */
    public static final class Lecture {
        private final EtatRapports etat;
        private final boolean abime;

        public Lecture(EtatRapports etat, boolean abime) {
            this.etat = etat;
            this.abime = abime;
        }

        public final EtatRapports getEtat() {
            return this.etat;
        }

        public final boolean getAbime() {
            return this.abime;
        }
    }
}
