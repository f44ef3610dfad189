/*
 * Probes an Xtream provider's guide with short get_short_epg requests for channels that have a
 * guide identifier, then reduces the probe results to one outcome. The public extension collects
 * the candidate stream ids and builds one URL per candidate. It passes each URL to the private
 * probe, and stops on cancellation or when RegleGuideFournisseur.sonderEncore refuses another
 * probe. Each probe first takes a permit from ProviderNetworkGate, and its finally block returns
 * the permit and drops the connection.
 */
package com.quavolix.app.epgcore.internal

import android.os.SystemClock
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.RetryAfter
import java.io.IOException
import java.net.HttpURLConnection
import java.util.Locale
import com.quavolix.app.epgcore.internal.BesoinsGuideKt.guideFournisseurActif

private fun sondeLabel(sonde: RegleGuideFournisseur.Sonde): CharSequence {
    return sonde.name.lowercase(Locale.ROOT)
}

/**
 * Sonde le guide du fournisseur par une requête `get_short_epg` (un GET).
 * Rend la sonde lue et, pour une réponse hors 2xx, si le code est un refus.
 * Un 429 est signalé à la passerelle sans nouvel essai ici.
 */
private fun sonder(importer: EpgImporter, url: String): Pair<RegleGuideFournisseur.Sonde, Boolean> {
    // Without network or a permit, the result is a failure whose second value is false, so the
    // caller never counts it as a refusal.
    if (!ProviderNetworkGate.isNetworkAllowed()) return RegleGuideFournisseur.Sonde.ECHEC to false
    val permit = ProviderNetworkGate.acquireMaintenancePermit("sonde_guide")
        ?: return RegleGuideFournisseur.Sonde.ECHEC to false
    val debut = SystemClock.elapsedRealtime()
    var connexion: HttpURLConnection? = null
    try {
        val c = QuavoLixHttp.open(
            url,
            QuavoLixHttp.EPG.copy(
                connectTimeoutMs = 5_000,
                readTimeoutMs = 5_000,
                accept = "application/json, */*",
                acceptEncoding = "identity",
            ),
        )
        connexion = c
        // On this early return, the finally block still disconnects and releases the permit.
        if (!ProviderNetworkGate.attachConnection(permit, c)) {
            return RegleGuideFournisseur.Sonde.ECHEC to false
        }
        importer.activeConnection = c
        importer.noterPhase(
            "connexions ouvertes au fournisseur : ${ProviderNetworkGate.connexionsOuvertes()}",
        )
        val code = c.responseCode
        // Retry-After is converted to milliseconds for the gate, and a 429 then still takes the
        // non-2xx return below.
        if (code == 429) ProviderNetworkGate.reportRateLimit(RetryAfter.millis(c.getHeaderField("Retry-After")))
        // Only here can the second value be true, as decided by RegleGuideFournisseur.refus for
        // the status code.
        if (code !in 200..299) return RegleGuideFournisseur.Sonde.ECHEC to RegleGuideFournisseur.refus(code)
        val out = StringBuilder()
        c.inputStream.bufferedReader(Charsets.UTF_8).use { r ->
            val buf = CharArray(8 * 1024)
            // Lecture bornée en taille et en durée, arrêtée dès qu'une émission est lue.
            while (out.length < 262_144 &&
                SystemClock.elapsedRealtime() - debut < 5_000
            ) {
                // The 262,144-character cap is checked before each read, so the text can exceed it
                // by up to one 8,192-character chunk. The 5-second clock starts before the
                // connection opens.
                val lu = r.read(buf)
                if (lu < 0) break
                out.append(buf, 0, lu)
                // The whole text read so far is reparsed after every chunk, so reading stops as
                // soon as at least one programme is recognised.
                if (RegleGuideFournisseur.lire(out.toString()) ==
                    RegleGuideFournisseur.Sonde.AVEC_EMISSIONS
                ) break
            }
        }
        // A body cut off by the cap or the clock is classified as whatever lire makes of the
        // partial text.
        return RegleGuideFournisseur.lire(out.toString()) to false
    } catch (e: IOException) {
        importer.noterPhase("sonde du guide : ${e.javaClass.simpleName}")
        return RegleGuideFournisseur.Sonde.ECHEC to false
    } finally {
        importer.activeConnection = null
        QuavoLixHttp.disconnectQuietly(connexion)
        ProviderNetworkGate.releaseApiPermit(permit, connexion)
    }
}

/** Sonde le guide du fournisseur Xtream sur les chaînes qui ont un identifiant de guide et en déduit l'issue. */
fun EpgImporter.sonderGuideFournisseur(
    profil: ConnectionProfile,
    annule: () -> Boolean,
    progression: (Int, Int) -> Unit = { _, _ -> },
): RegleGuideFournisseur.Issue {
    // Missing credentials count as not responding, not as lacking a guide.
    if (profil.type != ConnectionType.XTREAM) return RegleGuideFournisseur.Issue.SANS_GUIDE
    val root = profil.serverUrl?.trimEnd('/') ?: return RegleGuideFournisseur.Issue.NE_REPOND_PAS
    val user = profil.username ?: return RegleGuideFournisseur.Issue.NE_REPOND_PAS
    val pass = profil.password ?: return RegleGuideFournisseur.Issue.NE_REPOND_PAS
    val key = catalogStore.providerKey(profil)
    if (!guideFournisseurActif(this, key)) return RegleGuideFournisseur.Issue.NE_REPOND_PAS
    // The count of channels that have a non-blank epgId goes to issue, while only the ids chosen
    // by aSonder are probed.
    val ids = loadAllLive(key, annule)
        .filter { !it.epgId.isNullOrBlank() }
        .map { it.externalId }
    if (annule.invoke()) return RegleGuideFournisseur.Issue.NE_REPOND_PAS
    val candidats = RegleGuideFournisseur.aSonder(ids)
    noterPhase("sonde du guide : ${candidats.size} chaîne(s) sur ${ids.size} avec identifiant")
    val sondes = mutableListOf<RegleGuideFournisseur.Sonde>()
    for ((i, id) in candidats.withIndex()) {
        if (annule.invoke()) break
        // Progress is 1-based, for example (1, 3), (2, 3), (3, 3) for three candidates.
        progression.invoke(i + 1, candidats.size)
        val encUser = enc(user)
        val encPass = enc(pass)
        val encId = enc(id)
        val url = "$root/player_api.php?username=$encUser&password=$encPass" +
            "&action=get_short_epg&stream_id=$encId&limit=2"
        val (s, refus) = sonder(this, url)
        sondes.add(s)
        if (!RegleGuideFournisseur.sonderEncore(s, refus)) break
    }
    // After a cancellation mid-loop, the outcome is still computed from the probes already done.
    val resultat = RegleGuideFournisseur.issue(ids.size, sondes)
    noterPhase(
        "sonde du guide : ${sondes.joinToString(",", transform = ::sondeLabel)} " +
            "-> ${resultat.name.lowercase(Locale.ROOT)}",
    )
    return resultat
}
