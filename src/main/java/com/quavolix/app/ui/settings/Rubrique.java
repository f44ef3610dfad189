/*
 * An immutable description of one settings category: icon text, title, subtitle, icon shape,
 * colour, a callback for its summary line and one for its content. The nine-argument constructor
 * fills the optional parts from bits in defaults, then delegates to the main constructor.
 */
package com.quavolix.app.ui.settings;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ResumeCallback;

public final class Rubrique {
   private final String icon;
   private final String title;
   private final String subtitle;
   private final IconeReglage.Forme forme;
   private final int couleur;
   private final Function1 resume;
   private final Function1 contenu;

   public Rubrique(String icon, String title, String subtitle, IconeReglage.Forme forme, int couleur, Function1 resume, Function1 contenu) {
      this.icon = icon;
      this.title = title;
      this.subtitle = subtitle;
      this.forme = forme;
      this.couleur = couleur;
      this.resume = resume;
      this.contenu = contenu;
   }

   // Default summary: the subtitle itself.
   private static final String _init_$lambda$0(String subtitle, SettingsPage page) {
      return subtitle;
   }

   /**
    * Returns the subtitle unchanged and ignores the page argument.
    */
   public static String resumeFixe(SettingsPage page, String subtitle) {
      return _init_$lambda$0(subtitle, page);
   }

   public Rubrique(String icon, String title, String subtitle, IconeReglage.Forme forme, int couleur, Function1 resume, Function1 contenu, int defaults, DefaultConstructorMarker marker) {
      // Mask 8 selects the ENGRENAGE shape, 16 selects the fixed colour -7829368, and 32 selects a
      // ResumeCallback built from the subtitle. For example, defaults 40 replaces the shape and
      // the summary but keeps couleur.
      this(icon, title, subtitle, (defaults & 8) != 0 ? IconeReglage.Forme.ENGRENAGE : forme,
            (defaults & 16) != 0 ? -7829368 : couleur,
            (defaults & 32) != 0 ? new ResumeCallback(subtitle, (byte)7) : resume, contenu);
   }

   public final String getIcon() {
      return this.icon;
   }

   public final String getTitle() {
      return this.title;
   }

   public final String getSubtitle() {
      return this.subtitle;
   }

   public final IconeReglage.Forme getForme() {
      return this.forme;
   }

   public final int getCouleur() {
      return this.couleur;
   }

   public final Function1 getResume() {
      return this.resume;
   }

   public final Function1 getContenu() {
      return this.contenu;
   }
}
