/*
 * Checks the app's update files (the general release and the testers' one), offers a newer
 * version in a window, downloads its APK into the cache's "updates" folder, checks its SHA-256
 * and hands it to the system installer through UpdateFileProvider. Nothing installs without the
 * user's consent. A mandatory release cannot be put off; another one dismissed with "Plus tard"
 * stays quiet for a day (RegleMiseAJourPlay.reproposer). The automatic check runs at startup and
 * on return to the app at most once an hour, only while enabled; checkNow reports each state
 * (null while running, true on success, false on failure) to its callback.
 */
package com.quavolix.app.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.LicenceApi
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/** Vérification et proposition des mises à jour de l'application. */
object UpdateCoordinator {
    private const val BASE = "https://iptv.example/update/"
    private const val FICHIER = "version.json"
    private const val PREFS = "quavolix_update"
    private const val KEY_ENABLED = "enabled"
    private const val KEY_LAST_CHECK = "last_check_ms"
    private const val KEY_IGNOREE = "ignored_version"
    private const val KEY_IGNOREE_MS = "ignored_ms"

    private val main = Handler(Looper.getMainLooper())
    private val enCours = AtomicBoolean(false)

    /** L'hôte dit si une fenêtre automatique peut s'ouvrir maintenant. */
    @Volatile
    var peutProposer: () -> Boolean = { true }

