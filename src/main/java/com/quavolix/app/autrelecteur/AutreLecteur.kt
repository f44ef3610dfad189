/*
 * Launches a video in an external player through an ACTION_VIEW intent. It can launch for a result
 * with startActivityForResult, or without one in a new task, and reports position, duration and
 * completion through a single pending callback that surResultat consumes. Launched packages go
 * into a shared set that fermerLecteursLances and fermetureImpossible use later; both do nothing
 * while a transfer window set by marquerTransfert is open. The return destination is saved in
 * shared preferences before leaving and is read back only within six hours. All state is
 * process-wide, so only one result callback can be pending at a time.
 */
package com.quavolix.app.autrelecteur

import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock

import com.quavolix.app.i18n.Tr
import com.quavolix.app.surveillance.Secours
import com.quavolix.app.ui.common.Viewport

import java.util.concurrent.CopyOnWriteArraySet

/**
 * Ouvre une vidéo dans un lecteur externe (VLC, MX Player, Nova Player) via
 * ACTION_VIEW, avec le titre passé au lecteur et la reprise au point de lecture,
 * et récupère au retour la position et la durée de lecture.
 */
object AutreLecteur {

    /** Un lecteur vidéo connu. */
    class Lecteur(val paquet: String, val nom: String, val installe: Boolean)

    /**
     * Destination to reopen after the external player returns: content type, id and optional
     * episode, as read by retourMemorise.
     */
    class RetourFiche(val type: String, val id: String, val episode: String?)

    const val VLC = "org.videolan.vlc"
    const val MX_PRO = "com.mxtech.videoplayer.pro"
    const val MX_GRATUIT = "com.mxtech.videoplayer.ad"
    const val NOVA = "org.courville.nova"

    /** Lecteurs connus : paquet et nom affiché. */
    val CONNUS: List<Pair<String, String>> = listOf(
        Pair(VLC, "VLC"),
        Pair(MX_PRO, "MX Player Pro"),
        Pair(MX_GRATUIT, "MX Player"),
        Pair(NOVA, "Nova Player"),
    )

    /**
     * Request code by which surResultat recognises results from this object; results with any
     * other code are left to the caller.
     */
    private const val REQUETE = 4747
    private const val CLE_SIMPLE = "simple_"
    private const val PREFS = "autre_lecteur"
    private const val PREFS_RETOUR = "quavolix_autre_lecteur_retour"
    /**
     * Six hours in milliseconds, compared against the stored "at" timestamp.
     */
    private const val RETOUR_VALIDE_MS = 6L * 60L * 60L * 1000L

    // Callback de retour, déposé le temps du lancement (in-memory uniquement).
    private var retour: ((positionMs: Long, dureeMs: Long, terminee: Boolean) -> Unit)? = null

    // Paquets des lecteurs lancés par QuavoLix, seuls candidats à la fermeture.
    private val lances: CopyOnWriteArraySet<String> = CopyOnWriteArraySet()
    /**
     * Once this many close attempts are spent, the launched set is cleared instead of trying
     * again.
     */
    private const val ESSAIS_FERMETURE_MAX = 4
    @Volatile private var derniereFermetureMs = 0L
    @Volatile private var essaisFermeture = 0

    /** Lecteur recommandé : VLC sur tablette, Nova sinon. */
    fun recommande(): String =
        if (Viewport.tablette) VLC else NOVA

