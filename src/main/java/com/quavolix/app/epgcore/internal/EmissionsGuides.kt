/*
 * Stores each guide's programmes as a tab-separated UTF-8 file named after the guide, one
 * programme per line. Writing goes through a temporary file that is then renamed into place. An
 * empty list deletes the file instead of writing it. Reading skips malformed lines and returns an
 * empty list on any read error. Writes and wipes also remove the guide's files from the older
 * folder.
 */
package com.quavolix.app.epgcore.internal

import com.quavolix.app.messages.Erreurs
import java.io.File

/**
 * Émissions des chaînes d'un guide, une émission par ligne :
 * *canal \t début \t fin \t titre \t clé*
 * On ôte au passage les fichiers que l'ancien dossier guides_libres contenait.
 */
object EmissionsGuides {
    private const val DOSSIER = "guides_emissions"
    private const val ANCIEN_DOSSIER = "guides_libres"

    data class Emission(
        val canal: String,
        val debut: Long,
        val fin: Long,
        val titre: String,
        // Par défaut, la clé se calcule du titre.
        val cle: String = HorairesGuide.cleTitre(titre),
    )

    private fun fichier(racine: File, nom: String) = File(File(racine, DOSSIER), "$nom.tsv")

    /**
     * 48 × 3,600,000 = 172,800,000 ms.
     */
    const val FENETRE_MS = 48L * 3_600_000L // 48 h

    /** Vrai si l'émission n'est pas finie à [maintenant] et commence avant la fin de la fenêtre. */
    fun garder(debut: Long, fin: Long, maintenant: Long, fenetre: Long = FENETRE_MS): Boolean =
        fin > maintenant && debut < maintenant + fenetre

    fun ecrire(racine: File, nom: String, emissions: List<Emission>) {
        // L'ancien dossier s'efface au passage.
        File(File(racine, ANCIEN_DOSSIER), "$nom.tsv").delete()
        val cible = fichier(racine, nom)
        // With no file, existe and ecritLe report nothing rather than an empty guide.
        if (emissions.isEmpty()) {
            cible.delete()
            return
        }
        cible.parentFile?.mkdirs()
        // Un fichier temporaire puis un rangement : la lecture ne voit jamais un fichier à moitié écrit
        val temporaire = File(cible.parentFile, "${cible.name}.tmp")
        temporaire.bufferedWriter(Charsets.UTF_8).use { ecriture ->
            for (e in emissions) {
                ecriture.write(
                    listOf(e.canal, "${e.debut}", "${e.fin}", e.titre, e.cle)
                        // Le TSV sépare par tabulations et veut une émission par ligne.
                        .joinToString("\t") { it.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ') },
                )
                ecriture.newLine()
            }
        }
        // If the rename fails, the target is deleted and the rename is tried once more. The result
        // of that second try is not checked.
        if (!temporaire.renameTo(cible)) { cible.delete(); temporaire.renameTo(cible) }
    }

    /** Moment d'écriture du fichier, ou null si le fichier manque ou est vide. */
    fun ecritLe(racine: File, nom: String): Long? {
        val fichier = fichier(racine, nom)
        // An empty file counts as absent, the same as in existe.
        if (!fichier.exists() || fichier.length() <= 0) return null
        return fichier.lastModified()
    }

    fun effacer(racine: File, nom: String) {
        fichier(racine, nom).delete()
    }

    fun effacerTout(racine: File) {
        // Only direct children are deleted. listFiles gives null when the folder is missing, so
        // nothing happens then.
        File(racine, DOSSIER).listFiles()?.forEach { it.delete() }
        // Les fichiers de l'ancien dossier partent eux aussi.
        File(racine, ANCIEN_DOSSIER).deleteRecursively()
    }

    fun existe(racine: File, nom: String) = fichier(racine, nom).let { it.exists() && it.length() > 0 }

    fun lire(racine: File, nom: String): List<Emission> {
        val fichier = fichier(racine, nom)
        if (!fichier.exists()) return emptyList()
        val resultat = runCatching {
            fichier.bufferedReader(Charsets.UTF_8).useLines { lignes ->
                lignes.mapNotNull { ligne ->
                    val p1 = ligne.indexOf('\t'); if (p1 <= 0) return@mapNotNull null
                    val p2 = ligne.indexOf('\t', p1 + 1); if (p2 < 0) return@mapNotNull null
                    val p3 = ligne.indexOf('\t', p2 + 1); if (p3 < 0) return@mapNotNull null
                    // With no fifth column, the title runs to the end of the line and the key is
                    // computed from it. With one, the key is everything after the fourth tab.
                    val p4 = ligne.indexOf('\t', p3 + 1) // la 5e colonne (clé), facultative
                    // A non-numeric start or end drops only that line.
                    val debut = ligne.substring(p1 + 1, p2).toLongOrNull() ?: return@mapNotNull null
                    val fin = ligne.substring(p2 + 1, p3).toLongOrNull() ?: return@mapNotNull null
                    val canal = ligne.substring(0, p1)
                    if (canal.isBlank()) return@mapNotNull null
                    if (p4 < 0) Emission(canal, debut, fin, ligne.substring(p3 + 1))
                    else Emission(canal, debut, fin, ligne.substring(p3 + 1, p4), ligne.substring(p4 + 1))
                }.toList()
            }
        }
        // Any failure is logged, and the whole file then reads as empty rather than partial.
        resultat.exceptionOrNull()?.let {
            Erreurs.noter("epgcore", "lire les émissions des chaînes d'un guide", it)
        }
        return resultat.getOrDefault(emptyList())
    }

    /** Émissions par clé de canal, triées par début. */
    fun lireParCanal(racine: File, nom: String): Map<String, List<Emission>> =
        lire(racine, nom)
            .groupBy { it.canal }
            .mapValues { (_, emissions) -> emissions.sortedBy { it.debut } }
}
