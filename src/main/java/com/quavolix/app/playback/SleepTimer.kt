/*
 * Keeps one in-memory sleep countdown on a main-thread Handler: start posts a warning runnable one
 * minute before the end and an expiry runnable at the end, and both cancel and expiry remove them
 * and clear endsAt. The warning dialog uses the Activity given to attach, held weakly so the
 * warning is skipped once that Activity is gone or finishing. onChanged is called after every
 * state change so labels can refresh.
 */
package com.quavolix.app.playback

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique
import java.lang.ref.WeakReference

/**
 * Minuterie de veille propre à l'app, gardée en mémoire. Une minute avant
 * l'échéance, un avertissement propose « Continuer 30 min » ou « Arrêter
 * maintenant » ; à l'échéance, onExpire est appelé.
 */
object SleepTimer {

    val CHOICES_MIN = listOf(30, 60, 90, 120)
    private const val WARNING_MS = 60_000L
    private const val EXTEND_MIN = 30

    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }
    private var endsAt = 0L                       // elapsedRealtime de l'échéance
    private var onExpire: () -> Unit = {}
    private var activityRef: WeakReference<Activity>? = null
    private var warning: AlertDialog? = null
    /** Appelé à chaque changement d'état de la minuterie. */
    var onChanged: (() -> Unit)? = null

    private val warn = Runnable { showWarning() }
    private val expire = Runnable { expireNow() }

    fun attach(activity: Activity, onExpire: () -> Unit) {
        activityRef = WeakReference(activity)
        this.onExpire = onExpire
    }

    fun isRunning(): Boolean = endsAt > 0L

    /** Minutes restantes, arrondi au-dessus (pour « encore 1 min »). */
    fun remainingMinutes(now: Long = SystemClock.elapsedRealtime()): Int {
        if (endsAt <= 0L) return 0
        val left = endsAt - now
        // Rounds up: 61000 ms left gives 2, 1 ms gives 1, and a deadline already passed gives 0.
        return (((if (left < 0) 0L else left) + 59_999L) / 60_000L).toInt()
    }

    /** Libellé de la minuterie. */
    fun label(): String =
        if (isRunning()) Tr.f("🌙 %1\$d min", remainingMinutes()) else Tr.t("🌙 Veille")

    /** (Ré)armer : l'avertissement arrive une minute avant l'échéance. */
    fun start(minutes: Int) {
        // Cancelling first keeps runnables from an earlier start from firing against the new
        // deadline.
        cancel()
        endsAt = SystemClock.elapsedRealtime() + minutes * 60_000L
        // For a 1-minute timer the delay clamps to 0 and the warning is posted at once.
        handler.postDelayed(warn, (minutes * 60_000L - WARNING_MS).coerceAtLeast(0))
        handler.postDelayed(expire, minutes * 60_000L)
        onChanged?.invoke()
    }

    fun cancel() {
        handler.removeCallbacks(warn)
        handler.removeCallbacks(expire)
        endsAt = 0L
        runCatching { warning?.dismiss() }
        warning = null
        onChanged?.invoke()
    }

    private fun showWarning() {
        val a = activityRef?.get() ?: return
        if (a.isFinishing) return
        warning = DialogButtons.builder(a)
            .setTitle(Tr.t("Minuterie de veille"))
            .setMessage(Tr.t("quavoLix va s’arrêter dans 1 minute."))
            .setPositiveButton(Tr.f("Continuer %1\$d min", EXTEND_MIN)) { _, _ -> start(EXTEND_MIN) }
            .setNegativeButton(Tr.t("Arrêter maintenant")) { _, _ -> expireNow() }
            .setCancelable(true)
            .create()
            .also {
                // Styling and focus wait until the dialog is shown, because getButton can return
                // null before that, hence also the safe call.
                it.setOnShowListener { _ ->
                    DialogButtons.style(a, it)
                    it.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
                }
            }
            .also { it.showUnique() }
    }

    /**
     * State is cleared before onExpire runs, so a callback that starts a new timer is not undone
     * afterwards; a failing callback is logged through Erreurs.noter instead of propagating.
     */
    internal fun expireNow() {
        handler.removeCallbacks(warn)
        handler.removeCallbacks(expire)
        endsAt = 0L
        runCatching { warning?.dismiss() }
        warning = null
        onChanged?.invoke()
        runCatching { onExpire() }.exceptionOrNull()?.let {
            Erreurs.noter("playback", "arrêt par la minuterie de veille", it)
        }
    }
}
