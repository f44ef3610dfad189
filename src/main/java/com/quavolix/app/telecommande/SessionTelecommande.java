/*
 * Pairs a remote control server with the address shown to the phone. Activity and stopping are
 * delegated to the server, and "connected" is derived from its request counters.
 */
package com.quavolix.app.telecommande;

public final class SessionTelecommande {
   private final ServeurTelecommande serveur;
   private final String adresse;

   public SessionTelecommande(ServeurTelecommande serveur, String adresse) {
      this.serveur = serveur;
      this.adresse = adresse;
   }

   public final ServeurTelecommande getServeur() {
      return this.serveur;
   }

   public final String getAdresse() {
      return this.adresse;
   }

   public final boolean getActif() {
      return this.serveur.getActif();
   }

   // Connected when a valid request came in during the last 6 seconds.
   public final boolean getConnecte() {
      if (!this.getActif()) {
         return false;
      } else {
         // With at least one request received, a last valid request 5000 ms ago counts as
         // connected and 6000 ms ago does not.
         return this.serveur.getDemandesRecues() > 0 && System.currentTimeMillis() - this.serveur.getDerniereDemandeValide() < 6000L;
      }
   }

   public final void arreter() {
      this.serveur.arreter();
   }
}
