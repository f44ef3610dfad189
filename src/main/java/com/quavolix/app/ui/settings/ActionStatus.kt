/*
 * Shows the state of a long action as a thin progress bar and one text line, stacked vertically,
 * to be placed under the button that started the action. running shows the bar with an hourglass
 * message and clears any remembered result. ok, fail, warn and info hide the bar and show a
 * coloured final message with a prefix, and they also store it in the shared memory map under key.
 * The constructor replays that stored entry, so a status rebuilt with the same key and map shows
 * the last final result again. Updates are posted to the UI thread, so callers may report from any
 * thread.
 */
package com.quavolix.app.ui.settings

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import kotlin.Pair
/**
 * Ligne de statut d'une action longue : barre d'avancement pendant le travail ([running]), puis
 * résultat ✓ / ✗ / ! mémorisé sous [key] et réaffiché quand la ligne est recréée.
 *
 * La barre prend la couleur d'accentuation des réglages.
 */
internal class ActionStatus(
    private val activity: Activity,
    ui: UiKit,
    private val key: String,
    private val memory: MutableMap<String, Pair<*, *>>,
) {
    /**
     * INFO differs from the other levels only by having no symbol prefix and a muted colour.
     */
    enum class Level { OK, FAIL, WARN, INFO }

    /** Ligne de statut à intercaler sous le bouton. */
    val view: LinearLayout

    /**
     * The bar starts hidden. A max of 1000 gives the determinate mode a resolution of a tenth of a
     * percent.
     */
    private val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
        isIndeterminate = true
        max = 1000
        visibility = View.GONE
        progressTintList = ColorStateList.valueOf(ui.highlightColor())
        indeterminateTintList = ColorStateList.valueOf(ui.highlightColor())
        // Under the fripon theme, the bar gets a rounded cream background as its track.
        if (AppTheme.fripon) ui.roundedBackground(Toon.CREME, 999f).let { background = it }
    }

    private val text = TextView(activity).apply {
        ui.textPx(this, 0.018f)
        setTypeface(typeface, Typeface.BOLD); includeFontPadding = false
        setPadding(ui.vw(0.006f), ui.vh(0.006f), ui.vw(0.006f), ui.vh(0.004f))
        visibility = View.GONE
    }

    init {
        view = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.016f), 0, ui.vw(0.016f), 0)
            addView(bar, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.012f)).apply { topMargin = ui.vh(0.006f) })
            addView(text, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Not focusable, so remote-control navigation skips the status line and stays on the
            // buttons.
            isFocusable = false
        }
        // Résultat mémorisé, s'il y en a un.
        memory[key]?.let { show(it.first as Level, it.second as String) }
    }

    /**
     * Each level has one colour for the fripon theme and another for the standard theme. The
     * standard colours go through AppTheme.ink for OK and INFO only.
     */
    private fun color(level: Level) = when (level) {
        Level.OK -> if (AppTheme.fripon) Toon.VERT else AppTheme.ink(0xFF1D9E75.toInt())
        Level.FAIL -> if (AppTheme.fripon) 0xFFFF7878.toInt() else 0xFFD13438.toInt()
        Level.WARN -> if (AppTheme.fripon) Toon.JAUNE else 0xFFD68214.toInt()
        Level.INFO -> if (AppTheme.fripon) AppTheme.Dark.MUTED else AppTheme.ink(0xFF667696.toInt())
    }

    /**
     * The result is stored before it is shown, so it survives if this view is dropped and a new
     * ActionStatus with the same key is created.
     */
    private fun finish(level: Level, message: String) = ui {
        memory[key] = Pair(level, message)
        show(level, message)
    }

    /** Message d'information, affiché sans préfixe. */
    fun info(message: String) = finish(Level.INFO, message)

    /** Travail en cours : barre indéterminée sans [total], sinon remplie selon [total] (0..1). */
    fun running(message: String, total: Float? = null) = ui {
        // A running action has no final result yet, so the stored one is removed. A rebuilt line
        // then starts empty instead of showing an outdated outcome.
        memory.remove(key)
        text.visibility = View.VISIBLE
        text.setTextColor(if (AppTheme.fripon) AppTheme.Dark.TEXT else AppTheme.ink(0xFF111C37.toInt()))
        text.text = "⏳  $message"
        bar.visibility = View.VISIBLE
        if (total == null) {
            bar.isIndeterminate = true
        } else {
            bar.isIndeterminate = false
            // Progress is clamped to 0..1 and scaled to max. For example, 0.375 gives 375 of 1000,
            // and 1.4 is held at 1000.
            bar.progress = (total.coerceIn(0f, 1f) * bar.max).toInt()
        }
    }

    fun ok(message: String) = finish(Level.OK, message)
    fun fail(message: String) = finish(Level.FAIL, message)

    /** Avertissement. */
    fun warn(message: String) = finish(Level.WARN, message)

    /** Affiche un résultat final, barre masquée ; rejoué depuis la mémoire à la création. */
    private fun show(level: Level, message: String) {
        // Called directly by the constructor when replaying, and through ui() when called from
        // finish.
        bar.visibility = View.GONE
        text.visibility = View.VISIBLE
        text.setTextColor(color(level))
        when (level) {
            Level.OK -> text.text = "✓  $message"
            Level.FAIL -> text.text = "✗  $message"
            Level.WARN -> text.text = "!  $message"
            Level.INFO -> text.text = message
        }
    }

    /** Post sur le fil UI, sauf si l'activité se termine ou a été détruite entre-temps. */
    private inline fun ui(crossinline op: () -> Unit) {
        // The check runs inside the posted block, so an activity that finishes between the post
        // and its execution is left untouched.
        activity.runOnUiThread { if (!activity.isFinishing && !activity.isDestroyed) op() }
    }
}
