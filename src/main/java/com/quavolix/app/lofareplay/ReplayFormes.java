/*
 * Manages the keys, in the quavolix_replay preferences, that store a number of days for each
 * connection profile. cle(profil) builds the key from the hash of the ClesApprises identity.
 * cle(ctx, profil) also copies the value under the old key, built from server and account, to the
 * new key, so that form should be used before the key is read. retenir writes the number with
 * apply, which saves asynchronously.
 */
package com.quavolix.app.lofareplay;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.connection.ClesApprises;
import com.quavolix.app.connection.ConnectionProfile;

import java.util.Locale;

import unnamed.StringUtils;
import unnamed.ArrayUtils;
import unnamed.ThemeColors;

public final class ReplayFormes {

    public static final ReplayFormes INSTANCE = new ReplayFormes();

    public static final String PREFS = "quavolix_replay";

    private ReplayFormes() {
    }

    // Ancienne forme de la clé, tirée du serveur et du compte
    public final String ancienneCle$app(ConnectionProfile profil) {
        // A null server or account becomes empty. The server is trimmed and lower-cased with
        // Locale.ROOT, so URLs that differ only in case or surrounding spaces give the same key.
        String serveur = StringUtils.trim(profil.getServerUrl() != null ? profil.getServerUrl() : "").toString().toLowerCase(Locale.ROOT);
        String compte = profil.getUsername() != null ? profil.getUsername() : "";
        return ThemeColors.concat("forme_", (serveur + "|" + compte).hashCode());
    }

    public final String cle(ConnectionProfile profil) {
        return ThemeColors.concat("forme_", ClesApprises.INSTANCE.identite(profil).hashCode());
    }

    // Recopie la valeur de l'ancienne clé vers la nouvelle
    public final String cle(Context ctx, ConnectionProfile profil) {
        String cle = cle(profil);
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, 0);
        // The copy takes place on every call, before the new key is returned.
        ClesApprises.INSTANCE.recopier(prefs, ancienneCle$app(profil), cle, ArrayUtils.listOf(""));
        return cle;
    }

    public final void retenir(Context ctx, String formeKey, int jours) {
        ctx.getApplicationContext().getSharedPreferences(PREFS, 0).edit().putInt(formeKey, jours).apply();
    }
}
