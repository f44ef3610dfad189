/*
 * Turns playback errors into decisions. refusDuTampon finds a provider refusal in the cause chain,
 * abandonSurRefus ends playback on refusal codes, and conduiteApresErreur gathers the player's
 * state for DecisionLofa.conduite.
 */
package com.quavolix.app.lofareplay

import android.os.SystemClock
import androidx.media3.common.PlaybackException
import com.quavolix.app.playback.DerniereFermetureFlux
import com.quavolix.app.playback.PlaybackFailure
import com.quavolix.app.playback.TexteRefus
import com.quavolix.app.surveillance.RegleRefus

/** Le premier refus fournisseur trouvé dans la chaîne des causes de
 *  l'erreur, ou null. */
internal fun refusDuTampon(erreur: Throwable): RefusFournisseur? =
  generateSequence(erreur) { it.cause }.filterIsInstance<RefusFournisseur>().firstOrNull()

/** Sur un refus du fournisseur, montre l'échec et abandonne la lecture. */
internal fun LofaReplayLecteur.abandonSurRefus(erreur: PlaybackException, code: Int?): Boolean {
  // Returns false for non-refusal codes so the caller continues with its own handling. Returning
  // true means the failure has already been shown.
  if (!RegleRefus.estRefus(code)) return false
  // Le texte du refus, sinon le texte générique.
  lecteur.montrerEchec(erreur, TexteRefus.texte(
      code, DerniereFermetureFlux(activity).depuisMs(), TexteRefus.Lecture.REPLAY) ?: TexteRefus.autreLecture())
  return true
}

/** La conduite à tenir après une erreur de lecture, selon l'état
 *  courant du lecteur. */
internal fun LofaReplayLecteur.conduiteApresErreur(erreur: PlaybackException, code: Int?, autresLignes: Int): DecisionLofa.Conduite {
  // The search starts at erreur itself. A refusal anywhere in the cause chain counts as at least
  // one attempt in essais, and its retry delay is used only when PlaybackFailure gives none.
  val refusFournisseur = refusDuTampon(erreur)
  val aAfficheUneImage = sentinelle.aAfficheUneImage()
  return DecisionLofa.conduite(
    code = code,
    attenteAutorisee = aAfficheUneImage,
    rang = formeRetenue,
    delaiMs = SystemClock.elapsedRealtime() - derniereFermetureMs,
    nombreFormes = autresLignes,
    essais = if (refusFournisseur != null) maxOf(essaisLiberation, 1) else essaisLiberation,
    departDejaFait = repriseDepartFaite,
    // Une image déjà affichée, ou un flux déjà rouvert.
    relance = aAfficheUneImage || nombreOuvertures > 1,
    delaiSuite = PlaybackFailure.retryAfterMs(erreur)
      ?: refusFournisseur?.retryAfterMs,
  )
}
