/*
 * continuer is true only when duree exceeds 30000, position is below duree and essais is below
 * essaisMax; duree 20000 always gives false.
 */
package com.quavolix.app.moteur2;

public final class RegleChargement {
   public static final RegleChargement INSTANCE = new RegleChargement();

   private RegleChargement() {
   }

   public final boolean continuer(long position, long duree, long essais, long essaisMax) {
      return duree > 30000L && position < duree && essais < essaisMax;
   }
}
