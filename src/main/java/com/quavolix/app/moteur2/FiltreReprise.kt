/*
 * Removes what a live server sends twice after a reconnection. Every picture handed on is
 * fingerprinted (EmpreintesImage). After nouvelleConnexion, the packets of the new connection are
 * held back while their pictures are fingerprinted too: a picture already handed on is a resend
 * (counted in renvois) and is dropped with everything held before it; the first picture not seen
 * yet ends the resumption, and the held packets from its start onwards go out. The ticks of the
 * dropped span (90 kHz, from the first resent picture to the new one) are counted in ecarte.
 * nature classifies a packet id against the tables read from the stream (PAT, PMT).
 */
package com.quavolix.app.moteur2

import com.quavolix.app.moteur.fluxdirect.EmpreintesImage
import com.quavolix.app.moteur.fluxdirect.HorlogeTs
import com.quavolix.app.moteur.fluxdirect.TablesTs

internal class FiltreReprise {
    private var pidPmt = -1
    private var pidImage = -1
    /** Les pistes de la première table lue : celles du départ. */
    private val pistesDepart = HashSet<Int>()

    /** Les images déjà rendues au lecteur. */
    private var rendues = EmpreintesImage()
    /** Les images de la connexion reprise, null hors reprise. */
    private var entrantes: EmpreintesImage? = null
    private val retenus = ArrayList<ByteArray>()
    private var debutCourant = -1
    private var ptsPremiere = -1L
    private var ptsCourant = -1L

    private var ecarte = 0L
    private var renvois = 0
    private var reprise = false

    /** La connexion a été rouverte : ce qui arrive est retenu jusqu'à la première image neuve. */
    fun nouvelleConnexion() {
        if (pidImage < 0) return
        entrantes = EmpreintesImage()
        retenus.clear()
        debutCourant = -1
        ptsPremiere = -1L
    }

    fun nature(pid: Int): NaturePaquet = when {
        pid == 0 || pid == pidPmt -> NaturePaquet.TABLES
        pid == 0x1FFF -> NaturePaquet.BOURRAGE
        pid == pidImage -> NaturePaquet.IMAGE
        pid in pistesDepart -> NaturePaquet.SON
        else -> NaturePaquet.NOUVELLES_PISTES
    }

    fun aUneImage(): Boolean = pidImage >= 0

    /** Le paquet commence une image. */
    fun debutImage(octets: ByteArray, i: Int): Boolean =
        pidImage >= 0 && pid(octets, i) == pidImage && (octets[i + 1].toInt() and 0x40) != 0

    /** Vrai une fois, quand une reprise vient de rendre sa première image neuve. */
    fun imageReprise(): Boolean = reprise.also { reprise = false }

    fun prendreEcarte(): Long = ecarte.also { ecarte = 0L }

    fun prendreRenvois(): Int = renvois.also { renvois = 0 }

    /** Passe le paquet à sortie, ou le retient pendant une reprise. */
    fun paquet(octets: ByteArray, i: Int, sortie: (ByteArray, Int) -> Unit) {
        val pid = pid(octets, i)
        lireTables(octets, i, pid)
        val attente = entrantes
        if (attente == null) {
            if (pid == pidImage) noterRendue(octets, i)
            sortie(octets, i)
            return
        }
        val copie = octets.copyOfRange(i, i + 188)
        retenus += copie
        // Une reprise qui ne trouve pas d'image neuve ne retient pas sans fin : tout repart.
        if (retenus.size > RETENUS_MAX) {
            rendre(0, sortie)
            return
        }
        if (pid != pidImage) return
        val debut = (copie[1].toInt() and 0x40) != 0
        val precedent = debutCourant
        val pes = if (debut) HorlogeTs.INSTANCE.debutPes(copie, 0) else -1
        if (debut) {
            debutCourant = retenus.size - 1
            ptsCourant = if (pes >= 0) HorlogeTs.INSTANCE.lirePts(copie, pes) else -1L
            if (ptsPremiere < 0) ptsPremiere = ptsCourant
        }
        val image = attente.paquet(copie, pes, ptsCourant) ?: return
        // Une image close par le début de la suivante commence au début précédent.
        val debutImage = if (debut) precedent else debutCourant
        if (debutImage < 0) return
        if (rendues.chercher(image.empreinte).isNotEmpty()) {
            renvois++
            return
        }
        if (ptsPremiere >= 0 && image.pts >= 0) ecarte += HorlogeTs.INSTANCE.ecart(image.pts, ptsPremiere).coerceAtLeast(0L)
        rendre(debutImage, sortie)
    }

    /** Fin de la reprise : les paquets retenus à partir de debut sortent, les autres sont jetés. */
    private fun rendre(debut: Int, sortie: (ByteArray, Int) -> Unit) {
        entrantes = null
        reprise = true
        val aRendre = retenus.subList(debut, retenus.size).toList()
        retenus.clear()
        for (p in aRendre) {
            if (pid(p, 0) == pidImage) noterRendue(p, 0)
            sortie(p, 0)
        }
    }

    private fun noterRendue(octets: ByteArray, i: Int) {
        val p = if (i == 0 && octets.size == 188) octets else octets.copyOfRange(i, i + 188)
        val debut = (p[1].toInt() and 0x40) != 0
        val pes = if (debut) HorlogeTs.INSTANCE.debutPes(p, 0) else -1
        rendues.paquet(p, pes, if (pes >= 0) HorlogeTs.INSTANCE.lirePts(p, pes) else -1L)
    }

    private fun lireTables(octets: ByteArray, i: Int, pid: Int) {
        if (pid == 0) {
            TablesTs.INSTANCE.lirePat(octets, i)?.let { pidPmt = it }
        } else if (pid == pidPmt) {
            val pmt = TablesTs.INSTANCE.lirePmt(octets, i) ?: return
            val image = pmt.pistes.entries.firstOrNull { it.value == TablesTs.Genre.IMAGE }?.key ?: -1
            if (image != pidImage) {
                pidImage = image
                rendues = EmpreintesImage()
            }
            if (pistesDepart.isEmpty()) pistesDepart += pmt.pistes.keys
        }
    }

    companion object {
        /** Environ 3,7 Mo de paquets retenus au plus. */
        private const val RETENUS_MAX = 20_000

        fun pid(octets: ByteArray, i: Int): Int = HorlogeTs.INSTANCE.pid(octets, i)
    }
}
