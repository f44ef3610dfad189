/*
 * Resets advanced settings in a fixed order: keys listed by ReglagesParDefaut are removed from the
 * general and equalizer preferences, the image and sound sync setting is reset, startup safety is
 * enabled when a key is given, the chosen genres are reset, Secours has its rules flag cleared,
 * and the backup is scheduled last.
 */
package com.quavolix.app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.backup.BackupCoordinator;
import com.quavolix.app.playback.StartupSafety;
import com.quavolix.app.surveillance.Secours;
import com.quavolix.app.synchroimageson.ReglageSynchroImageSon;
import com.quavolix.app.tonight.TvGenres;

import java.util.List;

/**
 * Remet à défaut les réglages avancés : préférences générales, égaliseur, synchro image et son et
 * genres retenus, puis replanifie la sauvegarde.
 */
public final class RemiseReglagesAvances {

    public static final RemiseReglagesAvances INSTANCE = new RemiseReglagesAvances();

    private RemiseReglagesAvances() { }

    /**
     * Retire les réglages avancés. Si une clé de démarrage est donnée, la sécurité du démarrage est
     * activée pour elle.
     */
    public static final void appliquer(Context context, String cleDemarrage) {
        Context application = context.getApplicationContext();
        ReglagesParDefaut defaut = ReglagesParDefaut.INSTANCE;
        remettre(application, "quavolix_settings", defaut.getCLES_REMISES(), null);
        remettre(application, "equalizer_settings", defaut.getCLES_EGALISEUR(), null);
        ReglageSynchroImageSon.Companion.remettre(application);
        // A null cleDemarrage skips only startup safety; every other step still runs.
        if (cleDemarrage != null) {
            new StartupSafety(application).enable(cleDemarrage);
        }
        new TvGenres.Choice(application).remettreParDefaut();
        Secours.INSTANCE.setReglesAvant(false);
        BackupCoordinator.INSTANCE.schedule(application);
    }

    /**
     * ReglagesParDefaut.clesARetirer chooses among the keys currently stored, and both callers
     * pass null as the prefix. The synchronous commit means the removal is written before
     * appliquer moves to its next step.
     */
    private static void remettre(Context application, String fichier, List<String> exactes, String prefixe) {
        SharedPreferences prefs =
                application.getSharedPreferences(fichier, Context.MODE_PRIVATE);
        SharedPreferences.Editor edition = prefs.edit();
        for (String cle : ReglagesParDefaut.INSTANCE.clesARetirer(
                prefs.getAll().keySet(), exactes, prefixe)) {
            edition.remove(cle);
        }
        edition.commit();
    }
}
