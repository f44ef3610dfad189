/*
 * Pure decision helpers for refreshing catalog lists: they take flags and ages computed by the
 * caller and return booleans, without touching files or the network. fichierValable is the shared
 * freshness test on which aTelecharger and resteAEnregistrer build.
 */
package com.quavolix.app.chargement;

import unnamed.StringUtils;
import unnamed.EqualsUtil;

/** Logique pure de rafraîchissement : quand retélécharger une liste du catalogue. */
public final class RegleChargement {

  /** Nombre maximum d'entrées d'une liste « nouveautés » stockée. */
  public static final int NOUVEAUTES_MAX = 200;

  /** Durée de validité d'une liste du catalogue téléchargée : 24 h. */
  public static final long FICHIER_VALABLE_MS = 24L * 60L * 60L * 1000L;

  /** Singleton des fonctions de rafraîchissement (`RegleChargement.INSTANCE`). */
  public static final RegleChargement INSTANCE = new RegleChargement();

  private RegleChargement() {
  }

  /** Les trois listes du catalogue. */
  public enum Liste {
    TV("tv"),
    FILMS("films"),
    SERIES("series");

    private final String cle;

    Liste(String cle) {
      this.cle = cle;
    }

    public final String getCle() {
      return cle;
    }
  }

  /** Faut-il retélécharger une liste ? Oui si l'utilisateur le demande ou si sa copie est périmée. */
  public static final boolean aTelecharger(boolean utilisateur, boolean existe,
      long ageMs) {
    // A forced refresh always wins; otherwise a missing file or one aged 25 h is downloaded, while
    // one aged 23 h is not.
    return utilisateur || !fichierValable(existe, ageMs);
  }

  /** Le fichier existe et n'a pas dépassé {@link #FICHIER_VALABLE_MS}. Âge négatif = périmé. */
  public static final boolean fichierValable(boolean existe, long ageMs) {
    // The upper bound is exclusive: an age of exactly 86 400 000 ms is already stale.
    return existe && 0L <= ageMs && ageMs < FICHIER_VALABLE_MS;
  }

  /** Le tag précédent est connu, non vide et égal au courant, et le code est positif. */
  public static final boolean inchangee(String precedent, String courant, int codeReponse) {
    // A non-positive code or an unknown previous tag always reports a change, whatever courant
    // holds.
    return !(codeReponse <= 0 || precedent == null || StringUtils.isBlank(precedent))
        && EqualsUtil.areEqual(precedent, courant);
  }

  /** L'instantané est-il absent (jamais rempli) ? */
  public static final boolean premierRemplissage(long instantaneMs) {
    return instantaneMs == 0L;
  }

  /** Reste-t-il à enregistrer ? Seulement si le dernier drapeau est posé et que le fichier est valable. */
  public static final boolean resteAEnregistrer(boolean reconstruite, long ancienMs, boolean periodeEcoulee) {
    // reconstruite is passed as the existence flag of fichierValable, so with periodeEcoulee true
    // and ancienMs of 1 h this returns true only when reconstruite is true.
    return periodeEcoulee && fichierValable(reconstruite, ancienMs);
  }
}
