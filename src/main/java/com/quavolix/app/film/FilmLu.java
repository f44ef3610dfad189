/*
 * Holds one film row as read back: string identifiers and display fields, plus the two longs
 * sourceOrder and vuA. It has no behaviour beyond its getters.
 */
package com.quavolix.app.film;

public final class FilmLu {
   private final String id;
   private final String category;
   private final String name;
   private final String image;
   private final String stream;
   private final String ext;
   /**
    * vuA is declared after ext, but the constructor takes it as its last argument.
    */
   private final long vuA;
   private final String year;
   private final String rating;
   private final String added;
   private final String last;
   private final String cast;
   private final long sourceOrder;

   /**
    * The argument order differs from the field order: year comes right after ext, and sourceOrder
    * and vuA come last. Two adjacent long parameters can be swapped without a compile error.
    */
   public FilmLu(String id, String category, String name, String image, String stream, String ext, String year, String rating, String added, String last, String cast, long sourceOrder, long vuA) {
      this.id = id;
      this.category = category;
      this.name = name;
      this.image = image;
      this.stream = stream;
      this.ext = ext;
      this.year = year;
      this.rating = rating;
      this.added = added;
      this.last = last;
      this.cast = cast;
      this.sourceOrder = sourceOrder;
      this.vuA = vuA;
   }

   public final String getId() {
      return this.id;
   }

   public final String getCategory() {
      return this.category;
   }

   public final String getName() {
      return this.name;
   }

   public final String getImage() {
      return this.image;
   }

   public final String getStream() {
      return this.stream;
   }

   public final String getExt() {
      return this.ext;
   }

   public final String getYear() {
      return this.year;
   }

   public final String getRating() {
      return this.rating;
   }

   public final String getAdded() {
      return this.added;
   }

   public final String getLast() {
      return this.last;
   }

   public final String getCast() {
      return this.cast;
   }

   public final long getSourceOrder() {
      return this.sourceOrder;
   }

   public final long getVuA() {
      return this.vuA;
   }
}
