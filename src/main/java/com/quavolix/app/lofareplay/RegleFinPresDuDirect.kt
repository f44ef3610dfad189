/*
 * Decides, near the live edge, whether to end, wait or reopen. The when tests its branches in
 * order, so the ending rules win over the reopening ones.
 */
package com.quavolix.app.lofareplay

/**
 * Près du direct, décide s'il faut finir, attendre ou rouvrir le flux.
 */
object RegleFinPresDuDirect {
  enum class Suite { FINIR, ATTENDRE, ROUVRIR }

  /**
   * @param peutBouger faux : on finit.
   * @param pireDepuisQuitMs sous [Seuils.nouveauMinS], on finit aussi.
   * @param retardMs comparé à [Seuils.urgenceS] et [Seuils.rouvrirSousS].
   * @param attenteQuitMs l'attente déjà écoulée, comparée à
   *   [Seuils.attenteMinMs].
   */
  fun suite(
    peutBouger: Boolean,
    pireDepuisQuitMs: Double?,
    retardMs: Double,
    attenteQuitMs: Long,
    seuils: Seuils = Seuils(),
  ): Suite = when {
    // For example, with default thresholds, peutBouger true, no pireDepuisQuitMs and retardMs 40:
    // a wait of 35000 ms reopens, while a wait of 10000 ms keeps waiting.
    !peutBouger -> Suite.FINIR
    pireDepuisQuitMs != null && pireDepuisQuitMs < seuils.nouveauMinS -> Suite.FINIR
    // Au plus près, on rouvre sans attendre.
    retardMs <= seuils.urgenceS -> Suite.ROUVRIR
    // Assez près et assez attendu : on rouvre.
    retardMs <= seuils.rouvrirSousS && attenteQuitMs >= seuils.attenteMinMs -> Suite.ROUVRIR
    else -> Suite.ATTENDRE
  }

  /** Seuils en secondes, sauf [attenteMinMs] en millisecondes. */
  class Seuils(
    val rouvrirSousS: Double = 60.0,
    val urgenceS: Double = 15.0,
    val attenteMinMs: Long = 30_000L,
    val nouveauMinS: Double = 10.0,
  )
}
