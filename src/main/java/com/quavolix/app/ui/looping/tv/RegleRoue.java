/*
 * Holds stateless geometry and timing rules for the channel wheel, used through the singleton. A
 * row's signed distance from the centre becomes a rotation angle, a point on a circle of the given
 * radius, and an opacity. Other helpers map channels to recycled slots, clamp indices, speed up
 * key repeat and pick the channel indices inside the visible window.
 */
package com.quavolix.app.ui.looping.tv;

import kotlin.ranges.IntRange;
import unnamed.MathUtils;

public final class RegleRoue {

  public static final RegleRoue INSTANCE = new RegleRoue();

  private RegleRoue() {}

  public static final int LIGNES = 11;

  public static final float RAYON_SUR_720 = 990.0f;

  public static final float PAS_DEGRES = 4.3f;

  public static final int DESSUS = 2;

  public static final int DESSOUS = 3;

  private static final float[] DESSUS_OPACITES  = {0f, 0.78f, 0.46f, 0f};
  private static final float[] DESSOUS_OPACITES = {0f, 0.78f, 0.52f, 0.28f, 0f};

  public static final int DEMI_FENETRE = 4;

  public static final int SAUT_DE_PAGE = 7;

  public final float rayon(int longueurLigne) {
    return longueurLigne * RAYON_SUR_720 / 720f;
  }

  public final float opacite(float delta) {
    float[] courbe = (delta < 0f) ? DESSUS_OPACITES : DESSOUS_OPACITES;
    float loin = Math.abs(delta);
    if (loin >= courbe.length - 1) return 0f;
    int pas = (int) Math.floor(loin);
    // Linear interpolation between table entries, with the shorter table used for rows above
    // (negative delta); for example 1.5 below gives 0.78 + (0.52 - 0.78) * 0.5 = 0.65.
    float opacite = courbe[pas] + (courbe[pas + 1] - courbe[pas]) * (loin - pas);
    float centre = 0.6f;
    // Within 0.6 of the centre the opacity is scaled by (loin / 0.6) squared, so the centred row
    // comes out fully transparent.
    if (loin < centre) {
      float graduel = loin / centre;
      opacite = opacite * graduel * graduel;
    }
    return opacite;
  }

  public final float decalageX(float rayon, float angleDegres) {
    // Zero at the centre, growing with 1 - cos, so rows swing left as they turn away from the
    // centre.
    return -rayon * (1f - (float) Math.cos(Math.toRadians(angleDegres)));
  }

  public final float decalageY(float rayon, float angleDegres) {
    return rayon * (float) Math.sin(Math.toRadians(angleDegres));
  }

  public final float angle(float delta) {
    return delta * PAS_DEGRES;
  }

  // Slot index for a channel, always in [0, LIGNES).
  public final int ligne(int canal) {
    int reste = canal % LIGNES;
    // Java's remainder keeps the sign, so canal -1 gives -1 and is shifted to slot 10.
    return (reste < 0) ? reste + LIGNES : reste;
  }

  public final int borner(int rang, int total) {
    if (total <= 0) return 0;
    return MathUtils.clamp(rang, 0, total - 1);
  }

  public final int pas(int repeat) {
    if (repeat >= 30) return 8;
    if (repeat >= 12) return 3;
    return 1;
  }

  public final IntRange presentes(float position, int total) {
    if (total <= 0) return IntRange.Companion.getEMPTY();
    // The window spans DEMI_FENETRE plus half a row on each side: position 5.3 gives ceil(0.8) = 1
    // to floor(9.8) = 9. It never covers more than 10 indices, so no two channels in view share
    // one of the 11 slots.
    int debut = Math.max((int) Math.ceil(position - DEMI_FENETRE - 0.5f), 0);
    int fin = Math.min((int) Math.floor(position + DEMI_FENETRE + 0.5f), total - 1);
    return new IntRange(debut, fin);
  }
}
