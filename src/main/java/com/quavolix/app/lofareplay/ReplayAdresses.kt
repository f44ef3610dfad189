/*
 * Builds the replay URLs and a readable summary for one programme from connection credentials and
 * guide times. pour takes the server and credentials from a ConnectionProfile and passes them to
 * candidats. candidats gets the provider-formatted start and the duration from parametres, then
 * has ReplayCatchup write three alternative URLs. resume calls parametres too, so its summary
 * shows the same start and minutes the URLs carry. No state is kept.
 */
package com.quavolix.app.lofareplay

import com.quavolix.app.connection.ConnectionProfile

object ReplayAdresses {

    // Returns the start formatted for the provider and the duration in minutes.
    private fun parametres(
        start: String?, startMillis: Long, stopMillis: Long, offsetMillis: Long?, decalageMillis: Long
    ): Pair<String, Int> {
        // A zero decalageMillis keeps the guide start. Any other value moves the start, and the
        // duration is then counted from the moved instant, so a 60-minute programme moved 15
        // minutes later asks for 45 minutes.
        val s = if (decalageMillis == 0L) ReplayCatchup.start(start, startMillis, offsetMillis)
        else ReplayCatchup.decale(start, startMillis, offsetMillis, decalageMillis)
        val minutes = ReplayCatchup.totalMinutes(startMillis + decalageMillis, stopMillis)
        return s to minutes
    }

    fun candidats(
        serverUrl: String, username: String, password: String, externalId: String, start: String?,
        startMillis: Long, stopMillis: Long, offsetMillis: Long? = null, decalageMillis: Long = 0L,
    ): List<String> {
        val (demarrage, minutes) = parametres(start, startMillis, stopMillis, offsetMillis, decalageMillis)
        // All three URLs use the same start and duration, always in this order: the timeshift.php
        // query form, then the path form as ts, then as m3u8.
        return listOf(
            ReplayCatchup.streamingUrl(serverUrl, username, password, externalId, minutes, demarrage),
            ReplayCatchup.pathUrl(serverUrl, username, password, externalId, minutes, demarrage, "ts"),
            ReplayCatchup.pathUrl(serverUrl, username, password, externalId, minutes, demarrage, "m3u8"),
        )
    }

    fun pour(
        profile: ConnectionProfile, channel: ReplayRepository.ReplayChannel,
        program: ReplayRepository.ReplayProgram, offsetMillis: Long? = null, decalageMillis: Long = 0L,
    ): List<String> {
        // A null or blank server, or a null username or password, gives an empty list. An empty
        // but non-null username or password still passes.
        val server = profile.serverUrl?.takeIf { it.isNotBlank() } ?: return emptyList()
        val username = profile.username ?: return emptyList()
        val password = profile.password ?: return emptyList()
        return candidats(
            server, username, password, channel.item.externalId,
            program.rawStart, program.startMillis, program.stopMillis, offsetMillis, decalageMillis,
        )
    }

    fun resume(
        start: String?, startMillis: Long, stopMillis: Long, offsetMillis: Long?, decalageMillis: Long,
    ): String {
        val (demarrage, minutes) = parametres(start, startMillis, stopMillis, offsetMillis, decalageMillis)
        // Minutes come from integer division, which truncates toward zero: 90 000 ms gives +1 min,
        // -90 000 ms gives -1 min and 30 000 ms gives +0 min.
        val ecart = offsetMillis?.let {
            val ecartMinutes = it / 60000
            "${if (ecartMinutes >= 0) "+" else ""}$ecartMinutes min"
        } ?: "inconnu (heure de la TV)"
        return "d\u00e9but $demarrage \u00b7 dur\u00e9e $minutes min \u00b7 \u00e9cart d'horloge du fournisseur $ecart"
    }
}
