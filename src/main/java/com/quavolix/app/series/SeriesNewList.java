/*
 * Keeps, for each series category, one capture instant in a preferences file scoped to the current
 * profile, under the key "at|" plus the category id. since, save and clear all reach that same
 * file through prefs, so a value must be read or removed with exactly the id it was saved under.
 * label turns an instant into display text.
 */
package com.quavolix.app.series;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.profils.Profils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.ThemeColors;

// Catégorie virtuelle « New » des séries : mémorise, par catégorie, un instant de capture
// dans les préférences du profil.
public final class SeriesNewList {
    public static final SeriesNewList INSTANCE = new SeriesNewList();
    private static final String PREFS = "quavolix_series_new";
    public static final String CATEGORY_ID = "__new__";

    private SeriesNewList() {
    }

    /**
     * Always goes through the application context, so the result does not depend on which
     * component passes ctx.
     */
    private final SharedPreferences prefs(Context context) {
        Profils profils = Profils.INSTANCE;
        Context applicationContext = context.getApplicationContext();
        applicationContext.getClass();
        return profils.prefs(applicationContext, PREFS);
    }

    // L'instant de capture d'une catégorie (ms), 0 si aucun n'est enregistré.
    public final long since(Context ctx, String cle) {
        ctx.getClass();
        cle.getClass();
        // 0 also means "never captured", so a saved instant of exactly 0 cannot be told apart from
        // no value.
        return prefs(ctx).getLong("at|".concat(cle), 0L);
    }

    // Enregistre l'instant de capture d'une catégorie.
    public final void save(Context ctx, String cle, long instant) {
        ctx.getClass();
        cle.getClass();
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following since already sees the new instant.
        prefs(ctx).edit().putLong("at|".concat(cle), instant).apply();
    }

    // Libellé d'affichage de l'instant de capture.
    public final String label(long instant) {
        // The date pattern goes through Tr before use and is applied with Locale.FRANCE.
        return ThemeColors.concat("New : ", ThemeColors.formatDate(instant, new SimpleDateFormat(Tr.INSTANCE.t("dd/MM/yyyy HH:mm"), Locale.FRANCE)));
    }

    // Efface l'instant de capture d'une catégorie.
    public final void clear(Context ctx, String cle) {
        ctx.getClass();
        cle.getClass();
        prefs(ctx).edit().remove("at|".concat(cle)).apply();
    }
}
