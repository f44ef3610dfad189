/*
 * Watches the PAT and PMT of a transport stream to detect track changes partway through the
 * stream. Bytes enter through alimenter, AlignementTs cuts them into 188-byte packets, and paquet
 * handles each packet under the object's lock. A PAT must arrive before any PMT can be read,
 * because it sets the pid the PMT is expected on. The first non-empty PMT fixes the departure
 * tracks and their PCR pid. Later PMTs that list different tracks raise the counter and leave one
 * message for prendreChangement to collect.
 */
package com.quavolix.app.lofareplay

// Suit les tables PAT/PMT d'un flux TS et les changements de pistes en
// cours de flux.
//
// Alimente par blocs, decoupes en paquets de 188 octets par AlignementTs.
// La PAT donne le pid de la PMT, la PMT donne les pistes (pid → type) ;
// un changement est note quand les pistes different de la table
// precedente. Les acces aux tables sont synchronises.
class TablesTs {

    private val alignement = AlignementTs()
    private var pidTable = -1       // pid de la PMT (premier programme de la PAT)
    private var pidHorloge = -1     // pid du PCR
    private var versionCourante = -1
    private var pistesCourantes: Map<Int, Int>? = null  // pid→type, derniere table
    private var pistesDepart: Map<Int, Int>? = null     // pid→type, premiere table
    private var changementANoter: String? = null
    @Volatile var changements: Int = 0
        private set
    // Paquets recus sur un pid qui n'etait pas dans la premiere PMT
    @Volatile var paquetsHorsDepart: Long = 0
        private set

    fun alimenter(bloc: ByteArray, debut: Int, fin: Int) {
        alignement.alimenter(bloc, debut, fin) { p -> paquet(p) }
    }

    @Synchronized
    private fun paquet(p: ByteArray) {
        val pid = PaquetTs.pid(p)
        // PAT : chercher la PMT du programme
        if (pid == 0) { lirePat(p); return }
        if (pid == pidTable) { lirePmt(p); return }
        // Compte les paquets hors des pistes du depart, sauf pids reserves
        // (< 0x20), bourrage (0x1FFF) et horloge.
        val depart = pistesDepart ?: return
        // Packets that arrive before the first PMT are not counted, because the departure set is
        // still null at that point.
        if (pid >= 0x20 && pid != 0x1FFF && pid != pidHorloge && pid !in depart) {
            paquetsHorsDepart++
        }
    }

    private fun lirePat(p: ByteArray) {
        // Only a section that starts in this packet with table id 0 is accepted; the length check
        // that follows keeps every later read inside the packet.
        val deb = debutSection(p).takeIf { it >= 0 && (p[it].toInt() and 0xFF) == 0 } ?: return
        val long = longueur(p, deb)
        if (long < 0) return
        // Entrees (numero de programme 2 o., PID 13 bits) : numero 0 ignore
        var o = deb + 8
        // The section ends 3 + long bytes after its start, and its last 4 bytes are the CRC. With
        // long 13, the single entry lies at deb+8..deb+11 and fin is deb+12.
        val fin = deb + 3 + long - 4
        while (o + 4 <= fin) {
            val numProgramme = ((p[o].toInt() and 0xFF) shl 8) or (p[o + 1].toInt() and 0xFF)
            val pid = ((p[o + 2].toInt() and 0x1F) shl 8) or (p[o + 3].toInt() and 0xFF)
            // Only the first program with a non-zero number is kept, and each new PAT may
            // overwrite pidTable.
            if (numProgramme != 0) { pidTable = pid; return }
            o += 4
        }
    }

    private fun lirePmt(p: ByteArray) {
        val deb = debutSection(p).takeIf { it >= 0 && (p[it].toInt() and 0xFF) == 2 } ?: return
        val long = longueur(p, deb)
        if (long < 0) return
        val version = (p[deb + 5].toInt() shr 1) and 0x1F
        val horloge = ((p[deb + 8].toInt() and 0x1F) shl 8) or (p[deb + 9].toInt() and 0xFF)
        // Saute les descripteurs du programme
        val tailleProg = ((p[deb + 10].toInt() and 0x0F) shl 8) or (p[deb + 11].toInt() and 0xFF)
        val o = deb + 12 + tailleProg
        val fin = deb + 3 + long - 4  // exclut le CRC
        val pistes = flux(p, o, fin)
        // An empty track list leaves every field unchanged, so it can neither set the departure
        // nor count as a change.
        if (pistes.isEmpty()) return
        val precedentes = pistesCourantes
        // Le DEPART du flux : la premiere table lue, gardee ensuite telle quelle.
        if (pistesDepart == null) {
            pistesDepart = pistes
            pidHorloge = horloge
        }
        // Un changement compte des que les pistes different de la table precedente.
        if (precedentes != null && precedentes != pistes) {
            changements++
            val avant = decrire(precedentes)
            val apres = decrire(pistes)
            changementANoter = "PISTES : le flux change ses pistes (table $versionCourante → $version) : " +
                "avant $avant ; après $apres · le lecteur ne suit que les pistes du départ du flux"
        }
        pistesCourantes = pistes
        versionCourante = version
    }

