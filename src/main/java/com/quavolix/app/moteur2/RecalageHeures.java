/*
 * Rewrites the 33-bit PTS/DTS timestamps of 188-byte MPEG transport stream packets so time stays
 * continuous when the source clock jumps. paquet is called per packet, in stream order, on one
 * instance. It parses the TS and PES headers and tracks the timestamps of one reference PID. When
 * that PID jumps by more than half a second, it computes an offset placing the new timestamps one
 * frame after the last old one, then adds that offset to later timestamps modulo 2^33, briefly
 * keeping the previous offset for packets still on the old clock.
 */
package com.quavolix.app.moteur2;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class RecalageHeures {
   /**
    * Thresholds in 90 kHz PES clock ticks: 45000 is half a second, 270000 three seconds.
    */
   private static final long DEMI_SECONDE = 45000L;
   private static final long DEUX_SECONDES = 180000L;
   public static final RecalageHeures.Companion Companion = new RecalageHeures.Companion((DefaultConstructorMarker)null);
   /**
    * Starting frame spacing of the reference PID, 3600 ticks or 40 ms, replaced by any measured
    * step between 900 and 9000 ticks.
    */
   private static final long DUREE_IMAGE_DEPART = 3600L;
   private static final long MODULO = 8589934592L;
   private static final int PAQUET = 188;
   private static final long TROIS_SECONDES = 270000L;
   /**
    * State of the last rupture: ancienDecalage and ancienRef are the offset and reference
    * timestamp before the jump, nouveauRef the first timestamp after it; -1 means unset.
    */
   private long ancienDecalage;
   private long ancienRef = -1L;
   private long decalage;
   private long dernierRef = -1L;
   private long dureeImage = 3600L;
   private long nouveauRef = -1L;
   private int pidReference = -1;
   private boolean referenceImage;
   private boolean rupture;

   /**
    * Precondition: donnees holds a full 188-byte packet from debut, since headers are read up to
    * debut+187 without checking the array length. Returns true only for the packet that starts a
    * new rupture; timestamps may be rewritten in place either way.
    */
   public final boolean paquet(byte[] donnees, int debut) {
      donnees.getClass();
      RecalageHeures.Companion companion = Companion;
      int indexPid = debut + 1;
      // seuls les paquets qui ouvrent une charge utile portent un en-tête PES
      if ((companion.octet(donnees, indexPid) & 0x40) == 0) {
         return false;
      }
      int charge = companion.debutCharge(donnees, debut);
      int fin = debut + 188;
      if (charge >= 0) {
         // Offsets from the PES start: stream id at +3, flags at +6 and +7, header length at +8,
         // PTS at +9 and DTS at +14, each 5 bytes long.
         int indexDts = charge + 14;
         // préfixe 00 00 01 puis marqueur '10' de l'en-tête PES optionnel
         if (indexDts <= fin && (companion.octet(donnees, charge) == 0 && companion.octet(donnees, charge + 1) == 0
               && companion.octet(donnees, charge + 2) == 1) && (companion.octet(donnees, charge + 6) & 0xc0) == 128) {
            int indexDrapeaux = charge + 7;
            if ((0x80 & companion.octet(donnees, indexDrapeaux)) != 0) {
               int indexPts = charge + 9;
               if (companion.octet(donnees, charge + 8) + indexPts > fin) {
                  return false;
               }

               // DTS needs both flag bits and 5 bytes of room; when present it, rather than PTS,
               // is the timestamp tracked.
               boolean avecDts = (companion.octet(donnees, indexDrapeaux) & 0xc0) == 192 && charge + 19 <= fin;
               long pts = companion.lireTemps(donnees, indexPts);
               long dts;
               if (avecDts) {
                  dts = companion.lireTemps(donnees, indexDts);
               } else {
                  dts = -1L;
               }

               long temps;
               if (avecDts) {
                  temps = dts;
               } else {
                  temps = pts;
               }

               int pid = (companion.octet(donnees, indexPid) & 0x1f) << 8 | companion.octet(donnees, debut + 2);
               int flux = companion.octet(donnees, charge + 3);
               // la vidéo sert de référence ; à défaut, le premier flux audio
               if (224 <= flux && flux < 240 && !this.referenceImage) {
                  this.referenceImage = true;
                  this.pidReference = pid;
                  // Clearing dernierRef stops the first video timestamp from being compared with
                  // an audio reference that may have been used before it.
                  this.dernierRef = -1L;
               } else if (!this.referenceImage && this.pidReference < 0 && (192 <= flux && flux < 224 || flux == 189)) {
                  this.pidReference = pid;
               }

               boolean nouvelleRupture;
               if (pid == this.pidReference) {
                  long dernierRef = this.dernierRef;
                  if (dernierRef >= 0L) {
                     // Signed difference that survives the 2^33 wrap, so a step across the wrap is
                     // not mistaken for a jump.
                     long ecart = companion.ecart33(temps, dernierRef);
                     // un saut de plus d'une demi-seconde est une rupture de l'horloge
                     if (ecart < -45000L || ecart > 45000L) {
                        this.ancienDecalage = this.decalage;
                        this.ancienRef = this.dernierRef;
                        this.nouveauRef = temps;
                        // Example: dernierRef 1,000,000, old offset 0, frame spacing 3600 and a
                        // new timestamp 5,000,000 give offset -3,996,400, so that packet is
                        // rewritten to 1,003,600, one frame after the last old timestamp.
                        this.decalage = companion.ecart33(this.ancienRef + this.ancienDecalage + this.dureeImage, temps);
                        this.rupture = true;
                        nouvelleRupture = true;
                     } else {
                        // Only steps of 900 to 9000 ticks update the frame spacing; backward or
                        // larger steps leave it alone.
                        if (900L <= ecart && ecart < 9001L) {
                           this.dureeImage = ecart;
                        }
                        nouvelleRupture = false;
                     }
                  } else {
                     nouvelleRupture = false;
                  }
                  this.dernierRef = temps;
               } else {
                  nouvelleRupture = false;
               }

               long decalage = this.decalage;
               // juste après une rupture, un paquet encore proche de l'ancienne horloge garde l'ancien décalage
               if (this.rupture && this.ancienRef >= 0L) {
                  long dernierRef = this.dernierRef;
                  // Example: after a jump from ancienRef 1,000,000 to nouveauRef 5,000,000, an
                  // audio packet stamped 1,010,000 while dernierRef is 5,036,000 is nearer the old
                  // clock, so it gets the old offset; once dernierRef is 270000 ticks past
                  // nouveauRef, every packet gets the new one.
                  if (dernierRef >= 0L && (companion.ecart33(dernierRef, this.nouveauRef) < 270000L
                        && Math.abs(companion.ecart33(temps, this.ancienRef))
                        < Math.abs(companion.ecart33(temps, this.dernierRef)))) {
                     decalage = this.ancienDecalage;
                  }
               }

               if (decalage != 0L) {
                  companion.ecrireTemps(donnees, indexPts, companion.sur33(pts + decalage));
                  if (avecDts) {
                     companion.ecrireTemps(donnees, indexDts, companion.sur33(dts + decalage));
                  }
               }

               return nouvelleRupture;
            }
         }
      }

      return false;
   }

   public static final class Companion {
      private Companion() {
      }

      public Companion(DefaultConstructorMarker marqueur) {
         this();
      }

      /**
       * Reads adaptation_field_control: bit 0x10 means a payload is present, 0x20 an adaptation
       * field whose length byte at debut+4 is skipped along with the field.
       */
      private final int debutCharge(byte[] donnees, int debut) {
         int controle = this.octet(donnees, debut + 3);
         if ((controle & 16) == 0) {
            return -1;
         } else {
            int adaptation;
            if ((controle & 32) != 0) {
               adaptation = this.octet(donnees, debut + 4) + 1;
            } else {
               adaptation = 0;
            }

            controle = debut + 4 + adaptation;
            if (controle >= debut + 188) {
               controle = -1;
            }

            return controle;
         }
      }

      // écrit un horodatage 33 bits au format PES, en gardant les 4 bits hauts du premier octet
      private final void ecrireTemps(byte[] donnees, int index, long valeur) {
         // Places bits 32-30 in byte 0 and splits 29-15 and 14-0 over two bytes each, with the
         // marker bit of bytes 0, 2 and 4 set to 1; the exact inverse of lireTemps.
         donnees[index] = (byte) (this.octet(donnees, index) & 0xf0 | (int) (valeur >> 30 & 7L) << 1 | 1);
         donnees[index + 1] = (byte) (int) (valeur >> 22);
         donnees[index + 2] = (byte) ((int) (valeur >> 15 & 0x7fL) << 1 | 1);
         donnees[index + 3] = (byte) (int) (valeur >> 7);
         donnees[index + 4] = (byte) ((int) (valeur & 0x7fL) << 1 | 1);
      }

      private final int octet(byte[] donnees, int index) {
         return donnees[index] & 255;
      }

      private final long sur33(long valeur) {
         return (valeur % 8589934592L + 8589934592L) % 8589934592L;
      }

      public final long ecart33(long temps, long ref) {
         long ecart = this.sur33(temps - ref);
         temps = ecart;
         // Maps [0, 2^33) to [-2^32, 2^32): temps 100 against ref 2^33 - 100 gives 200, not a huge
         // negative.
         if (ecart >= 4294967296L) {
            temps = ecart - 8589934592L;
         }

         return temps;
      }

      public final long lireTemps(byte[] donnees, int index) {
         donnees.getClass();
         long hauts = (long)(this.octet(donnees, index) >> 1 & 7) << 30;
         long octet1 = (long)this.octet(donnees, index + 1);
         long octet2 = (long)(this.octet(donnees, index + 2) >> 1 & 127);
         long octet3 = (long)this.octet(donnees, index + 3);
         return (long)(this.octet(donnees, index + 4) >> 1 & 127) | hauts | octet1 << 22 | octet2 << 15 | octet3 << 7;
      }
   }
}
