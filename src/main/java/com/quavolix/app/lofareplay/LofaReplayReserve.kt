/*
 * Shows or hides the waiting splash during a reconnection. The result is true only when the splash
 * has just been shown. It is false when the player is closed, when no reconnection is under way,
 * or when the block has ended.
 */
package com.quavolix.app.lofareplay

import android.os.SystemClock
import com.quavolix.app.i18n.Tr
import com.quavolix.app.vod.player.PreparingSplash

/** Affiche l'écran d'attente pendant une reconnexion, ou le retire
 *  quand le blocage cesse. */
internal fun LofaReplayLecteur.signalerBlocage(bloque: Boolean): Boolean {
  if (!lecteur.isOpen) return false
  return if (bloque) {
    if (!etatTampon.reconnexionEnCours(SystemClock.elapsedRealtime())) return false
    lecteur.splash?.show(Tr.t("Le fournisseur ne répond plus, nouvel essai en cours"))
    true
  } else {
    lecteur.splash?.hide()
    false
  }
}
