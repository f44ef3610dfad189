/*
 * Keeps, per provider identity, the table of channels with replay (stream id -> days of archive)
 * and the provider clock offset, in two small JSON files of the given folder. read returns the
 * stored table with the day it was written; isFresh says whether that day is today. The offset is
 * kept with the time it was written, so offsetAgeMs tells how old it is.
 */
package com.quavolix.app.lofareplay

import com.quavolix.app.connection.ClesApprises
import com.quavolix.app.connection.ConnectionProfile
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** Cache des chaînes avec replay et de l'horloge du fournisseur, par identité de connexion. */
class ReplayArchiveCache(dossier: File, identite: String) {
    /** La table enregistrée et le jour (aaaammjj) où elle l'a été. */
    class Entree(val archive: Map<String, Int>, val jour: String)

    private val nom = Integer.toHexString(identite.hashCode())
    private val fichierArchive = File(dossier, "replay_archive_$nom.json")
    private val fichierHorloge = File(dossier, "replay_horloge_$nom.json")

    fun read(): Entree? = runCatching {
        if (!fichierArchive.isFile) return null
        val json = JSONObject(fichierArchive.readText())
        val table = json.getJSONObject("archive")
        val archive = LinkedHashMap<String, Int>()
        for (cle in table.keys()) archive[cle] = table.getInt(cle)
        Entree(archive, json.getString("jour"))
    }.getOrNull()

    fun write(archive: Map<String, Int>) {
        val json = JSONObject().put("jour", aujourdhui()).put("archive", JSONObject(archive as Map<*, *>))
        ecrire(fichierArchive, json)
    }

    /** Vrai si la table a été écrite aujourd'hui. */
    fun isFresh(entree: Entree): Boolean = entree.jour == aujourdhui()

    fun readOffset(): Long? = lireHorloge()?.optLong("decalageMs")

    fun writeOffset(decalageMs: Long) {
        ecrire(fichierHorloge, JSONObject().put("decalageMs", decalageMs).put("ecritLe", System.currentTimeMillis()))
    }

    /** Âge du décalage enregistré, ou Long.MAX_VALUE s'il n'y en a pas. */
    fun offsetAgeMs(): Long = lireHorloge()?.let { System.currentTimeMillis() - it.optLong("ecritLe") } ?: Long.MAX_VALUE

    private fun lireHorloge(): JSONObject? = runCatching {
        if (fichierHorloge.isFile) JSONObject(fichierHorloge.readText()) else null
    }.getOrNull()

    private fun ecrire(fichier: File, json: JSONObject) {
        fichier.parentFile?.mkdirs()
        // Written aside then renamed, so a reader never sees half a file.
        val temp = File(fichier.path + ".tmp")
        temp.writeText(json.toString())
        temp.renameTo(fichier)
    }

    private fun aujourdhui(): String = SimpleDateFormat("yyyyMMdd", Locale.ROOT).format(Date())

    companion object {
        fun pour(dossier: File, profile: ConnectionProfile): ReplayArchiveCache =
            ReplayArchiveCache(dossier, ClesApprises.identite(profile))
    }
}
