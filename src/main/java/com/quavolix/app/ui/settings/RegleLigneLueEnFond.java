/*
 * Stateless decision helpers. oublierLectures is true when the two versions differ, relire needs a
 * non-null time and both flags, and apresLecture uses plus only when ce is null.
 */
package com.quavolix.app.ui.settings;

import com.quavolix.app.i18n.Tr;

public final class RegleLigneLueEnFond {
   public static final long PREMIERE_LECTURE_MS = 0L;
   public static final RegleLigneLueEnFond INSTANCE = new RegleLigneLueEnFond();


   private RegleLigneLueEnFond() {
   }

   public static boolean oublierLectures(int version, int dejaDefinie) {
      return version != dejaDefinie;
   }

   public static boolean relire(Long dernier, boolean actif, boolean maintenant) {
      return dernier != null && actif && maintenant;
   }

   public static String enAttente() {
      return Tr.INSTANCE.t("en cours\u2026");
   }

   public static String apresLecture(String ce, String plus) {
      return ce != null ? ce : plus;
   }
}