    // Parcours les entrees d'une PMT : [type(8)][pid(13)][longueur(12)].
    // Retourne pid→type de pistes.
    private fun flux(p: ByteArray, debut: Int, fin: Int): Map<Int, Int> {
        val pistes = LinkedHashMap<Int, Int>()
        var o = debut
        // Each entry takes 5 bytes plus its descriptor length, so with a tailleInfo of 6 the next
        // entry starts at o + 11. A pid listed twice keeps its last type.
        while (o + 5 <= fin) {
            val type = p[o].toInt() and 0xFF
            val pid = ((p[o + 1].toInt() and 0x1F) shl 8) or (p[o + 2].toInt() and 0xFF)
            val tailleInfo = ((p[o + 3].toInt() and 0x0F) shl 8) or (p[o + 4].toInt() and 0xFF)
            pistes[pid] = type
            o += 5 + tailleInfo
        }
        return pistes
    }

    // Offset de la section dans le paquet de 188 octets (saute l'entete TS
    // et le pointer_field), ou -1 si le paquet ne porte pas de section.
    private fun debutSection(p: ByteArray): Int {
        // Requires the payload_unit_start bit, then reads the adaptation field control. Bit 0
        // means a payload follows; a value of 2 or more means an adaptation field whose length
        // byte at offset 4 is skipped. With no adaptation field and a pointer of 0, the section
        // starts at 5.
        if ((p[1].toInt() and 0x40) == 0) return -1
        val ads = (p[3].toInt() shr 4) and 0x03
        if ((ads and 1) == 0) return -1
        var o = 4
        if (ads >= 2) o = 5 + (p[4].toInt() and 0xFF)
        if (o >= 188) return -1
        o += 1 + (p[o].toInt() and 0xFF)
        return if (o + 8 <= 188) o else -1
    }

    // Longueur de section section_length (12 bits) apres les 3 octets
    // d'entete, quand elle tient dans le paquet ; -1 sinon.
    private fun longueur(p: ByteArray, deb: Int): Int {
        val l = ((p[deb + 1].toInt() and 0x0F) shl 8) or (p[deb + 2].toInt() and 0xFF)
        // Sections that run past the end of this packet are refused, so tables split over several
        // packets are never read.
        if (deb + 3 + l > 188 || l < 9) return -1
        return l
    }

    @Synchronized
    fun prendreChangement(): String? {
        // Reading and clearing under the lock hands each message out only once; the result is null
        // when no change is pending.
        val n = changementANoter
        changementANoter = null
        return n
    }

    // Resume a plat des pistes et des compteurs.
    @Synchronized
    fun resume(): String {
        val depart = pistesDepart?.let { decrire(it) } ?: "inconnues"
        return "pistes : départ $depart · changements $changements · " +
            "paquets hors des pistes du départ $paquetsHorsDepart"
    }

    companion object {
        // Decrit des pistes (pid → type) : libelle du type et pid en hexadecimal.
        fun decrire(pistes: Map<Int, Int>): String =
            pistes.entries.joinToString(", ") { (pid, type) ->
                val genre = when (type) {
                    0x02 -> "image MPEG-2"
                    0x01 -> "image MPEG-1"
                    0x1B -> "image H.264"
                    0x24 -> "image H.265"
                    0x0F -> "son AAC"
                    0x11 -> "son AAC-LATM"
                    0x03, 0x04 -> "son MPEG"
                    0x81 -> "son AC-3"
                    0x87 -> "son E-AC-3"
                    0x06 -> "privée"
                    else -> "type 0x%02X".format(type)
                }
                "$genre 0x%04X".format(pid)
            }
    }
}
