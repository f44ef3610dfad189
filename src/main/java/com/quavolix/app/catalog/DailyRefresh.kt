/*
 * Limits a refresh to one success per local day per key, using private shared preferences. Callers
 * check due, then call markAttempt on each try and markDone on success. The plain key holds the
 * last attempt day, and suffixed keys hold the success day and the day-stamped tries counter.
 */
package com.quavolix.app.catalog

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Suivi quotidien des rafraîchissements, par clé : jour de la dernière tentative, jour de la
 * dernière réussite et nombre de tentatives du jour, conservés dans les préférences partagées.
 */
class DailyRefresh(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("daily_refresh_runtime", Context.MODE_PRIVATE)

    /**
     * Vrai si la clé donnée n'a pas encore été marquée réussie aujourd'hui, calendrier local de
     * l'appareil, et qu'il reste des tentatives : [MAX_ESSAIS] au maximum par jour (compteur
     * propre à la journée, réinitialisé par changement de date).
     */
    fun due(refreshKey: String, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val today = dayKey(nowMillis)
        return dueFrom(
            lastDoneDay = prefs.getString(refreshKey, null),
            cooldownDay = prefs.getString("$refreshKey|done", null),
            attemptsToday = if (prefs.getString("$refreshKey|tries_day", null) == today) {
                prefs.getInt("$refreshKey|tries", 0)
            } else {
                0
            },
            today = today
        )
    }

    /** Enregistre une tentative pour aujourd'hui et incrémente le compteur du jour. */
    fun markAttempt(refreshKey: String, nowMillis: Long = System.currentTimeMillis()) {
        val today = dayKey(nowMillis)
        // Same day check as in due, so a new day's first attempt stores 1.
        val tries = if (prefs.getString("$refreshKey|tries_day", null) == today) {
            prefs.getInt("$refreshKey|tries", 0)
        } else {
            0
        }
        // Écriture synchrone : commit() et non apply().
        check(
            prefs.edit()
                .putString(refreshKey, today)
                .putString("$refreshKey|tries_day", today)
                .putInt("$refreshKey|tries", tries + 1)
                .commit()
        )
    }

    /** Marque la clé comme réussie pour aujourd'hui. */
    fun markDone(refreshKey: String, nowMillis: Long = System.currentTimeMillis()) {
        // Sets only the success day; check throws if the commit fails, as in markAttempt.
        check(prefs.edit().putString("$refreshKey|done", dayKey(nowMillis)).commit())
    }

    companion object {
        const val MAX_ESSAIS = 3

        /**
         * Needs no preferences. Example: attempted today, not done, 2 tries gives true, while 3
         * tries gives false.
         */
        fun dueFrom(
            lastDoneDay: String?,
            cooldownDay: String?,
            attemptsToday: Int,
            today: String
        ): Boolean = when {
            // No attempt stamped today, or none at all, means the key is due.
            lastDoneDay != today -> true
            // Success today wins over any remaining tries.
            cooldownDay == today -> false
            else -> attemptsToday < MAX_ESSAIS
        }

        /**
         * A new formatter is built on each call, and Locale.ROOT keeps the pattern's digits ASCII.
         */
        fun dayKey(millis: Long, zone: TimeZone = TimeZone.getDefault()): String =
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = zone }
                .format(Date(millis))
    }
}
