/*
 * Ranks guide channels that may match a provider's channel name by shared words. An Index is built
 * once: each channel name, plus the id without its last dotted suffix, becomes an entry reached
 * through its non-numeric words. A query gathers the entries that share a word with it. It keeps
 * those with the same set of numbers and an allowed country, and scores them by word overlap. It
 * keeps the best entry per channel and returns the top few.
 */
package com.quavolix.app.epgcore.internal

internal object CandidatsGuide {
    data class Candidat(
        val nom: String,
        val guide: String,
        val note: Int,
        val id: String = "",
        val nomPrincipal: String = ""
    )

    const val NOTE_MIN = 50
    const val MAX = 3

    internal fun mots(s: String) =
        EpgXmlParser.normalizeKey(s).split(' ').filter { it.isNotEmpty() }.toSet()

    private val CHIFFRES = Regex("\\d+")
    /**
     * Numbers are compared without leading zeros, so "007" becomes "7" and "00" becomes "0".
     */
    private fun chiffres(s: String) = CHIFFRES.findAll(EpgXmlParser.normalizeKey(s))
        .map { correspondance -> correspondance.value.trimStart('0').ifEmpty { "0" } }.toSet()

    private fun estChiffre(s: String) = s.all { it.isDigit() }

    class CanalDeGuide(
        val guide: String,
        val id: String,
        val noms: List<String>,
        val pays: Set<String>
    )

    class Entree(
        val canal: CanalDeGuide,
        val nom: String,
        val mots: Set<String>,
        val chiffres: Set<String>
    )

    fun proches(
        magasin: String,
        pays: String?,
        canaux: Collection<CanalDeGuide>,
        max: Int = MAX
    ): List<Candidat> = Index(canaux).proches(magasin, pays, max)

    class Index(canaux: Collection<CanalDeGuide>) {
        private val entrees = ArrayList<Entree>()
        private val parMot = HashMap<String, MutableList<Entree>>()

        init {
            for (canal in canaux) {
                // Les noms du canal, plus son id sans le dernier suffixe après le point
                for (nom in canal.noms + canal.id.substringBeforeLast('.')) {
                    val m = mots(nom)
                    if (m.isEmpty()) continue
                    val entree = Entree(canal, nom.trim(), m, chiffres(nom))
                    entrees.add(entree)
                    // Purely numeric words are not indexed, so a query reaches an entry only
                    // through a shared text word.
                    for (mot in m) if (!estChiffre(mot)) parMot.getOrPut(mot) { ArrayList() }.add(entree)
                }
            }
        }

        fun proches(magasin: String, pays: String?, max: Int = MAX): List<Candidat> {
            val magasinMots = mots(magasin)
            val magasinNum = chiffres(magasin)
            val partages = LinkedHashSet<Entree>()
            for (mot in magasinMots.filter { !estChiffre(it) }) parMot[mot]?.let { partages.addAll(it) }
            val meilleures = HashMap<CanalDeGuide, Candidat>()
            for (c in partages) {
                // The number sets must be equal: "Canal 1" never matches "Canal 2", and a name
                // without numbers only matches entries without numbers.
                if (c.chiffres != magasinNum) continue
                // The country is ignored when the query gives none or the channel lists none; only
                // the query side is uppercased.
                if (pays != null && c.canal.pays.isNotEmpty() && pays.uppercase() !in c.canal.pays) continue
                val communs = magasinMots.intersect(c.mots).size
                // Integer score out of 100: with two words against three, sharing two, the score
                // is 400 / 5 = 80.
                val note = 200 * communs / (magasinMots.size + c.mots.size)
                if (note < NOTE_MIN) continue
                val actuelle = meilleures[c.canal]
                // Only a strictly higher score replaces the kept entry, so on a tie the first
                // entry seen stays.
                if (actuelle == null || note > actuelle.note) {
                    val nomCanal = c.canal.noms.firstOrNull()?.takeIf { it.isNotBlank() } ?: c.nom
                    meilleures[c.canal] = Candidat(c.nom, c.canal.guide, note, c.canal.id, nomCanal)
                }
            }
            // Drops repeats of the same guide and lowercased name, then sorts by score, name and
            // guide, and keeps at most max.
            return meilleures.values
                .distinctBy { it.guide to it.nom.lowercase() }
                .sortedWith(compareByDescending<Candidat> { it.note }.thenBy { it.nom.lowercase() }.thenBy { it.guide })
                .take(max)
        }
    }
}
