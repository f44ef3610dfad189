/*
 * Writes a text file and returns true only when the whole write succeeded. Failures are logged
 * through Erreurs and returned as false, never thrown. The MediaStore branch and the direct-file
 * branch both keep this contract.
 */
package com.quavolix.app.backup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.quavolix.app.messages.Erreurs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import kotlin.Unit;
import unnamed.Failure;
import unnamed.ResultUtils;
import kotlin.text.Charsets;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;

/**
 * Place un fichier texte dans Documents/TvZapeo.
 *
 * À partir d'Android 10 (API 29) l'écriture passe par MediaStore ; avant, par le dossier
 * public Documents, seulement si la permission d'écriture est accordée.
 */
public final class ExportDocuments {

    public static final ExportDocuments INSTANCE = new ExportDocuments();

    private static final String MIME = "text/plain";

    private ExportDocuments() {
    }

    public static final boolean ecrireTexte(Context context, String nomDeFichier, String texte) {
        byte[] octets = texte.getBytes(Charsets.UTF_8);
        if (Build.VERSION.SDK_INT >= 29) {
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("_display_name", nomDeFichier);
            values.put("mime_type", MIME);
            values.put("relative_path", Environment.DIRECTORY_DOCUMENTS + "/TvZapeo/");
            // The entry stays pending, and so hidden from other apps, until the bytes are written;
            // is_pending is reset to 0 only after the stream is closed.
            values.put("is_pending", 1);
            Uri uri = resolver.insert(MediaStore.Files.getContentUri("external_primary"), values);
            // A refused insert returns false without logging anything.
            if (uri == null) {
                return false;
            }
            Object sortie;
            try {
                OutputStream flux = resolver.openOutputStream(uri);
                if (flux == null) {
                    throw new FileNotFoundException();
                }
                // A write error is passed to closeFinally together with the stream, then rethrown to the
                // outer catch, which turns it into Failure.
                try {
                    flux.write(octets);
                } catch (Throwable e) {
                    CloseableKt.closeFinally(flux, e);
                    throw e;
                }
                flux.close();
                ContentValues termine = new ContentValues();
                termine.put("is_pending", 0);
                // On success sortie holds the row count returned by update; any exception in this
                // block replaces it with Failure.
                sortie = resolver.update(uri, termine, null, null);
            } catch (Throwable e) {
                sortie = new Failure(e);
            }
            boolean ecrit = true;
            Throwable erreur = ResultUtils.exceptionOrNull(sortie);
            if (erreur != null) {
                Erreurs.INSTANCE.noter("backup", "enregistrer un fichier dans Documents", erreur);
            }
            // Any failure after the insert deletes the pending entry. Errors from that delete are
            // ignored, and the result stays false.
            if (sortie instanceof Failure) {
                ecrit = false;
                // L'entrée laissée en attente est retirée.
                try {
                    resolver.delete(uri, null, null);
                } catch (Throwable unused) {
                }
            }
            return ecrit;
        }
        // Before API 29, the method returns false without logging when the write permission is not
        // granted (0 is PERMISSION_GRANTED).
        if (context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            return false;
        }
        Object resultat;
        try {
            File dossier = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    "TvZapeo");
            // The result of mkdirs is not checked; if the folder is still missing, the write
            // throws and the catch below returns false.
            dossier.mkdirs();
            FilesKt.writeBytes(new File(dossier, nomDeFichier), octets);
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = ResultUtils.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("backup", "enregistrer un fichier dans Documents", erreur);
        }
        if (resultat instanceof Failure) {
            return false;
        }
        return true;
    }
}
