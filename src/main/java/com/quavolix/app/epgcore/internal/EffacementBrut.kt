/*
 * Deletes the raw guide rows of one provider and source that fall in a range, in batches of 5,000
 * rows taken in canal then start_ms order. Before each batch it reads the row at the batch's cut
 * point. It then deletes everything up to and including that row, and commits the batch as its own
 * transaction. When fewer than a batch remain, one unbounded delete clears the rest and ends the
 * loop.
 */
package com.quavolix.app.epgcore.internal

/**
 * Effacement du brut d'une source, par lots de 5 000, chaque lot dans sa propre transaction.
 */
internal object EffacementBrut {

    private fun alwaysTrue(): Boolean = true

    /**
     * Efface ce qui lit [plage] pour la source, par lots de 5 000.
     *
     * Chaque lot est sa propre transaction. La borne se lit à la place même de la
     * coupe (LIMIT 1 OFFSET 4999 sur le brut) et l'effacement compare à cette position :
     * les ex aequo passent toujours dans le même lot. Quand il reste moins d'un lot,
     * tout ce qui lit la plage part d'un coup. L'effacement s'arrête dès que [continuer]
     * répond non.
     * @return le nombre de lots effacés
     */
    fun effacer(
        acces: BaseProg,
        cleFournisseur: String,
        cleSource: String,
        plage: Plage,
        continuer: () -> Boolean = ::alwaysTrue,
    ): Int {
        val condition = "provider_key=? AND source_key=?${plage.condition()}"
        // The argument order must follow the placeholders: provider, source, then the range's own
        // arguments.
        val arguments = listOf(cleFournisseur, cleSource) + plage.args()

        var lots = 0
        val depuisEtOrdre =
            "FROM epg_brut WHERE $condition ORDER BY canal,start_ms LIMIT 1 OFFSET 4999"
        // The callback is asked before every batch, so a false answer at the start returns 0 with
        // nothing deleted.
        while (continuer()) {
            acces.commencer("Guide : effacement")
            try {
                val borneCanal = acces.lire("SELECT canal $depuisEtOrdre", arguments).firstOrNull()
                if (borneCanal == null) {
                    // Dernier lot : il en reste moins de 5 000, un DELETE sans borne suffit.
                    acces.executer(
                        "DELETE FROM epg_brut WHERE $condition",
                        arguments,
                    )
                    acces.valider()
                    lots += 1
                    break
                }
                // The start is read with the same order and offset inside the same transaction, so
                // it belongs to the same row as borneCanal.
                val borneDebut = acces.lire(
                    "SELECT start_ms $depuisEtOrdre", arguments,
                ).first().toLong()
                // Every row at or before the bound is deleted, so ties can make a batch larger
                // than 5,000. For example, if rows 4,999 to 5,003 share the bound's canal and
                // start_ms, all five go in this batch.
                acces.executer(
                    "DELETE FROM epg_brut WHERE $condition" +
                        " AND (canal<? OR (canal=? AND start_ms<=?))",
                    arguments + listOf(borneCanal, borneCanal, borneDebut),
                )
                acces.valider()
                lots += 1
            } catch (e: Exception) {
                // Lot par lot : un lot annulé ne défait pas les précédents.
                acces.annuler()
                // Batches already committed stay deleted, and the batch count is lost with the
                // exception.
                throw e
            }
        }
        return lots
    }
}
