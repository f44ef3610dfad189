/*
 * Filters the packets of a live MPEG-TS stream across reconnections. After nouvelleConnexion, the
 * server sends again part of what was already delivered: for each elementary track, packets are
 * dropped until a PES whose PTS follows the highest one passed. The span dropped on the image track
 * (in 90 kHz ticks) and the number of such resends are handed out by prendreEcarte and
 * prendreRenvois; imageReprise says the first new image has passed. nature sorts a PID into a
 * NaturePaquet, from the PAT, the first PMT and the image stream id.
 */
package com.quavolix.app.moteur2

import com.quavolix.app.lofareplay.PaquetTs

/**
 * Filtre de reprise : écarte les doublons renvoyés après une reconnexion.
 */
internal class FiltreReprise {

    /** PID du PMT, lu dans le premier PAT (-1 tant qu'inconnu). */
    private var pidTable = -1
    /** PID des images (flux PES 0xE0–0xEF), -1 tant qu'inconnu. */
    private var pidImage = -1
    /** Pistes du premier PMT lu. */
    private var pistesDepart: Set<Int>? = null
    /** Plus grand PTS passé, par PID. */
    private val derniers = HashMap<Int, Long>()
    /** PIDs encore en reprise, et ceux dont le PES en cours est un doublon. */
    private val enReprise = HashSet<Int>()
    private val doublons = HashSet<Int>()
    private var repriseImage = false
    private var renvoiCompte = false
    private var ecarte = 0L
    private var renvois = 0

    fun nouvelleConnexion() {
        enReprise.clear()
        enReprise.addAll(derniers.keys)
        doublons.clear()
        repriseImage = pidImage >= 0 && pidImage in enReprise
        renvoiCompte = false
    }

    fun aUneImage(): Boolean = pidImage >= 0

    /** Vrai une fois la première image neuve passée depuis la reconnexion. */
    fun imageReprise(): Boolean = !repriseImage

    fun nature(pid: Int): NaturePaquet = when {
        pid == 0x1FFF -> NaturePaquet.BOURRAGE
        pid < 0x20 || pid == pidTable -> NaturePaquet.TABLES
        pid == pidImage -> NaturePaquet.IMAGE
        pistesDepart?.contains(pid) != false -> NaturePaquet.SON
        else -> NaturePaquet.NOUVELLES_PISTES
    }

    fun debutImage(bs: ByteArray, i: Int): Boolean =
        pid(bs, i) == pidImage && bs[i + 1].toInt() and 0x40 != 0

    fun prendreEcarte(): Long = ecarte.also { ecarte = 0 }

    fun prendreRenvois(): Int = renvois.also { renvois = 0 }

    /** Passe le paquet de 188 octets à [i] dans [bs] à [sortie], sauf s'il est un doublon. */
    fun paquet(bs: ByteArray, i: Int, sortie: (ByteArray, Int) -> Unit) {
        val pid = pid(bs, i)
        if (pid == 0) lirePat(bs, i)
        else if (pid == pidTable && pistesDepart == null) lirePmt(bs, i)
        val debut = charge(bs, i)
        if (debut >= 0 && bs[i + 1].toInt() and 0x40 != 0 && debut + 14 <= i + 188 &&
            bs[debut].toInt() == 0 && bs[debut + 1].toInt() == 0 && bs[debut + 2].toInt() == 1
        ) {
            val sid = bs[debut + 3].toInt() and 0xFF
            if (sid in 0xE0..0xEF && pidImage < 0) pidImage = pid
            if (bs[debut + 7].toInt() and 0x80 != 0) pes(pid, pts(bs, debut + 9))
        }
        if (pid in doublons) return
        sortie(bs, i)
    }

    /** Un nouveau PES de [pid] au [pts] donné : doublon ou suite du flux. */
    private fun pes(pid: Int, pts: Long) {
        val dernier = derniers[pid]
        // PTS sur 33 bits : l'écart est ramené dans ±2^32.
        var d = if (dernier == null) 1L else (pts - dernier) and 0x1FFFFFFFFL
        if (d >= 1L shl 32) d -= 1L shl 33
        if (pid in enReprise && dernier != null) {
            if (d <= 0) {
                doublons.add(pid)
                if (pid == pidImage && !renvoiCompte) {
                    renvoiCompte = true
                    renvois++
                    ecarte += -d
                }
                return
            }
            enReprise.remove(pid)
            if (pid == pidImage) repriseImage = false
        }
        doublons.remove(pid)
        // Un recul de plus d'une seconde (90 000 ticks) n'est pas un réordonnancement : il est suivi.
        if (d > 0 || d < -90_000L) derniers[pid] = pts
    }

    /** Début de la charge utile du paquet, -1 s'il n'en a pas. */
    private fun charge(bs: ByteArray, i: Int): Int {
        val controle = (bs[i + 3].toInt() shr 4) and 3
        if (controle and 1 == 0) return -1
        val debut = if (controle >= 2) i + 5 + (bs[i + 4].toInt() and 0xFF) else i + 4
        return if (debut < i + 188) debut else -1
    }

    /** Début de la section qui commence dans le paquet, -1 si aucune. */
    private fun section(bs: ByteArray, i: Int): Int {
        if (bs[i + 1].toInt() and 0x40 == 0) return -1
        val debut = charge(bs, i)
        if (debut < 0) return -1
        val s = debut + 1 + (bs[debut].toInt() and 0xFF)
        return if (s + 12 <= i + 188) s else -1
    }

    private fun longueur(bs: ByteArray, s: Int): Int =
        ((bs[s + 1].toInt() and 0x0F) shl 8) or (bs[s + 2].toInt() and 0xFF)

    private fun lirePat(bs: ByteArray, i: Int) {
        val s = section(bs, i)
        if (s < 0 || pidTable >= 0 || bs[s].toInt() != 0) return
        val fin = minOf(s + 3 + longueur(bs, s) - 4, i + 188)
        var c = s + 8
        while (c + 4 <= fin) {
            val service = ((bs[c].toInt() and 0xFF) shl 8) or (bs[c + 1].toInt() and 0xFF)
            // Le programme 0 désigne le réseau.
            if (service != 0) {
                pidTable = pid(bs, c + 1)
                return
            }
            c += 4
        }
    }

    private fun lirePmt(bs: ByteArray, i: Int) {
        val s = section(bs, i)
        if (s < 0 || bs[s].toInt() != 2) return
        val fin = minOf(s + 3 + longueur(bs, s) - 4, i + 188)
        var c = s + 12 + (((bs[s + 10].toInt() and 0x0F) shl 8) or (bs[s + 11].toInt() and 0xFF))
        val pistes = HashSet<Int>()
        while (c + 5 <= fin) {
            pistes.add(pid(bs, c))
            c += 5 + (((bs[c + 3].toInt() and 0x0F) shl 8) or (bs[c + 4].toInt() and 0xFF))
        }
        if (pistes.isNotEmpty()) pistesDepart = pistes
    }

    /** Le PTS sur 33 bits des cinq octets à [o]. */
    private fun pts(bs: ByteArray, o: Int): Long =
        ((bs[o].toLong() and 0x0E) shl 29) or ((bs[o + 1].toLong() and 0xFF) shl 22) or
            ((bs[o + 2].toLong() and 0xFE) shl 14) or ((bs[o + 3].toLong() and 0xFF) shl 7) or
            ((bs[o + 4].toLong() and 0xFF) shr 1)

    companion object {
        /** Le PID du paquet qui débute à [i] : 13 bits des octets 1 et 2. */
        fun pid(bs: ByteArray, i: Int): Int = PaquetTs.pid(bs, i)
    }
}
