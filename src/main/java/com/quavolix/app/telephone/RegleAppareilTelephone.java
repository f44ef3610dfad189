/*
 * Pure rules with no Android dependencies. estTelephone classifies the device from three facts,
 * and ecran maps that result, together with a permission flag, to one of two home screens.
 */
package com.quavolix.app.telephone;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class RegleAppareilTelephone {

  public static final RegleAppareilTelephone INSTANCE = new RegleAppareilTelephone();

    private RegleAppareilTelephone() { }

  /** Plus petite largeur (dp) à partir de laquelle l'écran compte comme tablette. */
  public static final int LARGEUR_TABLETTE_DP = 600;

  /** Écran à brancher pour un état donné de l'appareil. */
  public enum Ecran {
    TELEPHONE,
    PRINCIPAL;

    /**
     * The list is built once from values() and the same instance is returned on every call.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
      return ENTRIES;
    }
  }

  /**
   * Fonction pure : l'appareil est-il un téléphone ? On exige tout à la fois : pas de mode
   * téléviseur, un écran tactile, et une plus petite largeur entre 1 dp et le palier tablette.
   */
  public boolean estTelephone(boolean modeTele, boolean tactile,
                              int largeurEcranDp) {
    // For example, 360 dp gives true and 600 dp gives false, since the tablet threshold is
    // excluded. A width of 0 also gives false, so a configuration with an undefined smallest width
    // is never treated as a phone.
    return !modeTele
      && tactile
      && largeurEcranDp >= 1
      && largeurEcranDp < LARGEUR_TABLETTE_DP;
  }

  /**
   * @param telephone l'appareil est reconnu comme téléphone
   * @param autorise l'interface téléphone est permise
   * @return l'écran à brancher pour ce contexte
   */
  public Ecran ecran(boolean telephone, boolean autorise) {
    // Both conditions must hold. If the device is a phone but the interface is not allowed, or the
    // interface is allowed on a non-phone, the result is PRINCIPAL.
    if (telephone && autorise) return Ecran.TELEPHONE;
    return Ecran.PRINCIPAL;
  }
}
