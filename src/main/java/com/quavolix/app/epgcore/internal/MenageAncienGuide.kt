/*
 * Empties five old guide tables in batches, one table after another, each drained before the next
 * starts. Each batch query returns up to CLES_PAR_LOT distinct composite keys joined by char(31).
 * ranger splits these keys on SEP and deletes each key's rows inside one transaction.
 * menageArriere is checked before every batch and tenter is called after each committed one, so a
 * caller can stop or act between batches.
 */
package com.quavolix.app.epgcore.internal

/**
 * Le rangement de l'ancien guide : efface, par lots bornés de clés, les lignes de ses tables.
 */
object MenageAncienGuide {
    /** Séparateur des clés composées, `char(31)` côté SQL. */
    private const val SEP = '\u001F'

    /** Clés lues puis effacées par lot. */
    const val CLES_PAR_LOT = 10

    /**
     * The key queries have no WHERE clause, so every row goes. The number of columns joined must
     * equal nombre, or the keys are skipped.
     */
    private val TABLES = listOf(
        Table(
            cles = "SELECT DISTINCT provider_key || char(31) || source_key || char(31) || generation || char(31) || channel_id " +
                    "FROM epg_program LIMIT $CLES_PAR_LOT",
            effacer = "DELETE FROM epg_program WHERE provider_key=? AND source_key=? AND generation=? AND channel_id=?",
            nombre = 4,
        ),
        Table(
            cles = "SELECT DISTINCT provider_key || char(31) || stream_id FROM epg_guide LIMIT $CLES_PAR_LOT",
            effacer = "DELETE FROM epg_guide WHERE provider_key=? AND stream_id=?",
            nombre = 2,
        ),
        Table(
            cles = "SELECT DISTINCT provider_key || char(31) || source_key || char(31) || generation " +
                    "FROM epg_xml_map LIMIT $CLES_PAR_LOT",
            effacer = "DELETE FROM epg_xml_map WHERE provider_key=? AND source_key=? AND generation=?",
            nombre = 3,
        ),
        Table(
            cles = "SELECT DISTINCT provider_key || char(31) || cle FROM epg_prog LIMIT $CLES_PAR_LOT",
            effacer = "DELETE FROM epg_prog WHERE provider_key=? AND cle=?",
            nombre = 2,
        ),
        Table(
            cles = "SELECT DISTINCT provider_key || char(31) || stream_id FROM epg_guide_chaine " +
                    "LIMIT $CLES_PAR_LOT",
            effacer = "DELETE FROM epg_guide_chaine WHERE provider_key=? AND stream_id=?",
            nombre = 2,
        ),
    )

    class Table(
        val cles: String,
        val effacer: String,
        /** Le nombre de composantes de la clé. */
        val nombre: Int,
    )

    /**
     * Un passage sur les tables : chaque lot lit des clés et efface leurs lignes dans une
     * transaction, jusqu'à ce que la table soit vide ou qu'un lot n'efface plus rien.
     * [tenter] est appelé après chaque lot. Rend le nombre de lots traités.
     *
     * @throws InterruptedException si [menageArriere] demande l'arrêt.
     */
    /** Par défaut, rien n'est tenté entre deux lots. */
    @JvmStatic
    fun unitResult(): Any = Unit

    fun ranger(prog: BaseProg, menageArriere: () -> Boolean, tenter: () -> Unit = ::unitResult): Int {
        var lots = 0
        for (table in TABLES) {
            while (true) {
                // Cancelling throws, and the batches already committed stay deleted.
                if (menageArriere()) throw InterruptedException("EPG cancelled")
                val orphelines = prog.lire(table.cles, emptyList())
                if (orphelines.isEmpty()) break
                // The statement is prepared for each batch and closed in finally, even when the
                // transaction fails.
                val requete = prog.preparer(table.effacer)
                val effacesLot = try {
                    prog.commencer("Guide : ancien rangement")
                    try {
                        var effaces = 0
                        for (cle in orphelines) {
                            val composantes = cle.split(SEP)
                            // A key that splits into a different number of parts, for example
                            // because a value contains char(31), is skipped rather than deleted.
                            if (composantes.size == table.nombre) {
                                // La génération, troisième composante, est passée en nombre.
                                val valeurs = composantes.mapIndexed { index, composante ->
                                    if (table.nombre >= 3 && index == 2) composante.toLongOrNull() ?: composante else composante
                                }
                                // A generation read as "12" is bound as 12L, while a non-numeric
                                // value stays a string; ecrire's results are summed.
                                effaces += requete.ecrire(valeurs.toTypedArray())
                            }
                        }
                        prog.valider()
                        effaces
                    } catch (e: Exception) {
                        // On any failure the batch is rolled back and the exception leaves ranger,
                        // without the batch being counted.
                        prog.annuler()
                        throw e
                    }
                } finally {
                    requete.fermer()
                }
                lots++
                tenter()
                // A batch that deletes nothing would read the same keys again forever, so the
                // table is left as it stands.
                if (effacesLot == 0) break
            }
        }
        // Every committed batch is counted, including a final one that deleted nothing; an empty
        // table adds none.
        return lots
    }
}
