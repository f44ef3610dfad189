/*
 * Downloads the channel list to a temporary file, then reads that copy as JSON and returns size
 * and timing figures. Callbacks drive the flow: connexion opens the HTTP connection, surConnexion
 * and surFermeture wrap the transfer, avancee follows progress, stop is polled, arret supplies the
 * error thrown on a stop, and auJeton consumes the JSON reader. Every exit path deletes the
 * temporary file.
 */
package com.quavolix.app.catalog;

import android.util.JsonReader;

import com.quavolix.app.net.ListDownload;
import com.quavolix.app.net.ListeCompressee;
import com.quavolix.app.net.RegleCompression;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import unnamed.Preconditions;

//  La liste des chaînes copiée d'abord dans un fichier temporaire, puis lue depuis cette
//  copie ; le fichier est effacé dans tous les cas.
public final class ListeTvCopiee {
    public static final ListeTvCopiee INSTANCE = new ListeTvCopiee();

    private ListeTvCopiee() {
    }

    public RegleCompression.Mesure lire(File dossier, String nomDuFichier, Function0 connexion, Function1 surConnexion, Function1 surFermeture, Function0 stop, Function0 arret, Function1 avancee, Function1 auJeton) throws Throwable {
        ListDownload telechargement = ListDownload.INSTANCE;
        File fichier = telechargement.tempFile(dossier, "tv");
        long bruts;
        long connexionMs;
        long debutLecture;
        ListeCompressee.Ouverte ouverte;
        JsonReader jsonReader;
        try {
            long debutConnexion = System.nanoTime();
            HttpURLConnection connexion2 = (HttpURLConnection) connexion.invoke();
            try {
                surConnexion.invoke(connexion2);
                InputStream flux = connexion2.getInputStream();
                // copy returns the number of bytes written, which is later stored as the raw size.
                bruts = telechargement.copy(flux, fichier, stop, avancee);
            } catch (Exception e) {
                //  Une interruption pendant la copie devient l'erreur d'arrêt.
                if (e instanceof InterruptedException) {
                    // arret returns the Throwable to throw, so an interrupted copy ends the same
                    // way as a stop.
                    throw (Throwable) arret.invoke();
                }
                throw e;
            } finally {
                // Runs even when opening the stream or copying fails.
                surFermeture.invoke(connexion2);
            }
            // This time covers opening, transfer and closing; the parse is timed separately from
            // debutLecture.
            connexionMs = (System.nanoTime() - debutConnexion) / 1000000;
            if ((Boolean) stop.invoke()) {
                throw (Throwable) arret.invoke();
            }
            debutLecture = System.nanoTime();
            // The copy is reopened with a 64 KiB buffer; ListeCompressee supplies the stream, read
            // as UTF-8, and a compression value that is stored in the result.
            ouverte = ListeCompressee.INSTANCE.ouvrir(new BufferedInputStream(new FileInputStream(fichier), 65536));
            jsonReader = new JsonReader(new InputStreamReader(ouverte.getFlux(), Charsets.UTF_8));
        } catch (Throwable th) {
            fichier.delete();
            throw th;
        }
        try {
            // Lenient mode lets the reader accept JSON that strict parsing would refuse.
            jsonReader.setLenient(true);
            auJeton.invoke(jsonReader);
        } catch (Throwable th) {
            try {
                // On a parse error the reader is closed with the error attached and the file is
                // deleted in any case before the error is rethrown.
                Preconditions.closeFinally(jsonReader, th);
            } finally {
                fichier.delete();
            }
            throw th;
        }
        RegleCompression.Mesure mesure;
        try {
            jsonReader.close();
            mesure = new RegleCompression.Mesure(nomDuFichier, bruts, ouverte.getCompressee(), connexionMs, (System.nanoTime() - debutLecture) / 1000000);
        } catch (Throwable th) {
            fichier.delete();
            throw th;
        }
        fichier.delete();
        return mesure;
    }
}
