/*
 * Accumulates incoming bytes into one reused 188-byte buffer and hands each packet to the callback
 * only once the next byte is a 0x47 sync, resynchronising through recaler when it is not.
 * terminer, and reinitialiser through it, flush a packet that is full but still unconfirmed, then
 * reset the count. The callback always receives the same array, which later bytes overwrite.
 */
package com.quavolix.app.lofareplay

/**
 * Recale un flux d'octets quelconque sur des paquets TS alignés. Le flux du service peut
 * démarrer en plein milieu d'un paquet de 188 octets, de sorte que tout ce qui suit se
 * trouve décalé : le démuxeur ne voit plus de TS et n'émet rien.
 *
 * Le repère est l'octet de sync 0x47, présent à chaque frontière. Un paquet n'est remis
 * qu'une fois suivi d'un autre sync (deux syncs à 188 octets d'intervalle), ce qui évite
 * de se caler sur un 0x47 fortuit dans une charge utile.
 */
class AlignementTs {
    // Paquet TS de 188 octets en cours de remplissage.
    private val paquet = ByteArray(188)
    /**
     * Number of bytes held in paquet, from 0 to 188; 188 means a full packet waiting for the next
     * byte to confirm it.
     */
    private var n = 0

    fun alimenter(tampon: ByteArray, depart: Int, longueur: Int, versLeRemuxeur: (ByteArray) -> Unit) {
        for (i in depart until depart + longueur) {
            val octet = tampon[i]
            if (n == 188) {
                if (octet == 0x47.toByte()) {
                    versLeRemuxeur(paquet)
                    n = 0
                } else {
                    // Décalage : on saute au prochain sync et on reprend le recalage.
                    recaler(octet)
                    continue
                }
            }
            // Outside a packet, bytes are dropped until a sync byte starts one.
            if (n == 0 && octet != 0x47.toByte()) {
                continue
            }
            paquet[n++] = octet
        }
    }

    /** Abandonne le paquet en cours, en remettant d'abord un paquet complet. */
    fun reinitialiser(versLeRemuxeur: ((ByteArray) -> Unit)? = null) {
        terminer(versLeRemuxeur)
    }

    /** Remet le dernier paquet s'il est complet, puis repart de zéro. */
    fun terminer(versLeRemuxeur: ((ByteArray) -> Unit)? = null) {
        if (n == 188 && versLeRemuxeur != null) {
            versLeRemuxeur(paquet)
        }
        n = 0
    }

    /** Recherche le prochain sync dans le paquet avorté et rejoue son survol. */
    private fun recaler(derniere: Byte) {
        // The search starts at 1 because index 0 is the sync that just failed. Example: a sync at
        // 100 keeps bytes 100..187 as 88 bytes, then the new byte brings n to 89.
        var pos = 1
        while (pos < 188 && paquet[pos] != 0x47.toByte()) pos++
        if (pos >= 188) {
            // Aucun sync dans le paquet, il faut tout abandonner.
            n = 0
            if (derniere == 0x47.toByte()) {
                paquet[0] = derniere
                n = 1
            }
            return
        }
        // On décale le début du prochain paquet en tête de tampon, on ajoute le survol.
        val reste = 188 - pos
        System.arraycopy(paquet, pos, paquet, 0, reste)
        n = reste
        paquet[n++] = derniere
    }
}
