/*
 * Reads the PID and PCR of 188-byte TS packets and compares PCR values across the wrap of their
 * 33-bit base. pcr reads up to byte 11 after offset without checking bounds, so callers must pass
 * a whole packet.
 */
package com.quavolix.app.lofareplay

/**
 * Lecture minimale des paquets TS : PID et PCR.
 */
object PaquetTs {
  const val TAILLE = 188
  const val SYNCHRO: Byte = 0x47
  /** Cadence de l'horloge PCR TS : 27 MHz. */
  const val HORLOGE_HZ = 27_000_000.0
  /** Période du PCR : base sur 33 bits, multipliée par 300. */
  const val TOUR_PCR = (1L shl 33) * 300L
  /** L'écart signé entre deux PCR, ramené à moins d'un demi-tour de
   * part et d'autre de zéro. */
  fun diff(a: Long, b: Long): Long {
    // Kotlin's % keeps the sign of a-b. For example, a = 10 and b = TOUR_PCR - 10 give 20 -
    // TOUR_PCR, which is shifted back to 20.
    var d = (a - b) % TOUR_PCR
    if (d > TOUR_PCR / 2) d -= TOUR_PCR
    return if (d <= -TOUR_PCR / 2) d + TOUR_PCR else d
  }

  /** Le PID d'un paquet qui débute à [offset] d'[octets] : 13 bits des
   * octets 1 et 2. */
  fun pid(octets: ByteArray, offset: Int = 0): Int =
    (octets[offset + 1].toInt() and 0x1F shl 8) or (octets[offset + 2].toInt() and 0xFF)

  /** Le PCR du paquet, ou -1 si le paquet n'en a pas. */
  fun pcr(octets: ByteArray, offset: Int = 0): Long {
    // Adaptation field control values 2 and 3 mean an adaptation field is present.
    val afc = (octets[offset + 3].toInt() shr 4) and 3
    if (afc < 2) return -1L
    // Champ d'adaptation assez long et drapeau PCR levé.
    if (octets[offset + 4].toInt() and 0xFF < 7) return -1L
    val flags = octets[offset + 5].toInt()
    if (flags and 0x10 == 0) return -1L
    // The 33-bit base is bytes 6 to 9 in full plus the top bit of byte 10. The 9-bit extension is
    // the low bit of byte 10 followed by byte 11.
    val base = (octets[offset + 6].toLong() and 0xFF shl 25) or
      (octets[offset + 7].toLong() and 0xFF shl 17) or
      (octets[offset + 8].toLong() and 0xFF shl 9) or
      (octets[offset + 9].toLong() and 0xFF shl 1) or
      (octets[offset + 10].toLong() and 0xFF shr 7)
    val ext = (octets[offset + 10].toLong() and 1L shl 8) or
      (octets[offset + 11].toLong() and 0xFF)
    return base * 300 + ext
  }

  /** Un PCR en secondes. */
  fun secondes(pcr: Long): Double = pcr / HORLOGE_HZ
}
