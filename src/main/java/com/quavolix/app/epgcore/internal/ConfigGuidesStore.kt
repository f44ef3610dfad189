/*
 * Keeps the guides configuration in memory and in a file. The first courante() call lazily reads
 * and validates the cached file under a lock. rafraichir() downloads from adresse, validates the
 * text, writes it to the file and replaces the in-memory copy. SharedPreferences hold the last
 * attempt time, the last success time and the last failure reason, which etat() and aRafraichir()
 * read.
 */
package com.quavolix.app.epgcore.internal

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.net.QuavoLixHttp
import java.io.File
import java.io.IOException

/**
 * Config des guides propre à l'epgcore (guides.json) : lecture validée, cache en mémoire et sur
 * fichier, rafraîchissement depuis [adresse].
 */
class ConfigGuidesStore(context: Context, private val adresse: String = ADRESSE) {
    private val app = context.applicationContext
    private val fichier = File(app.filesDir, NOM)
    private val prefs = app.getSharedPreferences("epg_config_guides", Context.MODE_PRIVATE)

    @Volatile private var chargee = false
    @Volatile private var memoire: ConfigGuides? = null

    class Etat(
        val version: String?,
        val dernierSucces: Long,
        val dernierEssai: Long,
        val dernierEchec: String?,
    )

    enum class Resultat { MIS_A_JOUR, INCHANGE, RESEAU, FORMAT_INCONNU, ILLISIBLE }

    // Le rythme tient compte d'un essai déjà fait depuis le lancement du processus.
    fun aRafraichir(maintenant: Long = System.currentTimeMillis()): Boolean =
        RythmeConfigGuides.INSTANCE.aRafraichir(courante() != null, prefs.getLong(SUCCES, 0L), prefs.getLong(ESSAI, 0L), essaiDepuisLeLancement, maintenant)

    fun courante(): ConfigGuides? {
        // Double-checked locking: memoire is assigned before chargee, so a thread that sees
        // chargee true also sees the loaded value. A missing or invalid file still sets chargee,
        // so the file is read at most once and the result stays null.
        if (!chargee) synchronized(this) { if (!chargee) { memoire = lireFichier(); chargee = true } }
        return memoire
    }

    fun etat(): Etat = Etat(courante()?.version, prefs.getLong(SUCCES, 0L), prefs.getLong(ESSAI, 0L), prefs.getString(ECHEC, null))

    fun rafraichir(): Resultat {
        essaiDepuisLeLancement = true
        val maintenant = System.currentTimeMillis()
        // The attempt time is saved before any network call, so a refresh that fails still counts
        // for pacing in aRafraichir().
        prefs.edit().putLong(ESSAI, maintenant).apply()
        val text = try {
            val connection = QuavoLixHttp.open(adresse, QuavoLixHttp.EPG.copy(accept = "application/json, */*", acceptEncoding = "identity"))
            try {
                // A non-2xx status returns RESEAU and records a reason such as "HTTP 503"; the
                // finally block still disconnects.
                if (connection.responseCode !in 200..299) return echec(Resultat.RESEAU, "HTTP ${connection.responseCode}")
                QuavoLixHttp.readUpTo(connection.inputStream, 2_000_001)
            } finally {
                QuavoLixHttp.disconnectQuietly(connection)
            }
        } catch (e: IOException) {
            return echec(Resultat.RESEAU, e.javaClass.simpleName)
        }
        return when (val lecture = LectureConfigGuides.INSTANCE.lire(text)) {
            is LectureConfig.FormatInconnu -> echec(Resultat.FORMAT_INCONNU, "format ${lecture.format}")
            is LectureConfig.Illisible -> echec(Resultat.ILLISIBLE, lecture.raison)
            else -> {
                lecture as LectureConfig.Ok
                // The previous config is captured before memoire is replaced. Equal versions give
                // INCHANGE, but the file is rewritten and the success time is updated anyway.
                val precedente = courante()
                ecrire(text)
                memoire = lecture.config
                // Setting chargee stops a later courante() from rereading the file over the fresh
                // config.
                chargee = true
                prefs.edit().putLong(SUCCES, maintenant).remove(ECHEC).apply()
                if (precedente?.version == lecture.config.version) Resultat.INCHANGE else Resultat.MIS_A_JOUR
            }
        }
    }

    private fun echec(resultat: Resultat, raison: String): Resultat = resultat.also { prefs.edit().putString(ECHEC, raison).apply() }

    private fun ecrire(text: String) {
        // Writing to a temp file first means a partial write never replaces the last valid file.
        // If the rename fails, the target is deleted and the rename is tried again.
        val temp = File(fichier.parentFile, "$NOM.tmp")
        temp.writeText(text, Charsets.UTF_8)
        if (!temp.renameTo(fichier)) { fichier.delete(); temp.renameTo(fichier) }
    }

    private fun lireFichier(): ConfigGuides? {
        if (!fichier.exists()) return null
        val text = try {
            fichier.readText(Charsets.UTF_8)
        } catch (_: IOException) {
            return null
        }
        // Any read result other than Ok, like an unreadable file, gives null, the same as an
        // absent file.
        return (LectureConfigGuides.INSTANCE.lire(text) as? LectureConfig.Ok)?.config
    }

    companion object {
        const val ADRESSE = "https://epg.example/updates/guides/guides.json"
        private const val NOM = "guides.json"
        private const val SUCCES = "dernier_succes"
        private const val ESSAI = "dernier_essai"
        private const val ECHEC = "dernier_echec"
        /**
         * This flag lives in the companion object, so every instance in the process shares it.
         */
        @Volatile private var essaiDepuisLeLancement = false
    }
}
