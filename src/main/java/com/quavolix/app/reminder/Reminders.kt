/*
 * Keeps TV show reminders as a JSON array in profile preferences and shows a reminder dialog for
 * them. While an activity is in the foreground, a Runnable on the main thread runs every twenty
 * seconds. It reads the stored list, removes shows that have ended, and picks at most one due
 * reminder to show. [attach] must be called first, because it sets the context and the "watch"
 * action and hooks into activity resume and pause. [list], [save] and [forget] read and write the
 * whole list each time, and reminders are matched by [Reminder.key].
 */
package com.quavolix.app.reminder

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.profils.Profils
import com.quavolix.app.ui.common.DialogButtons
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rappels d'émissions TV, stockés dans les préférences du profil.
 *
 * Tant qu'une activité est au premier plan, une vérification périodique affiche une boîte de dialogue
 * pour le rappel dû ; « Regarder maintenant » lance l'action fournie à [attach], « Ignorer » retire
 * simplement le rappel.
 */
object Reminders {
    private const val PREFS = "quavolix_reminders"
    private const val KEY = "list"

    /** Fenêtre avant le début dans laquelle un rappel se déclenche. */
    private const val EARLY_MS = 60_000L
    /** Période de vérification du compteur. */
    private const val CHECK_MS = 20_000L

    /**
     * Un rappel d'émission. [startMs]/[stopMs] sont les instants de début et de fin en millisecondes.
     * La clé stable [key] associe programme et rappel.
     */
    data class Reminder(
        val providerKey: String,
        val channelId: String,
        val channelName: String,
        val title: String,
        val startMs: Long,
        val stopMs: Long
    ) {
        /** Clé qui identifie ce rappel (fournisseur + chaîne + heure de début). */
        val key: String
            get() = "$providerKey|$channelId|$startMs"
    }

    /**
     * Bound to the main looper, so [check] and the dialogs it creates always run on the UI thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /** Contexte applicatif, pour lire/écrire les rappels. */
    private var appContext: Context? = null
    /** L'activité au premier plan, pour qu'une boîte de dialogue ait un contexte valide. */
    private var resumed: WeakReference<Activity>? = null
    /** Boîte de dialogue de rappel actuellement affichée, pour éviter les doublons. */
    private var dialog: AlertDialog? = null
    /** Clés déjà notifiées, pour qu'un rappel ne se déclenche qu'une fois. */
    private val shownKeys = HashSet<String>()

    /** Action « regarder » à déclencher quand un rappel est validé ; remplacée par [attach]. */
    private var onWatch: (Reminder) -> Unit = {}

    /** Retire un rappel du stockage (quand il a été regardé ou ignoré). */
    private fun forget(ctx: Context, r: Reminder) {
        // Reads the list again from storage and drops every entry with the same key, so two
        // entries that share a key are both removed.
        save(ctx, list(ctx).filter { it.key != r.key })
    }

    /** Préférences du profil qui stockent les rappels. */
    private fun prefs(ctx: Context) =
        Profils.prefs(ctx.applicationContext, PREFS)

    /** Enregistre la liste des rappels (triée par heure de début), remplaçant le stockage précédent. */
    private fun save(ctx: Context, items: List<Reminder>) {
        val arr = JSONArray()
        // Sorting here keeps storage ordered by start time, so [due] finds the earliest pending
        // reminder first.
        items.sortedBy { it.startMs }.forEach {
            arr.put(JSONObject().put("p", it.providerKey).put("c", it.channelId)
                .put("n", it.channelName).put("t", it.title)
                .put("s", it.startMs).put("e", it.stopMs))
        }
        // Overwrites the whole array in a single string, using apply(), so the write finishes in
        // the background.
        prefs(ctx).edit().putString(KEY, arr.toString()).apply()
    }

    /**
     * Démarre la vérification des rappels. [onWatch] est l'action « regarder » que lance le bouton
     * principal de la boîte de rappel.
     */
    fun attach(activity: Activity, onWatch: (Reminder) -> Unit) {
        appContext = activity.applicationContext
        this.onWatch = onWatch
        // All reminder work is driven by these callbacks, so no check runs until an activity
        // resumes after this call.
        activity.application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}

            override fun onActivityResumed(activity: Activity) {
                resumed = WeakReference(activity)
                // Removing the callback before posting stops two check loops from running side by
                // side if a resume arrives twice.
                handler.removeCallbacks(check)
                handler.post(check)              // déclenche dès l'ouverture si un rappel est dû
            }

