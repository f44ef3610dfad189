/*
 * Elements are written through ecrire inside db.ecrireParLots, one ligneEcrite per element. Only a
 * full batch of 500 flushes itself, so callers must call vider at the end.
 */
package com.quavolix.app.data

/** Tampon d'écritures : les éléments s'accumulent puis sont écrits ensemble, par lots de 500,
 *  dans une transaction. */
internal class LotEnAttente<T>(
    private val db: AppDatabase,
    private val travail: String,
    private val ecrire: (T) -> Unit
) {
    private val enAttente = ArrayList<T>(500)

    fun ajouter(element: T) {
        enAttente.add(element)
        if (enAttente.size >= 500) vider()
    }

    fun vider() {
        if (enAttente.isEmpty()) return
        db.ecrireParLots(travail) {
            for (element in enAttente) {
                ecrire(element)
                ligneEcrite()
            }
        }
        // The buffer is cleared only after writing returns, so a failed write leaves the batch
        // pending.
        enAttente.clear()
    }
}
