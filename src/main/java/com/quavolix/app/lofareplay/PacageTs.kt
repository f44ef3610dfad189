/*
 * Paces TS reads. doitPacer decides, with hysteresis, whether to slow reading, and the pause
 * functions turn a read size and a rate into a wait capped at PAUSE_MAX_MS.
 */
package com.quavolix.app.lofareplay

/**
 * Cadence de lecture des flux TS : quand pacer, et combien de temps
 * attendre entre deux lectures.
 */
object PacageTs {
  /** Tampon (s) à partir duquel le pacage démarre. */
  const val DEBUT_S = 150.0
  /** Tampon (s) sous lequel un pacage en cours s'arrête. */
  const val FIN_S = 90.0

  /** Sans mesure du tampon, pas de pacage ; en cours, le seuil de fin
   * s'applique, sinon celui de début. */
  fun doitPacer(bufferStockageS: Double?, enCours: Boolean,
    debutS: Double = DEBUT_S, finS: Double = FIN_S): Boolean = when {
    // Pacing starts at 150 s of buffer and stops only below 90 s. So 120 s keeps a running pacing
    // going but does not start a new one.
    bufferStockageS == null -> false
    enCours -> bufferStockageS >= finS
    else -> bufferStockageS >= debutS
  }

  /** Facteur appliqué au débit quand la première mesure est sous la
   * seconde. */
  const val FACTEUR_DISQUE_QUI_DESCEND = 1.2

  /** Borne haute des pauses. */
  const val PAUSE_MAX_MS = 400L

  fun facteurDebit(cibleBps: Double?, octetsLus: Double?): Double {
    if (cibleBps == null || octetsLus == null) return 1.0
    return if (cibleBps < octetsLus) FACTEUR_DISQUE_QUI_DESCEND else 1.0
  }

  /** Pause pour lire [octets] au débit donné multiplié par
   * [facteurDebit], moins [deLaFinMs], bornée à [PAUSE_MAX_MS]. */
  fun pauseCompenseeMs(octets: Int, compenserPour: Double?,
      deLaFinMs: Long, facteurDebit: Double): Long {
    // Uses the same formula as pauseMs, with the rate multiplied by facteurDebit and deLaFinMs
    // subtracted. For example, 1000 octets at 10000 with factor 1.2 give 83 ms, minus 30 gives 53.
    if (octets <= 0 || compenserPour == null || compenserPour < 1_000) return 0
    val along = (octets * 1000.0 / (compenserPour * facteurDebit)).toLong()
    return (along - deLaFinMs).coerceIn(0, PAUSE_MAX_MS)
  }

  /** Pause pour lire [octets] au débit donné, bornée à [PAUSE_MAX_MS] ;
   * aucune sous 1000 b/s. */
  fun pauseMs(octets: Int, bitrateBps: Double?): Long {
    // Rates below 1000 give no pause. For example, 100000 octets at 100000 give 1000 ms, which is
    // clamped to 400.
    if (octets <= 0 || bitrateBps == null || bitrateBps < 1_000) return 0
    val ms = (octets * 1000.0 / bitrateBps).toLong()
    return ms.coerceIn(0, PAUSE_MAX_MS)
  }
}
