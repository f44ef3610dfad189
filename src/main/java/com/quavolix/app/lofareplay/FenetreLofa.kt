/*
 * Maps playback positions, given as offsets from debutMs, onto absolute times and bounds them by
 * what is currently visible. dureeVisibleMs is the base: the window reaches the present minus
 * MARGE_DIRECT_MS, capped at the fixed end when one is known. cibleValideMs and decalageArrondiMs
 * clamp against it, while finAtteinte and rattrapeLeDirect work through heureDe. The companion
 * helpers work on raw times and need no instance.
 */
package com.quavolix.app.lofareplay

/**
 * Le replay LOFA vu comme une fenêtre ouverte sur le passé.
 *
 * La fenêtre part de [debutMs] et, tant qu'aucune fin fixe n'est connue, s'étend
 * jusqu'au présent moins une marge. Les positions sont des décalages depuis
 * [debutMs] ; les décalages demandés sont arrondis à la minute.
 */
internal class FenetreLofa(
  val debutMs: Long,
  private val finFixeMs: Long? = null,
  private val finPrevueMs: Long? = null,
) {

  /** Vrai tant qu'aucune fin fixe n'est connue. */
  val ouverte get() = finFixeMs == null

  /** Ramène une cible dans la partie visible, à [MARGE_FIN_MS] de son bord. */
  fun cibleValideMs(cibleMs: Long, maintenantMs: Long): Long =
    cibleMs.coerceIn(0L, (dureeVisibleMs(maintenantMs) - MARGE_FIN_MS).coerceAtLeast(0L))

  /**
   * Décalage arrondi à la minute la plus proche, borné par la dernière minute
   * pleine visible sans descendre sous [decalageMs].
   */
  fun decalageArrondiMs(positionMs: Long, maintenantMs: Long): Long = minOf(
    (positionMs.coerceAtLeast(0L) + 30_000L) / 60_000L * 60_000L,
    maxOf(
      (dureeVisibleMs(maintenantMs) - 60_000L).coerceAtLeast(0L) / 60_000L * 60_000L,
      decalageMs(positionMs),
    ),
  )

  /** Décalage arrondi à la minute inférieure. */
  fun decalageMs(positionMs: Long): Long =
    (positionMs.coerceAtLeast(0L) / 60_000L) * 60_000L

  /** Durée visible de la fenêtre à cet instant, jamais négative. */
  fun dureeVisibleMs(maintenantMs: Long): Long {
    // Example: with debutMs 1_000_000 and now 1_500_000 the result is 480_000; a finFixeMs of
    // 1_300_000 lowers it to 300_000. A window that began less than MARGE_DIRECT_MS ago shows 0.
    val ancreFuite = maintenantMs - debutMs - MARGE_DIRECT_MS
    return (finFixeMs?.let { minOf(it - debutMs, ancreFuite) } ?: ancreFuite).coerceAtLeast(0L)
  }

  /**
   * Vrai quand la position approche la fin fixe ; avec [avecPrevisionSaturation],
   * aussi quand elle approche la fin prévue. Toujours faux sans fin fixe.
   */
  fun finAtteinte(positionMs: Long, avecPrevisionSaturation: Boolean = false): Boolean {
    // The fixed end is tested first. finPrevueMs only matters with avecPrevisionSaturation and
    // falls back to the fixed end. Example: a fixed end of 1_000_000 counts as reached from
    // absolute time 970_000.
    val finPrevueCalculee = finFixeMs ?: return false
    val heure = heureDe(positionMs)
    if (heure >= finPrevueCalculee - FIN_FLUX_MS) {
      return true
    }
    return avecPrevisionSaturation &&
      heure >= (finPrevueMs ?: finPrevueCalculee) - MARGE_FIN_PREVUE_MS
  }

  /** Fin à demander : la fin fixe ou celle donnée, au moins une minute après la position. */
  fun finDemandeeMs(finPrevueCalculee: Long, minimumVersImmuable: Long): Long =
    maxOf(
      finFixeMs ?: finPrevueCalculee,
      debutMs + minimumVersImmuable + 60_000L,
    )

  /** L'instant absolu couvert par cette position. */
  fun heureDe(positionMs: Long): Long = debutMs + positionMs

  /** Vrai quand une fenêtre ouverte lit à moins de [PROCHE_DIRECT_MS] du présent. */
  fun rattrapeLeDirect(positionMs: Long, maintenantMs: Long): Boolean =
    ouverte && maintenantMs - heureDe(positionMs) < PROCHE_DIRECT_MS

  /**
   * Example for finProlongee: an end of 1_000_000, an extension of 300_000 and a maximum of
   * 1_200_000 give 1_080_000. When the maximum minus the margin is below the current end, the end
   * stays put. Example for decalageSuivante: a target 150_000 after the start with now 130_000
   * after it gives min(120_000, 60_000) = 60_000.
   */
  companion object {
    internal const val FIN_FLUX_MS = 30_000L

    /**
     * Subtracted from now in dureeVisibleMs, so the visible part always stays behind the present.
     */
    internal const val MARGE_DIRECT_MS = 20_000L

    internal const val MARGE_FIN_MS = 2_000L

    internal const val MARGE_FIN_PREVUE_MS = 120_000L

    internal const val PROCHE_DIRECT_MS = 120_000L

    /** Prolonge une fin sans la mener à moins de [MARGE_FIN_PREVUE_MS] du maximum, ni la reculer. */
    fun finProlongee(finActuelleMs: Long, prolongationMs: Long, maxFinMs: Long): Long =
      maxOf(finActuelleMs, minOf(finActuelleMs + prolongationMs, maxFinMs - MARGE_FIN_PREVUE_MS))

    /**
     * Décalage à la minute inférieure pour une heure cible, sans dépasser la
     * dernière minute pleine avant le présent.
     */
    fun decalageSuivante(heureCibleMs: Long, debutMs: Long, maintenantMs: Long): Long =
      minOf(
        ((heureCibleMs - debutMs).coerceAtLeast(0L) / 60_000L) * 60_000L,
        ((maintenantMs - debutMs - 60_000L).coerceAtLeast(0L)) / 60_000L * 60_000L,
      )
  }
}
