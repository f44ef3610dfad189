/*
 * Checks the engine's current chaine once a second through controler and reposts itself on the
 * engine handler until the chaine changes or the engine is released.
 */
package com.quavolix.app.moteur2;

public final class ControleMoteur2 implements Runnable {
   final MoteurDirect2 moteur;

   public ControleMoteur2(MoteurDirect2 moteur) {
      this.moteur = moteur;
   }

   @Override
   public void run() {
      MoteurDirect2.Chaine chaine = this.moteur.chaine;
      if (chaine != null) {
         this.moteur.controler(chaine);
         // se relance chaque seconde tant que la même chaîne est suivie
         if (this.moteur.chaine == chaine && !this.moteur.libere) {
            this.moteur.handler.postDelayed(this, 1000L);
         }
      }

   }
}
