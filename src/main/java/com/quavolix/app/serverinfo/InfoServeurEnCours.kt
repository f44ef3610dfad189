/*
 * Builds a read-only diagnostic snapshot of the active connection profile as titled sections of
 * label/value rows plus a closing note, with all text passed through Tr. snapshot parses the
 * profile's address into a URI and reads ProviderNetworkGate into locals once. It then assembles
 * five sections in a fixed order: provider, server, announced connection counters, network gate
 * state and daily speed history. A null profile returns early with a single section. The panel
 * renders sections in list order, so the order here is the display order.
 */
package com.quavolix.app.serverinfo

import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.i18n.Tr
import com.quavolix.app.net.SpeedHistory
import com.quavolix.app.playback.ProviderNetworkGate
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Holds no fields; every call to snapshot rebuilds all rows from the current profile, gate and
 * speed history.
 */
object InfoServeurEnCours {

    data class Row(val label: String, val value: String)

    data class Section(val title: String, val rows: List<Row>)

    /**
     * The panel shows note below every section.
     */
    data class Snapshot(val sections: List<Section>, val note: String)

    fun snapshot(profile: ConnectionProfile?): Snapshot {
        /**
         * With no profile, neither the gate nor SpeedHistory is read, and the note differs from
         * the normal one.
         */
        if (profile == null) {
            return Snapshot(
                sections = listOf(
                    Section(
                        Tr.t("Fournisseur actif"),
                        listOf(Row(Tr.t("Etat"), Tr.t("Aucun fournisseur actif")))
                    )
                ),
                note = Tr.t("Lecture locale uniquement : aucune connexion serveur n'est ouverte par cette page.")
            )
        }

        val endpoint = profile.endpoint()
        /**
         * The gate values are copied into locals before any row is built, so rows that share a
         * value, such as playbackSlotReserved, agree with each other.
         */
        val protocolGate = ProviderNetworkGate
        val remainingQuietPeriodMs = protocolGate.remainingQuietPeriodMs()
        val apiIdle = protocolGate.isApiIdle()
        val playbackSlotReserved = protocolGate.isPlaybackReserved()
        val protocolIdle = protocolGate.isPlaybackBlockingApiIdle()
        val activeMediaTransfers = protocolGate.activeMediaTransfers()
        val provider = Section(
            Tr.t("Fournisseur actif"),
            buildList {
                add(Row(Tr.t("Nom"), profile.name.ifBlank { Tr.t("Fournisseur") }))
                // ConnectionType has only XTREAM and M3U, as the exhaustive when in endpoint
                // shows, so every non-Xtream profile is labelled M3U.
                add(Row(Tr.t("Type"), if (profile.type == ConnectionType.XTREAM) "Xtream Codes" else "M3U"))
                // A null status and a blank status both fall back to the same text.
                add(Row(Tr.t("Etat du compte"), profile.status?.takeIf { it.isNotBlank() } ?: Tr.t("Non communique")))
                if (profile.type == ConnectionType.XTREAM) {
                    // The expiry row exists only for Xtream profiles.
                    add(Row(Tr.t("Expiration"), formatExpiry(profile.expiresAtEpochSeconds)))
                }
            }
        )
        val server = Section(
            Tr.t("Serveur"),
            buildList {
                // endpoint is null when the URL is missing, blank, unparsable or hostless. A
                // non-null endpoint always has a non-blank host.
                if (endpoint != null) {
                    add(Row(Tr.t("Hote"), endpoint.host ?: Tr.t("Non communique")))
                    // A bare address such as host:8080 was given an http prefix in endpoint, so it
                    // shows HTTP here and port 8080.
                    add(Row(Tr.t("Protocole"), endpoint.scheme?.uppercase() ?: Tr.t("Non communique")))
                    add(Row(Tr.t("Port"), resolvedPort(endpoint)))
                } else {
                    add(Row(Tr.t("Adresse"), Tr.t("Non disponible")))
                }
            }
        )
        val counters = Section(
            Tr.t("Connexions annoncees par le serveur"),
            buildList {
                if (profile.type == ConnectionType.XTREAM) {
                    add(Row(Tr.t("Maximum flux/connexions serveur"), profile.maxConnections?.toString() ?: Tr.t("Non communique")))
                    add(Row(Tr.t("Connexions actives serveur"), profile.activeConnections?.toString() ?: Tr.t("Non communique")))
                    // Fixed text that tells the user where the active count above comes from.
                    add(Row(Tr.t("Mesure active_cons"), Tr.t("Derniere validation Xtream enregistree")))
                    add(Row(Tr.t("Limite requetes API simultanees serveur"), Tr.t("Non communiquee par Xtream")))
                } else {
                    add(Row(Tr.t("Maximum flux/connexions serveur"), Tr.t("Non communique par M3U")))
                    add(Row(Tr.t("Connexions actives serveur"), Tr.t("Non communique par M3U")))
                    add(Row(Tr.t("Limite requetes API simultanees serveur"), Tr.t("Non communiquee")))
                }
            }
        )
        /**
         * The API row shows only "0" when idle or "1" otherwise, not a count. A remaining cooldown
         * of 1500 shows "1500 ms", while zero or less shows "Aucun".
         */
        val protocol = Section(
            Tr.t("Etat reseau quavoLix a l entree dans Reglages"),
            listOf(
                Row(Tr.t("Requetes API fournisseur en cours"), if (apiIdle) "0" else "1"),
                Row(Tr.t("Mode reseau quavoLix"), Tr.t("1 WatchSession media + API sequentielles")),
                Row(Tr.t("Session lecture active"), Tr.t(if (playbackSlotReserved) "Oui" else "Non")),
                Row(Tr.t("Transferts HTTP de cette lecture"), activeMediaTransfers.toString()),
                Row(Tr.t("Priorite lecture"), if (playbackSlotReserved) Tr.t("Active • les taches fournisseur cedent") else Tr.t("Inactive")),
                Row(Tr.t("Porte media"), Tr.t(when {
                    // The idle check comes first, so "Nettoyage API / cooldown" appears only when
                    // playback is reserved and the gate is not yet idle.
                    protocolIdle -> "Prete"
                    playbackSlotReserved -> "Nettoyage API / cooldown"
                    else -> "Inactive"
                })),
                Row(
                    Tr.t("Cooldown fournisseur"),
                    if (remainingQuietPeriodMs > 0) remainingQuietPeriodMs.toString() + " ms" else Tr.t("Aucun")
                )
            )
        )
        return Snapshot(
            listOf(provider, server, counters, protocol, speedSection()),
            Tr.t("Informations en lecture seule. Cette page n'effectue aucun appel au fournisseur et ne modifie pas la gestion des connexions.")
        )
    }