            override fun onActivityPaused(activity: Activity) {
                // The identity test makes a pause of some other activity leave the one currently
                // tracked in place.
                if (resumed?.get() === activity) resumed = null
                // Stopping the loop here means no reminder fires while the app is in the
                // background.
                handler.removeCallbacks(check)
            }

            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    /** Une vérification : élague les rappels périmés, puis déclenche le rappel dû suivant (au plus un). */
    private val check = object : Runnable {
        override fun run() {
            // Returning early skips postDelayed, so the loop ends until the next onActivityResumed
            // posts it again.
            val ctx = appContext ?: return
            val act = resumed?.get() ?: return // notifie uniquement vers une activité au premier plan
            val now = System.currentTimeMillis()
            val items = list(ctx)
            // A reminder stays in the list until its show's stop time, even if its start time has
            // passed.
            val kept = items.filter { it.stopMs > now }   // retirer les programmes terminés
            // Writes only when something was removed, to avoid a write every twenty seconds.
            if (kept.size != items.size) save(ctx, kept)
            // Shows no second reminder while one is still visible, and shows at most one reminder
            // per check.
            if (dialog?.isShowing != true) due(kept, now)?.let { show(act, ctx, it, now) }
            // Posts the same Runnable again, so this check repeats every CHECK_MS as long as an
            // activity stays resumed.
            handler.postDelayed(this, CHECK_MS)
        }
    }

    /** Le premier rappel arrivé à échéance n'ayant pas encore été notifié, le cas échéant. */
    internal fun due(items: List<Reminder>, now: Long): Reminder? =
        items.firstOrNull { now >= it.startMs - EARLY_MS && now < it.stopMs && it.key !in shownKeys }

    /** Affiche la boîte « commence bientôt » facultative pour [r] dans l'activité au premier plan. */
    private fun show(act: Activity, ctx: Context, r: Reminder, now: Long) {
        // Skips an activity that is closing, and does not mark the reminder as shown, so a later
        // check can retry.
        if (act.isFinishing) return
        // Marks the key as shown before the dialog opens, so later checks do not show it again
        // even if the dialog is dismissed without a button.
        shownKeys.add(r.key)
        val time = SimpleDateFormat("HH:mm", Tr.locale()).format(Date(r.startMs))
        // The wording depends on whether the start time is still ahead of now or has already
        // passed.
        val msg = if (now < r.startMs) Tr.f("Commence à %1\$s sur %2\$s.", time, r.channelName)
            else Tr.f("A commencé à %1\$s sur %2\$s.", time, r.channelName)
        val d = DialogButtons.builder(act)
            .setTitle("\uD83D\uDD14  ${r.title}")
            .setMessage(msg)
            .setPositiveButton(Tr.t("Regarder maintenant")) { _, _ ->
                forget(ctx, r)
                // The watch action runs after the reminder has been removed. An exception it
                // throws is logged instead of reaching the dialog's click handler.
                runCatching { onWatch(r) }
                    .onFailure { Erreurs.noter("reminder", "ouvrir la chaîne du rappel", it) }
            }
            .setNegativeButton(Tr.t("Ignorer")) { _, _ -> forget(ctx, r) }
            .create()
        // Style des boutons, puis focus D-pad sur « Regarder maintenant ».
        d.setOnShowListener {
            DialogButtons.style(act, d)
            // The positive button exists only after the dialog is shown, hence the null-safe call
            // inside the show listener.
            d.getButton(DialogInterface.BUTTON_POSITIVE)?.requestFocus()
        }
        d.show()
        dialog = d
    }

    /** Vrai si un rappel existe déjà pour ce fournisseur, cette chaîne et cette heure de début. */
    fun has(ctx: Context, providerKey: String, channelId: String, startMs: Long): Boolean =
        list(ctx).any { it.providerKey == providerKey && it.channelId == channelId && it.startMs == startMs }

    /** Enregistre ou retire le rappel de [r] ; renvoie vrai si un rappel existe après cet appel. */
    fun toggle(ctx: Context, r: Reminder): Boolean {
        val current = list(ctx)
        val already = current.any { it.key == r.key }
        // For example, if the list holds A and B and r has the key of B, the result is [A] and the
        // method returns false. If r matches nothing, r is added and the method returns true.
        val next = if (already) current.filterNot { it.key == r.key } else current + r
        save(ctx, next)
        return !already
    }

    /** Lit les rappels enregistrés. En cas d'erreur de lecture, l'erreur est notée et la liste renvoyée
     *  est vide. Les entrées sans chaîne ou sans heure de début positive sont écartées. */
    fun list(ctx: Context): List<Reminder> = runCatching {
        // A missing entry reads as "[]", which gives an empty list. Malformed JSON throws and ends
        // up in onFailure.
        val arr = JSONArray(prefs(ctx).getString(KEY, "[]"))
        val out = ArrayList<Reminder>()
        for (i in 0 until arr.length()) {
            // Skips array elements that are not objects instead of failing the whole read.
            val o = arr.optJSONObject(i) ?: continue
            val r = Reminder(
                providerKey = o.optString("p"),
                channelId = o.optString("c"),
                channelName = o.optString("n"),
                title = o.optString("t"),
                startMs = o.optLong("s"),
                stopMs = o.optLong("e")
            )
            // Missing fields read as empty strings or 0, so this filter drops entries with no
            // channel or no start time.
            if (r.channelId.isBlank() || r.startMs <= 0L) continue
            out += r
        }
        out
    }.onFailure { Erreurs.noter("reminder", "lire les rappels", it) }
     .getOrDefault(emptyList())
}
