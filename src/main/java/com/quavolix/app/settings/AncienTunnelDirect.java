/*
 * Clears leftover settings of an earlier live tunnel, once per setting: effacerUneFois opens a
 * flags file through the application context and runs effacer twice, once for the main key with
 * its two files and once for the simple key with its file. Each run removes the key from
 * quavolix_settings, empties and drops the listed files, and only then sets its own flag, so a
 * finished run is skipped later while a failed one is retried.
 */
package com.quavolix.app.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.quavolix.app.messages.Erreurs;

import java.util.List;

import unnamed.ArrayUtils;

/**
 * Efface une seule fois le réglage et les fichiers de préférences de l'ancien tunnel du direct.
 */
public final class AncienTunnelDirect {

    public static final String CLE_REGLAGE_SIMPLE = "tunnel_direct_simple";

    public static final AncienTunnelDirect INSTANCE = new AncienTunnelDirect();

    /**
     * Name of the preferences file that holds the two done flags, CLE_FAIT and CLE_FAIT_SIMPLE.
     */
    private static final String MARQUE = "ancien_tunnel_direct";

    private static final String CLE_REGLAGE = "mode_tunnel_direct";
    private static final String CLE_FAIT = "efface";

    private static final List<String> FICHIERS =
            ArrayUtils.listOf(new String[]{"tunnel_direct", "calibrage_tunnel"});

    private static final List<String> FICHIERS_SIMPLE =
            ArrayUtils.listOf("tunnel_simple_direct");

    private static final String CLE_FAIT_SIMPLE = "efface_simple";

    private AncienTunnelDirect() { }

    public static final void effacerUneFois(Context context) {
        Context application = context.getApplicationContext();
        SharedPreferences drapeaux = application.getSharedPreferences(MARQUE, Context.MODE_PRIVATE);
        // Chaque réglage a son propre drapeau : l'un ne s'efface pas avec l'autre.
        effacer(application, drapeaux, CLE_FAIT, CLE_REGLAGE, FICHIERS);
        effacer(application, drapeaux, CLE_FAIT_SIMPLE, CLE_REGLAGE_SIMPLE, FICHIERS_SIMPLE);
    }

    private static void effacer(Context application, SharedPreferences drapeaux,
            String cleFait, String cleReglage, List<String> fichiers) {
        // Returns at once when this run's flag is true; a missing flag reads as false, so the
        // first call always does the work.
        if (drapeaux.getBoolean(cleFait, false)) return;
        try {
            application
                    .getSharedPreferences("quavolix_settings", Context.MODE_PRIVATE)
                    .edit()
                    .remove(cleReglage)
                    .apply();
            for (String fichier : fichiers) {
                // Each file is emptied with a synchronous commit before deleteSharedPreferences is
                // called on it, and that call is made only from API 24 (N) on.
                application.getSharedPreferences(fichier, Context.MODE_PRIVATE).edit().clear().commit();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    application.deleteSharedPreferences(fichier);
                }
            }
            // Reached only when every step above ran without throwing; after a throw the flag
            // stays unset and the next call tries again.
            drapeaux.edit().putBoolean(cleFait, true).apply();
        } catch (Throwable throwable) {
            // Un échec est seulement noté.
            Erreurs.INSTANCE.noter("réglages", "effacer l'ancien tunnel du direct", throwable);
        }
    }

    public static final List<String> getFICHIERS() {
        return FICHIERS;
    }

    public static final List<String> getFICHIERS_SIMPLE() {
        return FICHIERS_SIMPLE;
    }
}
