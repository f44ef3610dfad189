/*
 * Runs one full-screen pass that completes the catalogue fiches of movies or series while the rest
 * of the app is paused. lancer stores the starting counts, pauses every reader, shows the
 * non-cancelable dialog, starts the completer task and schedules suivi. suivi reads the counts on
 * the worker, paints progress on the main thread and re-posts itself every SUIVI_MS until the task
 * ends. finir runs only once and works out the tallies on the worker. bilan then either hands them
 * to suite or shows a summary. lancer must run first, because depart is lateinit.
 */
package com.quavolix.app.hote

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.KeyEvent
import android.widget.Button
import android.widget.FrameLayout
import com.quavolix.app.MainActivity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.RegleCompletionPleine
import com.quavolix.app.metadata.TmdbCatalogCompleter
import com.quavolix.app.ui.attente.AttenteMascotte
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.tv.onHostPauseForSingleConnection
import kotlin.Triple
/**
 * Full-screen pass that completes every fiche of the movies or of the series through
 * [TmdbCatalogCompleter]. Playback is paused while it runs, the pass can be stopped at any time,
 * and the progress and an estimate of the time left are shown on the mascotte.
 */
internal class CompletionPleine(
    private val activity: MainActivity,
    private val type: TmdbCatalogCompleter.Plein,
    // The connection whose catalogue is completed and counted.
    private val profile: ConnectionProfile,
    // When given, receives the tallies instead of the summary dialog, unless the pass was stopped.
    private val suite: ((Int, Int, Long) -> Unit)? = null,
    // Tallies of an earlier pass, added to this one's in the summary.
    private val avant: Triple<Int, Int, Long>? = null,
) {
    /**
     * Main-thread handler: suivi, finir and the button and key listeners all run here, so termine
     * is only touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val films = type == TmdbCatalogCompleter.Plein.FILMS
    private val dialogue = Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen)

    // Counts when the pass started.
    private lateinit var depart: RegleCompletionPleine.Chiffres
    /**
     * Set by lancer and used only in the activity log entry.
     */
    private var estimeMs = 0L
    /**
     * Taken at construction, not in lancer, so the elapsed time includes any delay before lancer
     * is called.
     */
    private val debutMs = SystemClock.elapsedRealtime()
    /**
     * Volatile because the keep-going check handed to tache reads it, possibly from another
     * thread.
     */
    @Volatile private var arret = false
    /**
     * Makes finir run once and makes any pending suivi callback return early.
     */
    private var termine = false
    private val tache = TmdbCatalogCompleter(activity,
        { profile },
        { !arret },
        type)
    private val mascotte =
        AttenteMascotte(activity, AttenteMascotte.Mode.COMPLETE,
            if (films) AttenteMascotte.Genre.FILMS else AttenteMascotte.Genre.SERIES).apply {
            titre = Tr.t(if (films) "Compléter toutes les fiches des films" else "Compléter toutes les fiches des séries")
            sousTitreAutre = Tr.t("Résumés, acteurs et photos sont ajoutés. La lecture reprendra à la fin.")
            // A null total falls back to nombre, so (3, null) reads as 3 of 3.
            compteurAutre = { nombre, total ->
                Tr.f("%1\$s fiches faites sur %2\$s", nombre, total ?: nombre)
            }
            accent = activity.settingsStore.highlightColorInt()
        }
    private val suivi = object : Runnable {
        override fun run() {
            // suivi may already be queued when finir removes its callbacks, so it checks again
            // here.
            if (termine) return
            // The counts come from the catalogue database, so they are read on the worker and
            // painted back on the main thread.
            activity.worker.execute {
                val comptes = runCatching {
                    TmdbCatalogCompleter.comptes(activity, profile, type)
                }.onFailure { Erreurs.noter("catalogue", "lire l'avancement des fiches", it) }.getOrNull()
                // The completer state is read together with the counts, so both describe the same
                // moment.
                val etat = TmdbCatalogCompleter.state
                handler.post {
                    // finir may have run while the worker was reading, so the post checks termine
                    // again.
                    if (termine) return@post
                    if (comptes != null) {
                        val chiffres = RegleCompletionPleine.chiffres(comptes[0], comptes[1], comptes[2])
                        val fait = faites(chiffres)
                        // Clamped to the starting remainder: with depart.restant at 100 and 105
                        // handled, the mascotte shows 100 of 100.
                        mascotte.progression(fait.coerceAtMost(depart.restant), depart.restant)
                        // While TMDB has paused the completer, the time estimate is replaced by a
                        // waiting message.
                        mascotte.droiteAutre = if (etat == TmdbCatalogCompleter.State.OFFLINE)
                            Tr.t("Pause demandée par TMDB, la suite reprend toute seule")
                        else Tr.f("encore environ %1\$s",
                            RegleCompletionPleine.duree(RegleCompletionPleine.tempsRestantMs(chiffres.restant, fait,
                                SystemClock.elapsedRealtime() - debutMs,
                                moyenneAppareil(activity, films))))
                    }
                    // A finished task or an invalid key ends the pass as not stopped by the user,
                    // so suite may still receive the tallies.
                    if (!tache.fini && etat != TmdbCatalogCompleter.State.INVALID_KEY) {
                        handler.postDelayed(this, SUIVI_MS)
                    } else {
                        finir(false)
                    }
                }
            }
        }
    }

    /**
     * Pauses every page and coordinator that reads from the provider, stops the background
     * completer and disconnects the provider network before the pass starts.
     */
    private fun arreterTout() {
        // Cleared again in bilan, whichever way the pass ends.
        activity.configurationTransferBusy = true
        // All pauses share one runCatching, so a failure skips the pauses after it, but the
        // completer stop and the disconnect below still run.
        runCatching {
            activity.tvPage?.onHostPauseForSingleConnection()
            activity.filmPage?.onHostPauseForSingleConnection()
            activity.seriesPage?.onHostPauseForSingleConnection()
            activity.epgPage?.onHostPauseForSingleConnection()
            activity.replayCoordinator.onHostPause()
            activity.marvinCoordinator.onHostPause()
            activity.marvinPage?.onHostPause()
            activity.searchPage?.onHostPause()
        }.onFailure { Erreurs.noter("catalogue", "arrêter les lectures avant de compléter les fiches", it) }
        activity.tmdbCompleter.stop()
        activity.disconnectProviderNetwork(false)
    }

    /** Fiches handled (completed or not found) since the pass started. */
    private fun faites(state: RegleCompletionPleine.Chiffres): Int =
        (state.completes + state.nonTrouvees) - (depart.completes + depart.nonTrouvees)

    private fun finir(deLArret: Boolean) {
        if (termine) return
        termine = true
        arret = true
        handler.removeCallbacks(suivi)
        tache.stop()
        // Measured on the main thread before the worker reads the final counts.
        val dureeMs = SystemClock.elapsedRealtime() - debutMs
        activity.worker.execute {
            val courant = runCatching {
                TmdbCatalogCompleter.comptes(activity, profile, type)
            }.onFailure { Erreurs.noter("catalogue", "lire le bilan des fiches", it) }.getOrNull()
            // If the counts cannot be read, the start counts are used instead, so both tallies
            // come out as zero.
            val maintenant = courant?.let {
                RegleCompletionPleine.chiffres(it[0], it[1], it[2])
            } ?: depart
            // Differences below zero count as nothing done.
            val completes = (maintenant.completes - depart.completes).coerceAtLeast(0)
            val nonTrouvees = (maintenant.nonTrouvees - depart.nonTrouvees).coerceAtLeast(0)
            // Only a non-null measure is stored. It is the value moyenneAppareil returns for the
            // next estimate.
            RegleCompletionPleine.moyenneMesuree(completes + nonTrouvees, dureeMs)?.let { mesure ->
                activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putLong(if (films) MOYENNE_FILMS else MOYENNE_SERIES, mesure)
                    .apply()
            }
            runCatching {
                ActivityLog(activity).record(ActivityLog.Event.TMDB_COMPLETED,
                    RegleCompletionPleine.releve(films, completes, nonTrouvees, estimeMs, dureeMs, deLArret))
            }.onFailure { Erreurs.noter("catalogue", "noter le relevé des fiches", it) }
            // The summary touches views, so it goes back to the main thread.
            handler.post { bilan(completes, nonTrouvees, dureeMs, deLArret) }
        }
    }

    /**
     * Closes the pass: hands the tallies to [suite] when it was not stopped, otherwise restarts the
     * background completer and shows the summary; closing the summary goes back to the home page.
     */
    private fun bilan(completes: Int, nontrouvees: Int, dureeMs: Long, interrompu: Boolean) {
        // The dismiss is wrapped in runCatching so that the flags below are always reset.
        runCatching { dialogue.dismiss() }
        activity.configurationTransferBusy = false
        activity.completionPleine = null
        // On this path the early return skips restarting the background completer and skips the
        // summary.
        if (suite != null && !interrompu && !activity.isFinishing && !activity.isDestroyed) {
            suite.invoke(completes, nontrouvees, dureeMs)
            return
        }
        // The background completer restarts only while the host activity is resumed.
        if (activity.hostResumed) activity.tmdbCompleter.start()
        if (activity.isFinishing || activity.isDestroyed) return
        // The summary includes the tallies of the earlier pass, if any.
        val tousCompletes = completes + (avant?.first ?: 0)
        val tousNonTrouvees = nontrouvees + (avant?.second ?: 0)
        val tousDureeMs = dureeMs + (avant?.third ?: 0L)
        val lignes = arrayOf(
            Tr.f("%1\$d fiches complétées", tousCompletes),
            Tr.f("%1\$d fiches non trouvées", tousNonTrouvees),
            Tr.f("Durée : %1\$s", RegleCompletionPleine.duree(tousDureeMs)))
        // Dismissing the summary by any means returns to the home page.
        DialogButtons.builder(activity)
            .setTitle(Tr.t("Bilan"))
            .setMessage(lignes.joinToString("\n")
                + if (interrompu) "\n\n" + Tr.t(
                    "Arrêté avant la fin : ce qui est fait est gardé, la suite reprendra au prochain appui.") else "")
            .setPositiveButton(Tr.t("OK"), null)
            .setOnDismissListener { fermerBilan() }
            .show()
    }

    internal fun fermerBilan() = activity.showHomePage()

    /**
     * Records the start counts and the estimate before anything reads them, then pauses the
     * readers before the dialog and the task start.
     */
    fun lancer(depart: RegleCompletionPleine.Chiffres, estimeMs: Long) {
        this.depart = depart
        this.estimeMs = estimeMs
        arreterTout()
        // "Stop" is a visible, focusable button, usable without reaching for the Back key.
        val arreter = Button(activity).apply {
            text = Tr.t("Arrêter"); setOnClickListener { arreter() }
        }
        dialogue.setContentView(FrameLayout(activity).apply {
            keepScreenOn = true
            addView(mascotte, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            addView(arreter, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.END).apply {
                // The margins scale with the screen: on 1920 by 1080, top is 1080 / 20 = 54 px and
                // end is 1920 / 25 = 76 px, since integer division drops the fraction.
                topMargin = activity.resources.displayMetrics.heightPixels / 20
                marginEnd = activity.resources.displayMetrics.widthPixels / 25
            })
        })
        // Back must not simply close the dialog, which would leave the task running, so Back goes
        // through the key listener.
        dialogue.setCancelable(false)
        // The remote's Back stops the pass too.
        dialogue.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                this.arreter()
                true
            } else {
                false
            }
        }
        dialogue.show()
        // Styling and focus come after show, so the button is attached and can take focus from the
        // remote.
        DialogButtons.styleButton(activity, arreter, true)
        arreter.requestFocus()
        // Shows 0 of the start remainder until the first poll a second later.
        mascotte.progression(0, depart.restant)
        tache.start()
        handler.postDelayed(suivi, SUIVI_MS)
    }

    /**
     * Public entry for stopping the pass. It marks the pass as interrupted, so the summary is
     * shown instead of calling suite.
     */
    fun arreter() = finir(deLArret = true)

    companion object {
        // Last measured average, kept separately for movies and series.
        private const val PREFS = "quavolix_completion_pleine"
        private const val MOYENNE_FILMS = "moyenne_films_ms"
        private const val MOYENNE_SERIES = "moyenne_series_ms"
        // Interval in milliseconds between two progress polls.
        private const val SUIVI_MS = 1_000L

        /** The average stored by the last pass on this device, or null when none was recorded. */
        fun moyenneAppareil(context: Context, films: Boolean): Long? = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(if (films) MOYENNE_FILMS else MOYENNE_SERIES, 0)
            .takeIf { it > 0 }
    }
}
