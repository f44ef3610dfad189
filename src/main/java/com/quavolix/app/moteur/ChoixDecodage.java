/*
 * Turns the stored decoding setting into the mode actually used, given the Android version number
 * passed in.
 */
package com.quavolix.app.moteur;

import com.quavolix.app.settings.SettingsStore;

/**
 * Le réglage APPAREIL devient AUTOMATIQUE à partir d'Android 31, SYNCHRONE avant ;
 * les autres réglages restent tels quels.
 */
public final class ChoixDecodage {
    public static final ChoixDecodage INSTANCE = new ChoixDecodage();

    private ChoixDecodage() {}

    public final SettingsStore.Decodage appliquer(SettingsStore.Decodage reglage, int versionAndroid) {
        switch (reglage) {
            case APPAREIL -> {
                // For example, APPAREIL with version 30 gives SYNCHRONE, and with 31 or higher
                // gives AUTOMATIQUE.
                return versionAndroid >= ANDROID_ASYNCHRONE_FIABLE ? SettingsStore.Decodage.AUTOMATIQUE : SettingsStore.Decodage.SYNCHRONE;
            }
        }

        // Every other value, including AUTOMATIQUE or SYNCHRONE chosen directly, is returned
        // unchanged.
        return reglage;
    }

    public static final int ANDROID_ASYNCHRONE_FIABLE = 31;
}
