/*
 * Lists the steps announced while a replay starts, each with its delay, and decides when a step is
 * redone and on which ticks the state is written.
 */
package com.quavolix.app.lofareplay

/** Étapes annoncées pendant la mise en route d'un replay. */
internal object EtapesReplay {

  /** Délai après lequel une étape non vérifiée est refaite. */
  const val RECONTROLE_MS = 60_000L

  /** Nombre de tics entre deux écritures de l'état. */
  const val ETAT_TOUS_LES_TICS = 150

  /** Délai entre la demande et l'attente des images. */
  internal const val ATTENTE_IMAGES_APRES_MS = 5000L

  fun aRefaire(termine: Boolean, verifie: Boolean, depuisMs: Long): Boolean =
    !termine || (!verifie && depuisMs >= RECONTROLE_MS)

  /**
   * A negative position is clamped to 0, so DEMANDE can come right after LIBERATION, with
   * ATTENTE_IMAGES 5_000 later.
   */
  fun annonces(position: Long): List<Annonce> {
    val positionReelle = position.coerceAtLeast(0L)
    return listOf(
      Annonce(0L, Etape.LIBERATION),
      Annonce(positionReelle, Etape.DEMANDE),
      Annonce(positionReelle + ATTENTE_IMAGES_APRES_MS, Etape.ATTENTE_IMAGES),
    )
  }

  /**
   * Tick 0 never writes; ticks 150, 300 and so on do.
   */
  fun etatEcrit(ticks: Int): Boolean = ticks > 0 && ticks % ETAT_TOUS_LES_TICS == 0

  data class Annonce(val apresMs: Long, val etape: Etape)

  enum class Etape { LIBERATION, DEMANDE, ATTENTE_IMAGES }
}
