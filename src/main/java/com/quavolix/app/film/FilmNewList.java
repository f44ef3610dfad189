/*
 * Keeps, per provider, a long "new since" value in a preferences file obtained through Profils,
 * and builds the title shown for the matching film list. save and set both write it, clear removes
 * it, and since reads it back.
 */
package com.quavolix.app.film;

import android.content.Context;
import android.content.SharedPreferences;

import com.quavolix.app.i18n.Tr;
import com.quavolix.app.profils.Profils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import unnamed.ThemeColors;

public final class FilmNewList {
   public static final FilmNewList INSTANCE = new FilmNewList();
   private static final String PREFS = "quavolix_film_new";
   /**
    * Category id under which this list is identified.
    */
   public static final String CATEGORY_ID = "__new__";

   private FilmNewList() {
   }

   private final SharedPreferences prefs(Context context) {
      Profils profils = Profils.INSTANCE;
      // The application context is passed so the preferences lookup does not hold on to the
      // caller's context.
      Context appContext = context.getApplicationContext();
      return profils.prefs(appContext, "quavolix_film_new");
   }

   public final void save(Context context, String providerKey, long timestampSecond) {
      this.set(context, providerKey, timestampSecond);
   }

   public final void set(Context context, String providerKey, long value) {
      // Keys take the form "at|<providerKey>". apply() writes asynchronously.
      this.prefs(context).edit().putLong("at|" + providerKey, value).apply();
   }

   public final void clear(Context context, String providerKey) {
      this.prefs(context).edit().remove("at|" + providerKey).apply();
   }

   public final long since(Context context, String providerKey) {
      // Returns 0 when nothing was ever saved for this provider.
      return this.prefs(context).getLong("at|" + providerKey, 0L);
   }

   public final String title(long timestampSecond) {
      // The date pattern goes through Tr.t before formatting and is applied with the French
      // locale.
      String date = ThemeColors.formatDate(timestampSecond, new SimpleDateFormat(Tr.INSTANCE.t("dd/MM/yyyy HH:mm"), Locale.FRANCE));
      return ThemeColors.concat("New : ", date);
   }

   // Alias de title().
   public final String label(long timestampSecond) {
      return this.title(timestampSecond);
   }
}
