/*
 * Keeps a disk cache for each film in its own folder under the root: the header bytes, a single
 * index file whose name carries its start offset, and the total size as text. The write methods
 * create the film's folder, write the file, and then prune every film folder by deleting the names
 * that RegleEnteteFilm returns. The read methods return null when nothing usable is stored, and
 * lire reads a byte range from a file that entete or index handed out. The synchronized methods
 * share this instance's lock.
 */
package com.quavolix.app.lofavod

import android.content.Context
import java.io.File
import java.io.RandomAccessFile

/**
 * Cache disque des entêtes de films : un dossier par film, sous le répertoire
 * cache de l'appli. Chaque dossier garde l'entête, un seul index et la taille
 * totale du film.
 */
class CacheEnteteFilm(private val racine: File) {

    companion object {
        private const val ENTETE = "entete.bin"
        private const val INDEX = "index_"
        private const val TAILLE = "taille.txt"
        private const val DOSSIER = "entetes_films"

        /**
         * Each call builds a new instance, so only calls made on the same object are serialized
         * against each other.
         */
        fun de(context: Context) = CacheEnteteFilm(
            File(context.applicationContext.cacheDir, DOSSIER)
        )
    }

    /** Dossier d'un film, directement sous la racine du cache. */
    private fun dossier(cle: String): File =
        File(racine, cle)

    /**
     * A header file of zero length counts as absent and gives null.
     */
    @Synchronized
    fun entete(cle: String): File? =
        File(dossier(cle), ENTETE).takeIf { it.isFile && it.length() > 0 }

    /**
     * Remplace l'index mis en cache : un seul index à la fois, le nouveau
     * écarte l'ancien.
     */
    @Synchronized
    fun ecrireIndex(cle: String, depuis: Long, donnees: ByteArray, longueur: Int) {
        // A zero or negative length writes nothing and keeps the previous index.
        if (longueur <= 0) return
        val d = dossier(cle).apply { mkdirs() }
        // Removing every index_ file first keeps one index per film: writing from 1048576 deletes
        // index_0 and creates index_1048576.
        d.listFiles { f -> f.name.startsWith(INDEX) }
            ?.forEach { it.delete() }
        File(d, "$INDEX$depuis").writeBytes(donnees.copyOf(longueur))
        elaguer()
    }

    /** Index le plus récent du film, avec le décalage tiré de son nom de fichier. */
    @Synchronized
    fun index(cle: String): Pair<Long, File>? {
        val d = dossier(cle)
        val fichiers = d.listFiles { f -> f.name.startsWith(INDEX) } ?: return null
        // If several index files are present, the one with the latest modification time wins.
        val le = fichiers.maxByOrNull { it.lastModified() } ?: return null
        // The start offset is read back from the file name, and a suffix that is not a number
        // gives null.
        val debut = le.name.substringAfter("index_").toLongOrNull() ?: return null
        return Pair(debut, le)
    }

    /** Lit dans le fichier, au décalage demandé. */
    fun lire(fichier: File, decalage: Long, tampon: ByteArray, offset: Int, longueur: Int): Int {
        // The file is reopened on every call, and read may return fewer bytes than requested, or
        // -1 at or past the end of the file.
        RandomAccessFile(fichier, "r").use { raf ->
            raf.seek(decalage)
            return raf.read(tampon, offset, longueur)
        }
    }

    @Synchronized
    fun ecrireEntete(cle: String, donnees: ByteArray, longueur: Int) {
        if (longueur <= 0) return
        dossier(cle).mkdirs()
        File(dossier(cle), ENTETE).writeBytes(donnees.copyOf(longueur))
        elaguer()
    }

    /** Enregistre la taille totale du film. */
    @Synchronized
    fun ecrireTaille(cle: String, total: Long) {
        dossier(cle).mkdirs()
        File(dossier(cle), TAILLE).writeText(total.toString())
    }

    @Synchronized
    fun taille(cle: String): Long? {
        val f = File(dossier(cle), TAILLE)
        if (!f.isFile) return null
        // Surrounding whitespace is trimmed, and content that does not parse gives null instead of
        // throwing.
        return f.readText().trim().toLongOrNull()
    }

    /** Efface tout ce que le cache garde pour ce film. */
    @Synchronized
    fun effacer(cle: String) {
        dossier(cle).deleteRecursively()
    }

    /**
     * Mesure chaque dossier de film (poids, date) et efface ceux que
     * [RegleEnteteFilm] désigne.
     */
    private fun elaguer() {
        // Only folders are measured, and when the root does not exist yet nothing is pruned.
        val dossiers = racine.listFiles()?.filter { it.isDirectory } ?: return
        // The weight sums every file in the folder, including subfolders, and the date is the
        // folder's own modification time.
        val entrees = dossiers.map { dossier ->
            val poids = dossier.walkTopDown()
                .filter { it.isFile }
                .sumOf { it.length() }
            Triple(dossier.name, poids, dossier.lastModified())
        }
        // Each returned name is resolved under the root and deleted with its contents, which can
        // include the film that was just written.
        RegleEnteteFilm.aEffacer(entrees).forEach { File(racine, it).deleteRecursively() }
    }
}