    /** Vrai tant que la fenêtre de mise à jour est à l'écran. */
    @Volatile
    var fenetreOuverte: Boolean = false

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Contrôle automatique quotidien activé (par défaut oui). */
    fun enabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply()
    }

    /** Ligne « dernière vérification » des réglages. */
    fun derniereVerification(context: Context): String {
        val ms = prefs(context).getLong(KEY_LAST_CHECK, 0L)
        if (ms <= 0L) return Tr.t("Jamais vérifiée")
        return Tr.f("Dernière vérification : %1\$s", SimpleDateFormat(Tr.t("dd/MM/yyyy HH:mm"), Tr.locale()).format(Date(ms)))
    }

    /** Vrai une fois le contrôle du lancement parti : avant lui, aucune reprise n'est un retour. */
    @Volatile
    private var demarre = false

    /** Contrôle du lancement, s'il est activé. */
    fun checkAtStartup(activity: Activity) {
        demarre = true
        if (enabled(activity)) lancer(activity, false, null)
    }

    /** Au retour dans l'appli : nouveau contrôle s'il est activé et que le dernier date d'une heure. */
    fun auRetour(activity: Activity) {
        // The first resume of a start comes before the startup check, which offers the update itself.
        if (!demarre || !enabled(activity)) return
        if (!RegleMiseAJourPlay.reverifier(prefs(activity).getLong(KEY_LAST_CHECK, 0L), System.currentTimeMillis())) return
        lancer(activity, false, null)
    }

    /** Contrôle demandé : chaque état est rendu à [rappel] sur le fil principal. */
    fun checkNow(activity: Activity, rappel: (Boolean?, String) -> Any?) {
        rappel.invoke(null, Tr.t("Vérification en cours…"))
        lancer(activity, true, rappel)
    }

    private fun lancer(activity: Activity, manuel: Boolean, rappel: ((Boolean?, String) -> Any?)?) {
        if (!enCours.compareAndSet(false, true)) {
            rappel?.invoke(null, Tr.t("Vérification déjà en cours…"))
            return
        }
        Thread({ runCheck(activity, manuel, rappel, true) }, "quavolix-update").apply { isDaemon = true }.start()
    }

    /** Le contrôle lui-même, sur un fil de fond ; [libere] rend la main au prochain contrôle. */
    @JvmStatic
    fun runCheck(activity: Activity, manuel: Boolean, rappel: ((Boolean?, String) -> Any?)?, libere: Boolean) {
        try {
            val grand = UpdateInfo.parse(lire(BASE + FICHIER))
            val test = runCatching { UpdateInfo.parse(lire(BASE + RegleTesteurs.FICHIER)) }.getOrNull()
            val info = RegleTesteurs.choisir(grand, test, LicenceApi.identifiantAppareil(activity))
            prefs(activity).edit().putLong(KEY_LAST_CHECK, System.currentTimeMillis()).apply()
            val installee = versionInstallee(activity)
            if (info == null || !info.isNewerThan(installee)) {
                main.post { rappel?.invoke(true, if (info == null) Tr.t("Aucune mise à jour publiée.") else Tr.t("L’application est à jour.")) }
                return
            }
            main.post {
                rappel?.invoke(true, Tr.f("Version %1\$s disponible.", info.versionName))
                if (activity.isFinishing) return@post
                val p = prefs(activity)
                val reproposer = info.bloquePour(installee) || RegleMiseAJourPlay.reproposer(
                    info.versionCode.toInt(), p.getInt(KEY_IGNOREE, -1), p.getLong(KEY_IGNOREE_MS, 0L), System.currentTimeMillis(),
                )
                if (manuel || (reproposer && peutProposer())) showUpdate(activity, info)
            }
        } catch (e: Exception) {
            Erreurs.noter("update", "vérifier la mise à jour", e)
            main.post { rappel?.invoke(false, Tr.t("Vérification impossible : pas de réponse du serveur des mises à jour.")) }
        } finally {
            if (libere) enCours.set(false)
        }
    }

    /** Propose [info] ; une version obligatoire ne se remet pas à plus tard. */
    @JvmStatic
    fun showUpdate(activity: Activity, info: UpdateInfo) {
        if (activity.isFinishing || fenetreOuverte) return
        val obligatoire = info.bloquePour(versionInstallee(activity))
        val message = listOf(
            Tr.f("Version %1\$s", info.versionName),
            info.notes,
            if (obligatoire) Tr.t("Cette mise à jour est nécessaire pour continuer.") else "",
        ).filter { it.isNotBlank() }.joinToString("\n\n")
        val builder = DialogButtons.builder(activity)
            .setTitle(Tr.t("Mise à jour disponible"))
            .setMessage(message)
            .setCancelable(!obligatoire)
            .setPositiveButton(Tr.t("Installer")) { _, _ -> telecharger(activity, info) }
        if (!obligatoire) {
            builder.setNegativeButton(Tr.t("Plus tard")) { _, _ ->
                prefs(activity).edit().putInt(KEY_IGNOREE, info.versionCode.toInt())
                    .putLong(KEY_IGNOREE_MS, System.currentTimeMillis()).apply()
            }
        }
        val box = builder.create()
        box.setOnShowListener { DialogButtons.style(activity, box) }
        box.setOnDismissListener { fenetreOuverte = false }
        fenetreOuverte = true
        showUnique(box)
    }

    private fun telecharger(activity: Activity, info: UpdateInfo) {
        val attente = DialogButtons.builder(activity).setTitle(Tr.t("Mise à jour"))
            .setMessage(Tr.t("Téléchargement de la mise à jour…")).setCancelable(false).create()
        showUnique(attente)
        Thread({
            val resultat = runCatching {
                val dossier = File(activity.cacheDir, "updates").apply { mkdirs() }
                dossier.listFiles()?.forEach { it.delete() }
                val apk = File(dossier, info.apk)
                val connexion = QuavoLixHttp.open(BASE + info.apk, QuavoLixHttp.CONNECTION)
                try {
                    connexion.inputStream.use { entree -> apk.outputStream().use { entree.copyTo(it) } }
                } finally {
                    QuavoLixHttp.disconnectQuietly(connexion)
                }
                // Un fichier dont l'empreinte ne correspond pas n'est jamais proposé à l'installation.
                if (sha256(apk) != info.sha256) {
                    apk.delete()
                    error("empreinte SHA-256 différente")
                }
                apk
            }
            main.post {
                runCatching { attente.dismiss() }
                resultat.onSuccess { installer(activity, it) }.onFailure { e ->
                    Erreurs.noter("update", "télécharger la mise à jour", e)
                    val box = DialogButtons.builder(activity).setTitle(Tr.t("Mise à jour"))
                        .setMessage(Tr.t("Le téléchargement de la mise à jour a échoué. Réessayez plus tard."))
                        .setPositiveButton(Tr.t("OK"), null).create()
                    box.setOnShowListener { DialogButtons.style(activity, box) }
                    showUnique(box)
                }
            }
        }, "quavolix-update-apk").apply { isDaemon = true }.start()
    }

    private fun installer(activity: Activity, apk: File) {
        val uri = Uri.parse("content://${activity.packageName}.updates/${apk.name}")
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { activity.startActivity(intent) }
            .onFailure { Erreurs.noter("update", "ouvrir l'installateur", it) }
    }

    private fun lire(url: String): String {
        val connexion = QuavoLixHttp.open(url, QuavoLixHttp.CONNECTION)
        try {
            if (connexion.responseCode !in 200..299) error("HTTP ${connexion.responseCode}")
            return QuavoLixHttp.lireTexte(connexion)
        } finally {
            QuavoLixHttp.disconnectQuietly(connexion)
        }
    }

    private fun sha256(fichier: File): String {
        val sha = MessageDigest.getInstance("SHA-256")
        fichier.inputStream().use { flux ->
            val tampon = ByteArray(64 * 1024)
            while (true) {
                val n = flux.read(tampon)
                if (n < 0) break
                sha.update(tampon, 0, n)
            }
        }
        return sha.digest().joinToString("") { "%02x".format(it) }
    }

    private fun versionInstallee(context: Context): Long = runCatching {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }.getOrDefault(0L)
}
