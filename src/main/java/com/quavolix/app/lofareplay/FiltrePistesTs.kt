/*
 * Filters 188-byte MPEG-TS packets one at a time. ecarter learns the PMT PID from the first PAT
 * and records the tracks of the first PMT as the starting set. From later PMTs, it marks new
 * tracks that carry neither image nor sound as excluded. State persists across calls, so one
 * instance must see the packets in stream order, and nothing is excluded until a later PMT adds
 * tracks.
 */
package com.quavolix.app.lofareplay

/**
 * Écarte du flux TS les pistes apparues après le premier PMT lu et qui ne portent
 * ni image ni son. Le PAT et le PMT passent toujours.
 */
internal class FiltrePistesTs {

  /**
   * PIDs currently dropped. A later PMT that gives such a PID an image or sound type removes it
   * again.
   */
  private val ecartees = HashSet<Int>()
  /**
   * Stays -1 until a PAT is read and is never replaced afterwards.
   */
  private var pidTable = -1
  /**
   * PCR PID taken from the first PMT; later PMTs never exclude it.
   */
  private var pidHorloge = -1
  /** Pistes du premier PMT lu. */
  private var pistesDepart: Set<Int>? = null
  /** Nombre de paquets écartés. */
  @Volatile var paquetsEcartes = 0L
    private set

  /**
   * Vrai si le paquet appartient à une piste écartée.
   */
  fun ecarter(paquet: ByteArray): Boolean {
    val pid = PaquetTs.pid(paquet)
    // PAT and PMT packets are parsed and always passed, so the tables stay in the output stream.
    if (pid == 0) { lirePat(paquet); return false } // toujours passer
    if (pid == pidTable) { lirePmt(paquet); return false } // toujours passer
    if (pid !in ecartees) return false
    paquetsEcartes++
    return true
  }

  /**
   * Reads the 12-bit section_length that follows table_id. It returns -1 when the section would
   * run past the packet, or is shorter than the 9 bytes the header and CRC need. Example: a
   * section at byte 5 allows lengths up to 180.
   */
  private fun longueur(ts: ByteArray, session: Int): Int {
    val fin = session + 3
    if (fin > 188) return -1
    val longueur = ((ts[session + 1].toInt() and 0x0F) shl 8) or (ts[session + 2].toInt() and 0xFF)
    if (fin + longueur > 188 || longueur < 9) return -1
    return longueur
  }

  private fun lirePat(ts: ByteArray) {
    val session = debutSection(ts)
    if (session < 0 || ts[session].toInt() and 0xFF != 0) return // table PAT
    val longueur = longueur(ts, session)
    if (longueur < 0) return
    // Program entries start 8 bytes into the section, after the fixed header, and are 4 bytes
    // each: the program number, then a 13-bit PID.
    var course = session + 8
    val fin = session + 3 + longueur - 4 // au CRC près
    while (course + 4 <= fin) {
      val service = ((ts[course].toInt() and 0xFF) shl 8) or (ts[course + 1].toInt() and 0xFF)
      val table = ((ts[course + 2].toInt() and 0x1F) shl 8) or (ts[course + 3].toInt() and 0xFF)
      // Le programme 0 désigne le réseau : on passe au suivant.
      if (service != 0) {
        // Only the first non-network program counts. The PMT PID is kept once set, so a later PAT
        // that names another program does not move it.
        if (pidTable < 0) pidTable = table
        return
      }
      course += 4
    }
  }

  private fun lirePmt(ts: ByteArray) {
    val session = debutSection(ts)
    if (session < 0 || ts[session].toInt() and 0xFF != 2) return // table PMT
    val longueur = longueur(ts, session) ; if (longueur < 0) return
    // The PCR PID and the program_info length sit at fixed offsets 8 to 11. The stream loop starts
    // after the program descriptors.
    val horloge = ((ts[session + 8].toInt() and 0x1F) shl 8) or (ts[session + 9].toInt() and 0xFF)
    val longueurInfos = ((ts[session + 10].toInt() and 0x0F) shl 8) or (ts[session + 11].toInt() and 0xFF)
    var course = session + 12 + longueurInfos
    val fin = session + 3 + longueur - 4 // au CRC près
    val pistes = LinkedHashMap<Int, Int>() // pid -> type de flux
    // Each entry is 5 bytes plus its descriptors; for example, infos of 6 advances course by 11.
    while (course + 5 <= fin) {
      val type = ts[course].toInt() and 0xFF
      val pid = ((ts[course + 1].toInt() and 0x1F) shl 8) or (ts[course + 2].toInt() and 0xFF)
      val infos = ((ts[course + 3].toInt() and 0x0F) shl 8) or (ts[course + 4].toInt() and 0xFF)
      pistes[pid] = type
      course += 5 + infos
    }
    if (pistes.isEmpty()) return
    val depart = pistesDepart
    // The first PMT that has at least one track only records the starting set and the PCR PID, and
    // excludes nothing on that call.
    if (depart == null) {
      // Le premier PMT lu fixe les pistes de départ.
      pistesDepart = pistes.keys.toSet()
      pidHorloge = horloge
      return
    }
    // Les pistes nouvelles sont écartées, sauf celles d'image ou de son.
    for ((pid, type) in pistes) {
      // Tracks in the starting set, the PCR PID and the PMT PID are never excluded, so only tracks
      // added later are judged by type.
      if (pid in depart || pid == pidHorloge || pid == pidTable) continue
      if (imageOuSon(type)) ecartees.remove(pid) else ecartees.add(pid)
    }
  }

  /** Début d'une section dans un paquet TS, -1 si aucune n'y commence. */
  private fun debutSection(ts: ByteArray): Int {
    if (ts[1].toInt() and 0x40 == 0) return -1 // pas de début de section ici
    // Bits 4 and 5 of byte 3 are adaptation_field_control. Values 2 and 3 mean an adaptation field
    // whose length is byte 4. The pointer field then gives where the section begins, and at least
    // 8 bytes must remain for the section header.
    val adaptation = (ts[3].toInt() ushr 4) and 0x03
    if (ts[3].toInt() ushr 4 and 0x01 == 0) return -1 // pas de donnée utile dans ce paquet
    var charge = 4
    if (adaptation >= 2) charge += 1 + (ts[4].toInt() and 0xFF) // saute le champ d'adaptation
    if (charge >= 188) return -1
    charge += 1 + (ts[charge].toInt() and 0xFF) // saute le champ pointer
    return if (charge + 8 <= 188) charge else -1
  }

  companion object {
    /** Types de flux d'image et de son. */
    private val IMAGE_OU_SON: Set<Int> =
      setOf(0x01, 0x02, 0x10, 0x1B, 0x24, 0x03, 0x04, 0x0F, 0x11, 0x81, 0x87)

    fun imageOuSon(flux: Int): Boolean = flux in IMAGE_OU_SON
  }
}
