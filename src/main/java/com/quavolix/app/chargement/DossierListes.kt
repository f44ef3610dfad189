/*
 * The folder of one provider's downloaded lists: for each list its categories file, its titles
 * file and the extract of the newest titles, plus a small state file. The state keeps, per list,
 * the download time and fingerprint, the fingerprint last stored in the database, whether the
 * newest-titles pass is done (so the full list remains to store in the background), its time and
 * first-fill flag, the known title count and the size of the titles file.
 */
package com.quavolix.app.chargement

import com.quavolix.app.chargement.RegleChargement.Liste
import java.io.File
import java.security.MessageDigest
import java.util.Properties

/** Dossier des listes téléchargées d'un fournisseur, et leur état. */
class DossierListes(private val dossier: File) {

    private val fichierEtat = File(dossier, "etat.properties")
    private val etat = Properties().apply {
        runCatching { if (fichierEtat.isFile) fichierEtat.inputStream().use { load(it) } }
    }

    fun categories(liste: Liste): File = File(dossier, "${liste.cle}.categories")
    fun titres(liste: Liste): File = File(dossier, "${liste.cle}.titres")
    fun nouveautes(liste: Liste): File = File(dossier, "${liste.cle}.nouveautes")

    private fun lire(liste: Liste, cle: String): String? = synchronized(etat) { etat.getProperty("${liste.cle}.$cle") }

    private fun ecrire(liste: Liste, valeurs: Map<String, String?>) = synchronized(etat) {
        valeurs.forEach { (cle, valeur) ->
            if (valeur == null) etat.remove("${liste.cle}.$cle") else etat.setProperty("${liste.cle}.$cle", valeur)
        }
        dossier.mkdirs()
        val tmp = File(dossier, "etat.properties.tmp")
        tmp.outputStream().use { etat.store(it, null) }
        if (!tmp.renameTo(fichierEtat)) {
            fichierEtat.delete()
            tmp.renameTo(fichierEtat)
        }
    }

    /** La liste est sur disque (ses deux fichiers) et son téléchargement est noté. */
    fun present(liste: Liste): Boolean =
        lire(liste, TELECHARGEE) != null && categories(liste).isFile && titres(liste).isFile

    /** Âge du téléchargement, en ms (négatif si l'horloge a reculé). */
    fun age(liste: Liste): Long =
        System.currentTimeMillis() - (lire(liste, TELECHARGEE)?.toLongOrNull() ?: 0L)

    /** Efface les fichiers de la liste et son état de téléchargement ; l'empreinte en base reste. */
    fun oublier(liste: Liste) {
        categories(liste).delete()
        titres(liste).delete()
        nouveautes(liste).delete()
        ecrire(liste, mapOf(TELECHARGEE to null, EMPREINTE to null, NOUVEAUTES to null))
    }

    fun noterTelechargee(liste: Liste, empreinte: String) {
        ecrire(liste, mapOf(TELECHARGEE to System.currentTimeMillis().toString(), EMPREINTE to empreinte, NOUVEAUTES to null))
    }

    fun noterTailleTitres(liste: Liste, octets: Long) = ecrire(liste, mapOf(TAILLE to octets.toString()))

    /** Taille du dernier fichier des titres, 0 si inconnue. */
    fun tailleTitres(liste: Liste): Long = lire(liste, TAILLE)?.toLongOrNull() ?: 0L

    fun empreinteFichier(liste: Liste): String? = lire(liste, EMPREINTE)
    fun empreinteEnregistree(liste: Liste): String? = lire(liste, EMPREINTE_BASE)

    /** La liste entière est en base : son empreinte y est retenue, plus rien à enregistrer en fond. */
    fun noterEnregistree(liste: Liste) {
        ecrire(liste, mapOf(EMPREINTE_BASE to empreinteFichier(liste), NOUVEAUTES to null))
    }

    /** Les plus récentes sont en base : la liste entière reste à enregistrer en fond. */
    fun noterNouveautes(liste: Liste, titres: Int, maintenant: Long, premier: Boolean) {
        ecrire(liste, mapOf(NOUVEAUTES to "1", TITRES to titres.toString(), REPERE to maintenant.toString(), PREMIER to premier.toString()))
    }

    fun nouveautesFaites(liste: Liste): Boolean = lire(liste, NOUVEAUTES) != null

    /** Heure des plus récentes, reprise pour l'enregistrement complet ; sinon celle du téléchargement. */
    fun repere(liste: Liste): Long =
        lire(liste, REPERE)?.toLongOrNull() ?: lire(liste, TELECHARGEE)?.toLongOrNull() ?: System.currentTimeMillis()

    fun premier(liste: Liste): Boolean = lire(liste, PREMIER).toBoolean()

    fun titresConnus(liste: Liste): Int = lire(liste, TITRES)?.toIntOrNull() ?: 0

    companion object {
        private const val TELECHARGEE = "telechargee"
        private const val EMPREINTE = "empreinte"
        private const val EMPREINTE_BASE = "empreinte_base"
        private const val NOUVEAUTES = "nouveautes"
        private const val TITRES = "titres"
        private const val REPERE = "repere"
        private const val PREMIER = "premier"
        private const val TAILLE = "taille_titres"

        /** Empreinte SHA-256 du contenu des fichiers et des titres masqués. */
        fun empreinte(fichiers: List<File>, masquees: Set<String>): String {
            val sha = MessageDigest.getInstance("SHA-256")
            val tampon = ByteArray(64 * 1024)
            fichiers.forEach { f ->
                f.inputStream().use { flux ->
                    while (true) {
                        val n = flux.read(tampon)
                        if (n < 0) break
                        sha.update(tampon, 0, n)
                    }
                }
            }
            masquees.sorted().forEach { sha.update(it.toByteArray(Charsets.UTF_8)); sha.update(0) }
            return sha.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
