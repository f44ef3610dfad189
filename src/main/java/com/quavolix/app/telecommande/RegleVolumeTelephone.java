/*
 * Pure volume rules for the phone remote: whether both levels reached a positive maximum, and
 * whether both levels are known.
 */
package com.quavolix.app.telecommande;

public final class RegleVolumeTelephone {
   public static final RegleVolumeTelephone INSTANCE = new RegleVolumeTelephone();

   private RegleVolumeTelephone() {
   }

   public static final boolean bloqueAuMax(int niveauPhone, int niveauTv, int max) {
      // A max of zero or less never blocks; with max 15, phone 15 and TV 15 gives true, TV 14
      // gives false.
      return max > 0 && niveauPhone >= max && niveauTv >= max;
   }

   public static final boolean connu(boolean telephoneInconnu, boolean tvInconnue) {
      return !telephoneInconnu && !tvInconnue;
   }
}
