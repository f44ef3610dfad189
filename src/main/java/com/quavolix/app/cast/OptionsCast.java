/*
 * Builds the Cast framework options for the app. The media notification gets two actions, toggle
 * playback and stop casting, both shown in the compact view, and opens the activity given by
 * AppareilTelephone. The receiver app id comes from CastIdentifiant, and media buttons go to the
 * framework's MediaIntentReceiver. No extra session providers are supplied.
 */
package com.quavolix.app.cast;

import android.content.Context;

import com.quavolix.app.telephone.AppareilTelephone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.OptionsBuilder;
import unnamed.NotificationOptions;
import unnamed.SessionProvider;
import unnamed.ErreurImpossible;
import unnamed.ListenerFactory;
import unnamed.LaunchOptions;
import unnamed.ThemeColors;
import unnamed.Preconditions;
import unnamed.MediaOptions;
import unnamed.LauncherFactory;
import unnamed.ArrayUtils;
import unnamed.CastOptions;

/**
 * Options de la réception Cast de l'app.
 */
@SuppressWarnings("unused")
public final class OptionsCast {

    public CastOptions getCastOptions(Context context) {
        OptionsBuilder optionsbuilder = new OptionsBuilder();
        List<String> eltactions = ArrayUtils.listOf(new String[]{"com.google.android.gms.cast.framework.action.TOGGLE_PLAYBACK",
                "com.google.android.gms.cast.framework.action.STOP_CASTING"});
        // Positions in eltactions that appear in the compact notification view; here both actions.
        int[] compatindices = new int[]{0, 1};
        int taille = eltactions.size();
        // The compact view needs at least as many actions as compat indices.
        if (2 <= taille) {
            for (int i = 0; i < 2; i++) {
                int indice = compatindices[i];
                // Each index must lie in 0..taille-1; taille is lowered first so the error message
                // shows the last valid index.
                if ((indice < 0) || (indice >= taille)) {
                    taille--;
                    ErreurImpossible.throwIllegalState(ThemeColors.concat("Index ", indice, " in compatActionIndices out of range: [0, ", taille, "]"));
                    return null;
                }
            }
            // Copies, so the builder does not share the local list or array.
            optionsbuilder.actions = new ArrayList<>(eltactions);
            optionsbuilder.compatIndices = Arrays.copyOf(compatindices, compatindices.length);
            // Activity opened when the notification is tapped.
            optionsbuilder.activityName = AppareilTelephone.INSTANCE.activite(context).getName();
            NotificationOptions notificationoptions = optionsbuilder.build();
            new OptionsBuilder().build();
            MediaOptions mediaoptions = new MediaOptions("com.google.android.gms.cast.framework.media.MediaIntentReceiver", null, null, notificationoptions, false, true);
            ArrayList premiereListe = new ArrayList<>();
            LaunchOptions lancement = new LaunchOptions();
            ArrayList secondeListe = new ArrayList<>();
            String recepteurid = CastIdentifiant.INSTANCE.recepteur();
            if (CastOptions.F != null) {
                ListenerFactory ecouteurs = CastOptions.DEFAULT_LISTENER_FACTORY;
                LauncherFactory lanceurs = CastOptions.DEFAULT_LAUNCHER_FACTORY;
                return new CastOptions(recepteurid, premiereListe, true, lancement, true, mediaoptions, true, 0.05000000074505806, false, false, false, secondeListe, true, false, ecouteurs, lanceurs, false, false);
            }
            Preconditions.signalerNul("use Optional.orNull() instead of Optional.or(null)");
            return null;
        }
        // Reached only with fewer than two actions; for example, one action gives "Invalid number
        // of compat actions: 2 > 1.".
        ErreurImpossible.throwIllegalState(ThemeColors.concat("Invalid number of compat actions: 2 > ", taille, "."));
        return null;
    }

    public List<SessionProvider> getAdditionalSessionProviders(Context context) {
        return null;
    }
}