    /**
     * Construit l'Intent ACTION_VIEW vers le lecteur externe (paquet fixé quand il
     * est connu, sélecteur système sinon — avec le titre passé au lecteur et la
     * reprise au point de lecture).
     */
    private fun intent(url: String, titre: String, reprendreMs: Long, paquet: String?): Intent {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(Uri.parse(url), "video/*")
            putExtra("title", titre)
            // MX Player reçoit la reprise en Int, les autres lecteurs ciblés en Long.
            // Sans paquet cible (sélecteur), on emprunte le format MX.
            if (paquet != null) {
                setPackage(paquet)
                if (paquet == MX_PRO || paquet == MX_GRATUIT) {
                    // For MX, the explicit component targets its player activity directly, and
                    // return_result asks it to send back the extras that surResultat reads.
                    component = ComponentName(paquet, if (paquet == MX_PRO) "com.mxtech.videoplayer.ActivityScreen" else "com.mxtech.videoplayer.ad.ActivityScreen")
                    putExtra("return_result", true)
                    if (reprendreMs > 0L) {
                        // Values above Int.MAX_VALUE are clamped before toInt so the position
                        // cannot wrap to a negative number; a value of 90000 ms passes unchanged.
                        putExtra("position", (if (reprendreMs > Int.MAX_VALUE) Int.MAX_VALUE.toLong() else reprendreMs).toInt())
                    }
                } else if (reprendreMs > 0L) {
                    // Targeted players other than MX receive the position as an unchanged Long.
                    putExtra("position", reprendreMs)
                }
            } else if (reprendreMs > 0L) {
                putExtra("position", (if (reprendreMs > Int.MAX_VALUE) Int.MAX_VALUE.toLong() else reprendreMs).toInt())
            }
        }
        return intent
    }

    /**
     * True when at least one known player other than this app is installed; reserve entries from
     * lecteurs always have installe set to false.
     */
    fun disponible(activity: Activity): Boolean =
        lecteurs(activity).any { it.installe }

    /** Ouvre la vidéo dans le lecteur externe et attend son résultat (paquet null = sélecteur). */
    fun ouvrir(
        activity: Activity,
        url: String,
        titre: String,
        reprendreMs: Long,
        paquet: String? = null,
        callback: ((positionMs: Long, dureeMs: Long, terminee: Boolean) -> Unit)? = null,
    ): Boolean {
        return try {
            // The callback is stored before launching so surResultat can find it, and it is
            // cleared on failure so a later result cannot call a stale callback.
            retour = callback
            val intent = intent(url, titre, reprendreMs, paquet)
            // The launch is recorded before the attempt, so the package stays in lances even when
            // the start throws.
            noterLancement(paquet)
            activity.startActivityForResult(
                if (paquet != null) intent else Intent.createChooser(intent, null),
                REQUETE,
            )
            true
        } catch (_: ActivityNotFoundException) {
            retour = null
            false
        } catch (_: SecurityException) {
            retour = null
            false
        }
    }

    /** Ouvre la vidéo dans une nouvelle tâche, sans attendre de résultat. */
    fun ouvrirSansRetour(activity: Activity, url: String, titre: String, reprendreMs: Long, paquet: String?): Boolean {
        return try {
            noterLancement(paquet)
            // Any pending callback is dropped, because a new-task launch returns no result.
            retour = null
            activity.startActivity(intent(url, titre, reprendreMs, paquet)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            false
        } catch (_: SecurityException) {
            false
        }
    }

    private fun noterLancement(paquet: String?) {
        // With no package the chooser may pick any known player, so all of them are recorded;
        // every launch also resets the close attempt counter.
        if (paquet != null) lances.add(paquet) else lances.addAll(CONNUS.map { it.first })
        essaisFermeture = 0
    }

    /**
     * Opens a window of 30 s by default, measured on elapsedRealtime so wall-clock changes do not
     * affect it; while it is open, both close methods do nothing.
     */
    fun marquerTransfert(durabilitéMs: Long = 30_000L) {
        transfertJusqua = SystemClock.elapsedRealtime() + durabilitéMs
    }

    fun finTransfert() { transfertJusqua = 0L }

    fun enTransfert(): Boolean = SystemClock.elapsedRealtime() < transfertJusqua

    /** Dernier retour reçu (diagnostic). */
    @Volatile var dernierRetour: String = ""

    @Volatile private var transfertJusqua = 0L

    fun surResultat(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUETE) return false
        // The result code and extra keys are recorded for diagnostics even when no callback is
        // pending.
        dernierRetour = "résultat $resultCode, valeurs [${data?.extras?.keySet()?.joinToString(",") ?: ""}]"
        // The callback is taken and cleared first, so each launch delivers at most one result.
        val rappel = retour
        retour = null
        if (rappel == null) return true
        val extras = data?.extras
        // Première valeur numérique trouvée parmi les clés, -1 sinon.
        fun nombre(extras: Bundle?, vararg cles: String): Long =
            cles.firstNotNullOfOrNull { (extras?.get(it) as? Number)?.toLong() } ?: -1L
        // Deux noms de clés possibles selon le lecteur.
        val positionMs = nombre(extras, "position", "extra_position")
        val dureeMs = nombre(extras, "duration", "extra_duration")
        // À défaut de « playback_completion », un retour sans position ni durée
        // mais avec la clé « end_by » compte comme terminé.
        val terminee = extras?.getString("end_by") == "playback_completion"
            || (positionMs < 0 && dureeMs < 0 && extras?.containsKey("end_by") == true)
        rappel(positionMs, dureeMs, terminee)
        return true
    }

    /** Persiste la fiche d'arrivée juste avant de céder l'écran au lecteur externe. */
    fun memoriserRetour(context: Context, type: String, id: String, episode: String? = null) {
        // The wall-clock "at" time saved here drives the expiry check in retourMemorise.
        context.applicationContext
            .getSharedPreferences(PREFS_RETOUR, Context.MODE_PRIVATE)
            .edit()
            .putString("type", type)
            .putString("id", id)
            .putString("episode", episode)
            .putLong("at", System.currentTimeMillis())
            .apply()
    }

    /** Fiche mémorisée pour le retour du lecteur externe, valable six heures. */
    fun retourMemorise(context: Context, maintenantMs: Long = System.currentTimeMillis()): RetourFiche? {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS_RETOUR, Context.MODE_PRIVATE)
        // A missing type or a blank id yields null; a missing timestamp reads as 0, so the age is
        // huge and the entry counts as expired.
        val type = prefs.getString("type", null) ?: return null
        val id = prefs.getString("id", null)
            ?.takeIf { it.isNotBlank() } ?: return null
        val age = maintenantMs - prefs.getLong("at", 0L)
        // Saved at T and read at T + 7 h, the age exceeds six hours, so null is returned; expired
        // entries are not removed here, only by oublierRetour.
        if (age > RETOUR_VALIDE_MS) return null
        val episode = prefs.getString("episode", null)?.takeIf { it.isNotBlank() }
        return RetourFiche(type, id, episode)
    }

    /**
     * Clears every stored key of the return destination.
     */
    fun oublierRetour(context: Context) {
        context.applicationContext
            .getSharedPreferences(PREFS_RETOUR, Context.MODE_PRIVATE)
            .edit().clear().apply()
    }

    /** Vrai si le lecteur doit être lancé sans sélecteur. */
    fun lancementSimple(activity: Activity, paquet: String?): Boolean = when {
        // On tablets the choice comes from a per-package flag that retenirSimple sets; it reads
        // false until it is set.
        paquet == null -> false // préférence vide : sélecteur
        // Hors tablette : toujours sans sélecteur.
        !Viewport.tablette -> true
        else -> activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(CLE_SIMPLE + paquet, false)
    }

    /**
     * A null package means the chooser is used, so nothing is stored.
     */
    fun retenirSimple(activity: Activity, paquet: String?) {
        if (paquet == null) return
        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(CLE_SIMPLE + paquet, true).apply()
    }

    /**
     * Tente de fermer les lecteurs lancés par QuavoLix (jamais QuavoLix lui-même),
     * au plus ESSAIS_FERMETURE_MAX fois et pas plus d'une fois toutes les 3 s.
     */
    fun fermerLecteursLances(context: Context): Boolean {
        // No close is tried when Secours.reglesAvant is set, when nothing was launched, or while a
        // transfer is in progress.
        if (Secours.reglesAvant) return false
        if (lances.isEmpty() || enTransfert()) return false
        // After four attempts the set is emptied, so later calls return false until a new launch
        // is recorded.
        if (essaisFermeture >= ESSAIS_FERMETURE_MAX) {
            lances.clear()
            return false
        }
        val maintenant = SystemClock.elapsedRealtime()
        // The timestamp and counter are updated before the service lookup, so a missing
        // ActivityManager still uses up an attempt.
        if (maintenant - derniereFermetureMs < 3_000L) return false
        derniereFermetureMs = maintenant
        essaisFermeture++
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager ?: return false
        // The app's own package is excluded, and each kill runs inside runCatching so one failure
        // does not stop the others.
        lances.filterNot { it == context.packageName }.forEach { paquetLecteur ->
            runCatching {@Suppress("DEPRECATION") am.killBackgroundProcesses(paquetLecteur) }
        }
        // True means kill requests were issued, not that the players stopped.
        return true
    }

    /** Nom du lecteur à fermer à la main quand la fermeture n'est pas possible, sinon null. */
    fun fermetureImpossible(): String? {
        if (Secours.reglesAvant || lances.isEmpty() || enTransfert()) return null
        // Asks FermetureLecteurExterne whether closing works on this SDK level; if it does, null
        // is returned and lances is kept for fermerLecteursLances.
        val decision = FermetureLecteurExterne.INSTANCE.decision(
            Build.VERSION.SDK_INT,
            true,
        )
        if (decision == FermetureLecteurExterne.Decision.POSSIBLE) return null
        val secours = Tr.t("le lecteur externe")
        // The display name is built from the launched packages via nomDe, with a translated
        // fallback; the set is then cleared so the message shows only once.
        val libelle = FermetureLecteurExterne.INSTANCE.nomAffiche(lances, ::nomDe, secours)
        lances.clear()
        return libelle
    }

    /**
     * Unknown packages are shown as their package name.
     */
    fun nomDe(paquet: String): String =
        CONNUS.firstOrNull { it.first == paquet }?.second ?: paquet

    /** Lecteurs proposés : installés d'abord, le recommandé en tête de chaque groupe. */
    fun lecteurs(activity: Activity): List<Lecteur> {
        val pm = activity.packageManager
        val recommande = recommande()
        // A package counts as installed when getPackageInfo does not throw, and this app is
        // excluded; sortedBy on a Boolean puts false first, so the recommended player leads.
        val installes = CONNUS.filter { it.first != activity.packageName && runCatching { pm.getPackageInfo(it.first, 0) }.isSuccess }
            .sortedBy { it.first != recommande }
        // Lecteurs recommandés non installés, proposés à l'installation.
        val reserve = listOf(NOVA, VLC)
            .filterNot { cible -> installes.any { it.first == cible } }
            .sortedBy { it != recommande }
            .map { cible -> CONNUS.first { it.first == cible } }
        return installes.map { Lecteur(it.first, it.second, true) } +
            reserve.map { Lecteur(it.first, it.second, false) }
    }
}