    // Addresses without a scheme are read as http; an address without a host gives no endpoint.
    private fun ConnectionProfile.endpoint(): URI? {
        // Xtream profiles use serverUrl and M3U profiles use playlistUrl. A null URL becomes an
        // empty string after trim.
        val raw = when (type) {
            ConnectionType.XTREAM -> serverUrl
            ConnectionType.M3U -> playlistUrl
        }?.trim().orEmpty()
        if (raw.isBlank()) return null
        val uri = runCatching {
            // The scheme test matches "://" anywhere in the string. URI throws on malformed
            // syntax, which runCatching turns into a null endpoint.
            URI(if (raw.contains("://")) raw else "http://$raw")
        }.getOrNull()
        // URI leaves host null when the authority cannot be parsed as a server name. Such
        // addresses give no endpoint.
        return uri?.takeIf { !it.host.isNullOrBlank() }
    }

    private fun resolvedPort(uri: URI): String = when {
        uri.port >= 0 -> uri.port.toString()
        uri.scheme.equals("https", true) -> Tr.t("443 (par defaut)")
        uri.scheme.equals("http", true) -> Tr.t("80 (par defaut)")
        else -> Tr.t("Non communique")
    }

    // The expiry is given in epoch seconds.
    private fun formatExpiry(epochSeconds: Long?): String {
        // Null, zero and negative values all count as unknown.
        if (epochSeconds == null || epochSeconds <= 0L) return Tr.t("Non communiquee")
        return runCatching {
            // The date pattern itself goes through Tr.t, so a translation can change the format.
            // runCatching falls back to the unknown text if that pattern is invalid. Seconds are
            // multiplied by 1000 because Date takes milliseconds.
            SimpleDateFormat(com.quavolix.app.i18n.Tr.t("dd/MM/yyyy HH:mm"), Locale.getDefault()).format(Date(epochSeconds * 1000L))
        }.getOrDefault(Tr.t("Non communiquee"))
    }

    private fun speedSection(): Section {
        // A failure while reading the history is shown the same way as having no measurements.
        val speed = runCatching { SpeedHistory.days() }.getOrDefault(emptyList())
        return Section(
            Tr.t("Vitesse du serveur (30 derniers jours)"),
            if (speed.isEmpty()) {
                listOf(Row(Tr.t("Mesures"), Tr.t("Aucune encore (lecture ou mise a jour des films et series necessaire)")))
            } else {
                // One row per day entry, in the order SpeedHistory returns them. The label joins
                // the short date and the measurement kind.
                speed.map { day ->
                    Row(
                        SpeedHistory.shortDate(day.date) + " · " + day.kind.label,
                        if (day.samples > 1) {
                            // Two or more samples take the plural wording. One sample, and also
                            // zero, take the singular wording.
                            Tr.f("min %1\$s · max %2\$s · moyenne %3\$s (%4\$d mesures)", SpeedHistory.format(day.minKbps), SpeedHistory.format(day.maxKbps), SpeedHistory.format(day.avgKbps), day.samples)
                        } else {
                            Tr.f("min %1\$s · max %2\$s · moyenne %3\$s (%4\$d mesure)", SpeedHistory.format(day.minKbps), SpeedHistory.format(day.maxKbps), SpeedHistory.format(day.avgKbps), day.samples)
                        }
                    )
                }
            }
        )
    }
}
