/*
 * Identifies a film's container format from the first bytes of its data by testing known
 * signatures in a fixed order; the first match wins. The public entry point clamps the usable byte
 * count once, then passes that count to small helpers that compare bytes at a given offset. No
 * helper ever reads past that count.
 */
package com.quavolix.app.lofavod

/**
 * Reconnaissance du conteneur d'un film à partir de ses premiers octets, sans aucun outil.
 * Ce module se limite à l'identification — jamais à dire si un film est lisible ou non.
 */
object ConteneurFilm {

    /** Nombre d'octets du début d'un film utiles à la reconnaissance de son conteneur. */
    const val OCTETS_UTILES = 192

    /**
     * The disponibles parameter allows a partly filled buffer; clamping it to octets.size means a
     * count larger than the array cannot cause reads beyond it.
     */
    fun reconnaitre(octets: ByteArray, disponibles: Int = octets.size): Conteneur {
        val n = disponibles.coerceAtMost(octets.size)

        // Bytes 4 to 7 between the two tags are not checked, so any value there is accepted.
        if (reconnaitreAscii(n, octets, 0, "RIFF") && reconnaitreAscii(n, octets, 8, "AVI ")) {
            return Conteneur.AVI
        }
        if (reconnaitreOctets(n, octets, 0, 0x1A, 0x45, 0xDF, 0xA3)) {
            // The EBML signature is shared by both formats; finding "webm" anywhere in the first n
            // bytes is what selects WEBM, otherwise MKV.
            return if (contient(octets, n, "webm")) Conteneur.WEBM else Conteneur.MKV
        }
        // All these tags are tested at offset 4, after the 4-byte box size, so the first 4 bytes
        // may hold any value.
        if (reconnaitreAscii(n, octets, 4, "ftyp") ||
            reconnaitreAscii(n, octets, 4, "moov") ||
            reconnaitreAscii(n, octets, 4, "mdat") ||
            reconnaitreAscii(n, octets, 4, "free") ||
            reconnaitreAscii(n, octets, 4, "skip") ||
            reconnaitreAscii(n, octets, 4, "wide")
        ) {
            return Conteneur.MP4
        }
        // Octet de synchronisation 0x47 au début de deux paquets TS de 188 octets.
        if (reconnaitreOctets(n, octets, 0, 0x47) && n > 188 &&
            reconnaitreOctets(n, octets, 188, 0x47)) {
            return Conteneur.TS
        }
        // This is the MPEG program stream pack start code.
        if (reconnaitreOctets(n, octets, 0, 0x00, 0x00, 0x01, 0xBA)) return Conteneur.PS
        if (reconnaitreAscii(n, octets, 0, "FLV")) return Conteneur.FLV
        if (reconnaitreAscii(n, octets, 0, "OggS")) return Conteneur.OGG
        if (reconnaitreOctets(n, octets, 0, 0x30, 0x26, 0xB2, 0x75, 0x8E, 0x66, 0xCF, 0x11)) {
            return Conteneur.ASF
        }
        // This matches either an ID3 tag or an MPEG audio frame sync: 0xFF followed by a byte
        // whose top three bits are all set, for example 0xFF 0xFB.
        if (reconnaitreAscii(n, octets, 0, "ID3") ||
            (n >= 2 && (octets[0].toInt() and 0xFF) == 0xFF && (octets[1].toInt() and 0xE0) == 0xE0)
        ) {
            return Conteneur.MP3
        }
        // This is also the result when n is 0, because every helper then returns false.
        return Conteneur.INCONNU
    }

    private fun reconnaitreOctets(disponibles: Int, octets: ByteArray, decalage: Int, vararg attendus: Int): Boolean {
        // Returning false here, instead of reading, keeps a short buffer from matching or
        // throwing.
        if (decalage + attendus.size > disponibles) return false
        // Masking with 0xFF turns a signed byte such as -33 into 223, so it compares correctly
        // with values like 0xDF.
        return attendus.indices.all { (octets[decalage + it].toInt() and 0xFF) == attendus[it] }
    }

    private fun reconnaitreAscii(disponibles: Int, octets: ByteArray, decalage: Int, texte: String): Boolean {
        if (decalage + texte.length > disponibles) return false
        // Each character's code is truncated to a byte, so only single-byte (ASCII) text compares
        // correctly.
        return texte.indices.all { octets[decalage + it] == texte[it].code.toByte() }
    }

    /** Contient-il ce texte, n'importe où dans les n premiers octets. */
    private fun contient(octets: ByteArray, n: Int, aiguille: String): Boolean {
        val motif = aiguille.toByteArray()
        // Starts run from 0 to n - motif.size inclusive; for n = 192 and "webm" that is 0..188,
        // and when n is shorter than the pattern the range is empty.
        for (depart in 0..<(n - motif.size).coerceAtLeast(-1) + 1) {
            if ((motif.indices).all { octets[depart + it] == motif[it] }) return true
        }
        return false
    }
}
