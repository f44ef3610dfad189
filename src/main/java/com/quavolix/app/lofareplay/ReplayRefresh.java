/*
 * Reloads the replay channel list for an Xtream profile by building a TvRepository and a
 * ReplayRepository and calling loadChannels. The work runs on the calling thread. Any failure in
 * ReplayRepository construction or loading is logged through Erreurs and not thrown again.
 */
package com.quavolix.app.lofareplay;

import android.app.Activity;

import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.settings.SettingsStore;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.connection.ConnectionType;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.tv.TvOrganizationStore;
import com.quavolix.app.tv.TvRepository;

import unnamed.Failure;
import unnamed.Result;

public final class ReplayRefresh {

    public static final ReplayRefresh INSTANCE = new ReplayRefresh();

    private ReplayRefresh() {
    }

    // Recharge la liste des chaînes du replay pour un profil Xtream
    public static final void run(Activity activite, ConnectionProfile profil, CatalogStore catalogue, EpgManager epg) {
        // Any other connection type returns without loading anything.
        if (profil.getType() != ConnectionType.XTREAM) {
            return;
        }
        TvRepository repository = new TvRepository(catalogue, epg, SettingsStore.TvStreamFormat.AUTO, new TvOrganizationStore(activite));
        Object obj;
        try {
            // The value loadChannels returns is kept only so the failure check can read it.
            obj = new ReplayRepository(profil, repository, activite.getFilesDir()).loadChannels(false, false);
        } catch (Throwable th) {
            obj = new Failure(th);
        }
        Throwable erreur = Result.exceptionOrNull(obj);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("replay", "mettre à jour la liste du replay", erreur);
        }
    }
}
