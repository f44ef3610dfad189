/*
 * Watches the app while it is in the foreground along two paths: a main-looper Runnable samples
 * ExitReports every five minutes and logs playback duration every thirty, while a task on the
 * Marvin thread pings the main thread each second and reports a freeze when the ping goes
 * unanswered. start and stop toggle the shared running flag, the ExitReports foreground state and
 * both loops. reponseEcranMs is written by the main thread and read by the watcher, hence
 * volatile.
 */
package com.quavolix.app.messages

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.marvin.filPageMarvin
import java.util.concurrent.Future

/**
 * Surveillance périodique de l'application active : un relevé toutes les
 * 5 minutes, et une note dans le journal toutes les 30 minutes tant qu'une
 * lecture dure. Une seconde surveillance, sur le Fil Marvin, poste chaque
 * seconde une tâche au fil principal et fait un relevé de gel
 * ([ExitReports.sampleGel]) quand celui-ci ne répond plus.
 */
class HealthMonitor(
    context: Context,
    // true si une lecture est en cours.
    private val playing: () -> Boolean
) {
    private val appContext = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    @Volatile private var running = false

    // Tâche qui surveille le fil principal ; annulée par [stop].
    @Volatile private var surveillance: Future<*>? = null

    @Volatile private var reponseEcranMs = 0L
    private var playbackSinceMs = 0L
    private var lastRecordMs = 0L

    fun start() {
        ExitReports.onForeground(appContext, true)
        running = true
        // Removing first keeps a repeated start from leaving two tick chains posted.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, SAMPLE_MS)
        // Remplace la surveillance précédente du fil principal.
        surveillance?.cancel(true)
        surveillerEcran()
    }

    fun stop() {
        ExitReports.onForeground(appContext, false)
        running = false
        // Reset so the next playback after a restart is timed from its own first tick, not from an
        // old session.
        playbackSinceMs = 0L
        handler.removeCallbacks(tick)
        surveillance?.cancel(true)
        surveillance = null
    }

    // Vide les caches d'image selon le niveau de mémoire demandé par le
    // système ; vidage complet aux niveaux critiques.
    fun onTrimMemory(level: Int) {
        // With platform values, level 15 or 40 and above empties the caches, level 10 trims
        // without emptying, and others such as 5 or 20 return untouched.
        val vide = level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL ||
            level >= android.content.ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
        val libere = vide ||
            level == android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW
        if (!libere) return
        RemoteImageLoader.trimMemory(vide)
    }

    // Relevé périodique ; note la durée de lecture toutes les RECORD_MS.
    private val tick: Runnable = object : Runnable {
        override fun run() {
            if (!running) return
            val now = SystemClock.elapsedRealtime()
            val snapshot = ExitReports.sample(appContext)
            val lecture = runCatching { playing() }
                .onFailure { Erreurs.noter("messages", "savoir si une lecture est en cours", it) }
                .getOrDefault(false)
            if (lecture) {
                // Playback is timed from the first tick that sees it, so with five-minute ticks
                // the first note comes 30 minutes after that tick and reports 30 min.
                if (playbackSinceMs == 0L) {
                    playbackSinceMs = now
                    lastRecordMs = now
                }
                if (now - lastRecordMs >= RECORD_MS) {
                    lastRecordMs = now
                    val minutes = (now - playbackSinceMs) / 60_000L
                    ActivityLog(appContext).record(
                        ActivityLog.Event.PLAYBACK_HEALTH,
                        "Lecture depuis $minutes min · $snapshot",
                    )
                }
            } else {
                playbackSinceMs = 0L
            }
            handler.postDelayed(this, SAMPLE_MS)
        }
    }

    // Poste chaque seconde [reponse] au fil principal et relève un gel
    // quand celui-ci n'y a pas répondu.
    private fun surveillerEcran() {
        // Starts from now so a timestamp left over from before start does not count as a freeze on
        // the first check.
        reponseEcranMs = SystemClock.elapsedRealtime()
        surveillance = fil.submit(Runnable {
            var dejaSignale = false
            // cancel(true) from stop or start interrupts the sleep, which then returns; clearing
            // running ends the loop at the next check.
            while (running && !Thread.currentThread().isInterrupted) {
                handler.post(reponse)
                try {
                    Thread.sleep(1000)
                } catch (e: InterruptedException) {
                    return@Runnable
                }
                val now = SystemClock.elapsedRealtime()
                val freeze = RegleGelEcran.bloque(reponseEcranMs, now)
                if (RegleGelEcran.releverMaintenant(freeze, dejaSignale)) {
                    val duree = now - reponseEcranMs
                    ExitReports.sampleGel(appContext, duree)
                }
                // Carries this second's result into the next check, so releverMaintenant sees
                // whether a freeze was already present one second earlier.
                dejaSignale = freeze
            }
        })
    }

    private val fil = filPageMarvin()

    // Exécuté sur le fil principal : date sa dernière réponse.
    private val reponse = Runnable {
        reponseEcranMs = SystemClock.elapsedRealtime()
    }

    private companion object {
        const val SAMPLE_MS = 5 * 60 * 1000L
        const val RECORD_MS = 30 * 60 * 1000L
    }
}
