/*
 * Records each failed TV playback attempt in the activity log. The log message is built from an
 * EssaiRate. When that attempt carries a DetailCoupure, diagnostic lines are added that combine it
 * with the network state read at that moment. reseauDeLaTv turns the active network's capabilities
 * into a ReseauTv. Logging failures are swallowed.
 */
package com.quavolix.app.moteur

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.quavolix.app.messages.ActivityLog

/**
 * Le carnet de chaque essai de la TV va dans le journal de bord.
 * À chaque verdict, on note aussi le réseau mesuré au moment du test
 * (câble / Wifi, débit, capabilities). L'écriture au journal est best-effort :
 * elle ne casse jamais un essai.
 */
object CarnetEssais {
    fun noter(context: Context, nom: String, rate: EssaiRate) {
        val mode = if (rate.enCours) "en cours de lecture" else "à l’ouverture"
        // The network is queried only when a detail exists; without one, the diagnostic is an
        // empty string.
        val diagnostic = rate.detail?.let { d ->
            DiagnosticCoupure.lignes(d, reseauDeLaTv(context)).joinToString("\n")
        }.orEmpty()
        // Elapsed milliseconds are shown as decimal seconds, e.g. 2500 ms becomes "2.5 s".
        val message = "Lecteur : $nom · .${rate.extension} · $mode · ${rate.ecouleMs / 1000.0} s\n" +
            "Erreur : ${rate.erreur}\nDécision : ${rate.suite}" + (if (diagnostic.isEmpty()) "" else "\n$diagnostic")
        try {
            ActivityLog(context).record(
                ActivityLog.Event.TV_ATTEMPT_FAILED,
                message,
            )
        } catch (e: Throwable) {
            // best effort : rien
        }
    }

    /**
     * Returns null if any step throws. With no active network or no capabilities, it returns a
     * ReseauTv with no type, not validated, and no rate. Downstream kbps is integer-divided into
     * Mbps, e.g. 12500 gives 12.
     */
    internal fun reseauDeLaTv(context: Context): ReseauTv? = try {
        val cm = context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.getNetworkCapabilities(cm.activeNetwork)?.let { caps ->
            ReseauTv(
                when {
                    // The order decides the label: a network reporting both ethernet and wifi is
                    // labelled cable.
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "cable"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                    else -> "autre"
                },
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                caps.linkDownstreamBandwidthKbps / 1000,
            )
        } ?: ReseauTv(null, false, null)
    } catch (e: Throwable) {
        null
    }
}
