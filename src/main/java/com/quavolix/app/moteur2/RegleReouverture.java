/*
 * Maps playback failures of one chaine to a Suite: reopen, next address, refuse, not found or give
 * up. Reopenings caused by errors, end of stream or a frozen image share one budget of 3 within a
 * sliding 120000 window of maintenant values. Not-found codes and playback that never starts walk
 * through the addresses in order. nouvelleChaine resets every counter for a new chaine.
 */
package com.quavolix.app.moteur2;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;
import unnamed.CollectionUtils;

public final class RegleReouverture {
   public static final RegleReouverture.Companion Companion = new RegleReouverture.Companion((DefaultConstructorMarker)null);
   public static final long FENETRE_MS = 120000L;
   public static final long IMAGE_FIGEE_MS = 5000L;
   public static final int REOUVERTURES_MAX = 3;
   private int adresse;
   private long immobileDepuis;
   private int nombreAdresses;
   private long positionVue;
   private final ArrayList<Long> recentes;
   private int reouvertures;

   public RegleReouverture() {
      this.nombreAdresses = 1;
      this.recentes = new ArrayList<>();
      this.positionVue = -1L;
      this.immobileDepuis = -1L;
   }

   /**
    * Never wraps: at the last address it returns sinon and leaves adresse unchanged, so with 3
    * addresses it yields ADRESSE_SUIVANTE twice, then sinon.
    */
   private final RegleReouverture.Suite adresseSuivanteOu(RegleReouverture.Suite sinon) {
      int adresse = this.adresse;
      if (adresse + 1 >= this.nombreAdresses) {
         return sinon;
      } else {
         this.adresse = adresse + 1;
         return RegleReouverture.Suite.ADRESSE_SUIVANTE;
      }
   }

   private final RegleReouverture.Suite reouvrir(long maintenant) {
      // oublie les réouvertures sorties de la fenêtre
      CollectionUtils.removeAll(recente -> maintenant - recente >= FENETRE_MS, this.recentes);
      // Example: reopenings at 0, 10000 and 20000 make a call at 30000 return ABANDON without
      // being recorded; at 125000 the entry at 0 has expired, so ROUVRIR.
      if (this.recentes.size() >= 3) {
         return RegleReouverture.Suite.ABANDON;
      } else {
         this.recentes.add(maintenant);
         ++this.reouvertures;
         return RegleReouverture.Suite.ROUVRIR;
      }
   }

   public final RegleReouverture.Suite apresErreur(Integer code, boolean reessayable, long maintenant) {
      // Codes 404 and 410 move to the next address; any other code is refused; with no code, a
      // retryable failure uses the reopen budget and a non-retryable one is abandoned.
      if ((code == null || code != 404) && (code == null || code != 410)) {
         if (code != null) {
            return RegleReouverture.Suite.REFUS;
         } else {
            return reessayable ? this.reouvrir(maintenant) : RegleReouverture.Suite.ABANDON;
         }
      } else {
         return this.adresseSuivanteOu(RegleReouverture.Suite.INTROUVABLE);
      }
   }

   public final RegleReouverture.Suite apresFinDeFlux(long maintenant) {
      return this.reouvrir(maintenant);
   }

   public final RegleReouverture.Suite apresImageFigee(long maintenant) {
      return this.reouvrir(maintenant);
   }

   public final RegleReouverture.Suite apresSansLecture() {
      return this.adresseSuivanteOu(RegleReouverture.Suite.ABANDON);
   }

   /**
    * Returns null, meaning nothing to do, unless the position has stayed put for 5000 while
    * playing, ready and not suspended.
    */
   public final RegleReouverture.Suite controler(long maintenant, boolean enLecture, boolean pret, boolean suspendu, long position) {
      if (enLecture && pret && !suspendu) {
         // image figée : la position n'a pas bougé depuis au moins cinq secondes
         if (this.immobileDepuis >= 0L && position == this.positionVue) {
            // Example: position 100 seen at 0, still 100 at 1000 gives null; still 100 at 5000
            // triggers a reopen and restarts the timing.
            if (maintenant - this.immobileDepuis < 5000L) {
               return null;
            }

            this.immobileDepuis = -1L;
            return this.reouvrir(maintenant);
         }

         this.positionVue = position;
         this.immobileDepuis = maintenant;
         return null;
      }

      // Any call while not playing, not ready or suspended restarts the timer.
      this.immobileDepuis = -1L;
      return null;
   }

   public final int getAdresse() {
      return this.adresse;
   }

   public final int getReouvertures() {
      return this.reouvertures;
   }

   public final void nouvelleChaine(int adresses) {
      // Zero or negative counts become 1, so adresseSuivanteOu then always returns its fallback.
      this.nombreAdresses = Math.max(1, adresses);
      this.adresse = 0;
      this.reouvertures = 0;
      this.recentes.clear();
      this.positionVue = -1L;
      this.immobileDepuis = -1L;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marqueur) {
         this();
      }
   }

   public enum Suite {
      ROUVRIR,
      ADRESSE_SUIVANTE,
      REFUS,
      INTROUVABLE,
      ABANDON;

      private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

      public static EnumEntries getEntries() {
         return $ENTRIES;
      }
   }
}
