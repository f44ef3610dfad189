/*
 * Lists packet kinds, each with a fixed display label returned by getTexte; getEntries returns a
 * list built once from values().
 */
package com.quavolix.app.moteur2;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

public enum NaturePaquet {
   IMAGE("image"),
   SON("son et autres pistes du départ"),
   TABLES("tables"),
   BOURRAGE("bourrage"),
   NOUVELLES_PISTES("nouvelles pistes");

   /**
    * Built once at class load, so getEntries always returns the same object.
    */
   private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());
   private final String texte;

   private NaturePaquet(String texte) {
      this.texte = texte;
   }

   public static EnumEntries getEntries() {
      return $ENTRIES;
   }

   public final String getTexte() {
      return this.texte;
   }
}
