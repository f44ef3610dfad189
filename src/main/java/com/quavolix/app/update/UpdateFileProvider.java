/*
 * Content provider that serves files from the cache's "updates" directory as APKs, for reading
 * only. ficheurPour maps a URI to a file, and both openFile and query rely on it, so a rejected
 * URI yields null from each. The insert, update and delete methods never change anything, and
 * getType always reports the APK MIME type.
 */
package com.quavolix.app.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.EqualsUtil;
import unnamed.StringUtils;

/** Sert en lecture seule les APK du dossier « updates » du cache. */
public final class UpdateFileProvider extends ContentProvider {

    /**
     * Both paths are made canonical, which folds ".." and symbolic links, so checking the parent
     * catches escapes: a segment like "../x.apk" resolves outside and gives null. Missing context,
     * cache directory or path segment also gives null.
     */
    private final File ficheurPour(Uri uri) {
        try {
            Context contexteApplication = getContext();

            if (contexteApplication != null) {
                File dossierCache = contexteApplication.getCacheDir();

                if (dossierCache != null) {
                    File updatesCanonical = new File(dossierCache, "updates").getCanonicalFile();

                    String lastPathSegment = uri.getLastPathSegment();

                    if (lastPathSegment != null) {
                        File fichier = new File(updatesCanonical, lastPathSegment).getCanonicalFile();
                        File parent = fichier.getParentFile();

                        // Seul un APK placé directement dans le dossier est servi.
                        if (EqualsUtil.areEqual(parent, updatesCanonical) && fichier.isFile() && StringUtils.endsWith(fichier.getName(), ".apk", false)) return fichier;
                    }
                }
            }

            return null;
        } catch (Throwable t) {
            // Exceptions such as the IOException from getCanonicalFile are rethrown unchanged,
            // without being wrapped.
            throw relancer(t);
        }
    }

    public int delete(Uri uri, String str, String[] strArr) {
        return 0;
    }

    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    public boolean onCreate() {
        return true;
    }

    public ParcelFileDescriptor openFile(Uri uri, String str) throws FileNotFoundException {
        // Any mode other than "r" is refused with null, so no writable descriptor is ever opened.
        if (!str.equals("r")) { return null; }

        File ficher = ficheurPour(uri);

        // An unknown or rejected file returns null rather than throwing FileNotFoundException.
        if (ficher == null) return null;

        ParcelFileDescriptor open = ParcelFileDescriptor.open(ficher, 268435456);

        return open;
    }

    public Cursor query(Uri uri, String[] strArr, String str, String[] strArr2, String str2) {
        File fichier = ficheurPour(uri);

        if (fichier == null) return null;

        // The column names match OpenableColumns. The requested projection and selection are
        // ignored, and exactly one row is returned.
        MatrixCursor matriceObtenirCouples = new MatrixCursor(new String[] { "_display_name", "_size" });

        Object[] deuxElementsPaire = new Object[2];

        deuxElementsPaire[0] = fichier.getName();

        deuxElementsPaire[1] = fichier.length();

        matriceObtenirCouples.addRow(deuxElementsPaire);

        return matriceObtenirCouples;
    }

    public int update(Uri uri, ContentValues values, String str, String[] strArr) {
        return 0;
    }

    /** Relance l'exception telle quelle, sans la déclarer. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException relancer(Throwable t) throws T {
        // The type T is inferred as an unchecked type at the call site, so any Throwable passes
        // the compiler. Declaring a RuntimeException return lets callers write "throw
        // relancer(t)".
        throw (T) t;
    }
}
