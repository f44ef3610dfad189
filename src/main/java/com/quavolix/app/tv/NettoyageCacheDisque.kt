/*
 * Deletes files, oldest modification time first, until their combined size fits a byte budget.
 * nettoyer reads each file's size and date once into a Releve, then walks the files by ascending
 * date. It calls surEchec before each delete attempt and subtracts a file's size only when the
 * delete succeeds.
 */
package com.quavolix.app.tv

import java.io.File

/** Purge d'un cache disque : supprime les fichiers les plus anciens jusqu'à respecter un budget en octets. */
internal object NettoyageCacheDisque {
    class Releve(val fichier: File, val date: Long, val taille: Long)

    /** Supprime les plus anciens fichiers jusqu’à ce que leur taille totale ne dépasse plus le budget.
     *  surEchec reçoit chaque fichier juste avant sa suppression ; seul un fichier effectivement
     *  supprimé est décompté. */
    fun nettoyer(fichiers: List<File>, budget: Long, surEchec: (File) -> Unit = {}) {
        val releves = fichiers.mapNotNull { fichier ->
            val taille = fichier.length()
            val date = fichier.lastModified()
            // Date et taille nulles : fichier absent, ignoré.
            if (date == 0L && taille == 0L) null else Releve(fichier, date, taille)
        }
        // Nothing is deleted when the total already fits. A file whose delete fails stays counted,
        // so newer files are removed in its place.
        var restant = releves.sumOf(Releve::taille)
        if (restant <= budget) return
        for (releve in releves.sortedBy(Releve::date)) {
            if (restant <= budget) return
            surEchec(releve.fichier)
            if (releve.fichier.delete()) restant -= releve.taille
        }
    }
}
