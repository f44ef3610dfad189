/*
 * Checks an Xtream profile's account with the provider's player_api.php before playback and turns
 * the user_info reply into a Verdict. check takes an API permit from ProviderNetworkGate, opens
 * and attaches the connection, and in every case disconnects and releases the permit in finally.
 * It pushes the formats and connection counts it learns to the gate and saves them under the
 * profile key. lastKnown and restore read that saved state without network and set appContext,
 * which prefs() needs, so remember saves nothing until one of them has run.
 */
package com.quavolix.app.tv.live

import android.content.Context
import android.content.SharedPreferences
import com.quavolix.app.connection.ClesApprises
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.connection.XtreamAccountStatus
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.net.QuavoLixHttp
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.provider.ProviderSessionModule
import java.net.HttpURLConnection
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Vérification préventive de l'état du compte d'un profil Xtream.
 *
 * Interroge, avant le lancement d'un flux, `player_api.php` du fournisseur et lit
 * l'enveloppe `user_info` :
 *  - statut du compte (`auth` / `status`) ;
 *  - connexions autorisées (`max_connections`) et connexions actives (`active_cons`) ;
 *  - formats accordés (`allowed_output_formats`).
 *
 * La requête passe par [ProviderNetworkGate.acquireApiPermit].
 *
 *  - [Verdict.Refused] : le fournisseur refuse l'accès au compte (HTTP 401/403 ou auth/status).
 *  - [Verdict.Busy] : les connexions actives atteignent le plafond.
 *  - [Verdict.Ok] : compte utilisable.
 *  - [Verdict.Unknown] : état indéterminé (réseau, fournisseur occupé ou muet, réponse non reconnue).
 *
 * Le verdict remonte à l'UI par la valeur de retour ; les messages passent par [Tr].
 */
object LiveAccountCheck {

    /** Ce que la vérification du compte a relevé. */
    data class Status(
        val activeConnections: Int?,
        val maxConnections: Int?,
        /** Formats accordés par le fournisseur, en minuscules sans point initial (ex. « ts »). */
        val formats: List<String>,
        /** Statut brut du fournisseur (ex. « Active »), tel que rendu. */
        val statusText: String?,
        val checkedAtMs: Long,
    )

    /**
     * Only Ok and Busy carry a Status, so a caller gets connection counts only after the reply
     * parsed and the account status did not refuse access.
     */
    sealed class Verdict {
        data class Ok(val status: Status) : Verdict()

        /** Les connexions actives atteignent le plafond du compte. */
        data class Busy(val status: Status) : Verdict()

        /** Le fournisseur a refusé l'accès au compte. */
        data class Refused(val message: String) : Verdict()

        /** Indéterminable maintenant (réseau, fournisseur occupé ou muet). */
        data class Unknown(val reason: String) : Verdict()
    }

    /**
     * Contexte applicatif servant à persister ce qui est appris du compte ; posé par
     * [lastKnown] et [restore].
     */
    @Volatile
    private var appContext: Context? = null

    // Préfixes des clés persistées, recopiés par `ClesApprises.recopier`.
    private val PREFIXES: List<String> = listOf("formats|", "max|", "active|", "at|")

    /**
     * Form-encodes the credentials so characters such as & or = in them cannot split the query
     * string; this encoding also turns a space into +.
     */
    private fun enc(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    /**
     * Clé de profil donnée par [ClesApprises.identite] ; ce qui a été appris sous
     * l'ancienne clé « serveur|identifiant » y est recopié. Un échec de la recopie est
     * seulement noté.
     */
    private fun keyOf(profile: ConnectionProfile): String {
        val identite = ClesApprises.identite(profile)
        prefs()?.let { prefs ->
            runCatching {
                // The copy from the "server|username" key is tried only when prefs() exists, and
                // it runs again on every call to keyOf.
                ClesApprises.recopier(prefs, "${profile.serverUrl}|${profile.username}", identite, PREFIXES)
            }.exceptionOrNull()?.let { Erreurs.noter("tv", "recopier ce qui est appris du compte", it) }
        }
        return identite
    }

    /**
     * Null until lastKnown or restore has stored an application context.
     */
    private fun prefs(): SharedPreferences? =
        appContext?.getSharedPreferences("quavolix_live_account", Context.MODE_PRIVATE)

    /**
     * Persiste les capacités apprises (formats accordés, plafond de connexions, connexions
     * actives) par clé de profil. Un échec est seulement noté.
     */
    private fun remember(profile: ConnectionProfile, formats: List<String>, max: Int?, active: Int?) {
        val key = keyOf(profile)
        // -1 stands for an unknown max or active count, which lastKnown filters out with takeIf >=
        // 0; formats are joined with commas for restore to split. For example, formats [ts, m3u8],
        // max 2 and active null are stored as "ts,m3u8", 2 and -1.
        runCatching {
            prefs()
                ?.edit()
                ?.putString("formats|$key", formats.joinToString(","))
                ?.putInt("max|$key", max ?: -1)
                ?.putInt("active|$key", active ?: -1)
                ?.putLong("at|$key", System.currentTimeMillis())
                ?.apply()
        }.exceptionOrNull()?.let { Erreurs.noter("tv", "mémoriser le test du compte", it) }
    }

    /**
     * Interroge `player_api.php` une fois. Tout échec réseau ou de lecture donne
     * [Verdict.Unknown].
     */
    fun check(profile: ConnectionProfile): Verdict {
        // These exits come before a permit is taken, so they have nothing to release.
        if (profile.type != ConnectionType.XTREAM) return Verdict.Unknown(Tr.t("liste M3U"))
        val base = profile.serverUrl?.trimEnd('/') ?: return Verdict.Unknown(Tr.t("adresse serveur absente"))
        val username = profile.username ?: return Verdict.Unknown(Tr.t("identifiant absent"))
        val password = profile.password ?: return Verdict.Unknown(Tr.t("mot de passe absent"))

        // This return sits outside the try, so finally never releases a permit that was never
        // granted.
        val permit = ProviderNetworkGate.acquireApiPermit("compte")
            ?: return Verdict.Unknown(Tr.t("fournisseur occupé"))
        // Declared outside the try so finally can see it; it stays null if open throws.
        var conn: HttpURLConnection? = null
        return try {
            conn = QuavoLixHttp.open(
                base + "/player_api.php?username=" + enc(username) + "&password=" + enc(password),
                QuavoLixHttp.CONNECTION,
            )
            // When the gate will not attach the connection, the check stops with Unknown, and
            // finally still disconnects and releases.
            if (!ProviderNetworkGate.attachConnection(permit, conn)) return Verdict.Unknown(Tr.t("vérification annulée"))
            val code = conn.responseCode
            // 401 and 403 become Refused before any body is read; any other status outside
            // 200..299, redirects included, becomes Unknown.
            if (code == 401 || code == 403) {
                return Verdict.Refused(Tr.t("Le fournisseur refuse l’accès au compte."))
            }
            if (code !in 200..299) {
                return Verdict.Unknown(Tr.t("réponse inattendue du fournisseur"))
            }
            // A limit of 200_000 is passed to readUpTo, and a body that is not a JSON object makes
            // the JSONObject constructor throw into the catch.
            val corps = QuavoLixHttp.readUpTo(conn.inputStream, 200_000)
            val userInfo = JSONObject(corps).optJSONObject("user_info")
                ?: return Verdict.Unknown(Tr.t("réponse non reconnue"))

            // A missing auth counts as 0 and a missing status as ""; only a Refused decision stops
            // here.
            val decision = XtreamAccountStatus.evaluate(userInfo.optInt("auth", 0), userInfo.optString("status", ""))
            if (decision is XtreamAccountStatus.Decision.Refused) return Verdict.Refused(decision.message)

            // Values are read as strings and then parsed, so both 2 and "2" give 2, while a
            // missing or non-numeric value gives null.
            val maxConnections = userInfo.optString("max_connections", "").toIntOrNull()
            val activeConnections = userInfo.optString("active_cons", "").toIntOrNull()
            // Formats normalisés et dédoublonnés.
            val formats = buildSet {
                // Normalises each entry and drops blanks, and the set keeps the order in which
                // entries first appear. For example, [" .TS", "m3u8", "ts", ""] becomes [ts,
                // m3u8].
                val arr = userInfo.optJSONArray("allowed_output_formats")
                if (arr != null) {
                    for (i in 0 until arr.length()) {
                        arr.optString(i, "")
                            .trim()
                            .trimStart('.')
                            .lowercase()
                            .takeIf { it.isNotBlank() }
                            ?.let { add(it) }
                    }
                }
            }.toList()
            // Capacités apprises poussées vers le garde central, puis persistées.
            ProviderNetworkGate.updateProviderCapabilities(formats, maxConnections, activeConnections)
            // Saving happens only when the reply parsed and the account was not refused.
            remember(profile, formats, maxConnections, activeConnections)

            val status = Status(
                activeConnections = activeConnections,
                maxConnections = maxConnections,
                formats = formats,
                statusText = userInfo.optString("status", "").takeIf { it.isNotBlank() },
                checkedAtMs = System.currentTimeMillis(),
            )
            // Busy needs a positive known max and an active count at or above it. With max 1 and
            // active 1 the result is Busy; with max 0 and active 3, or with max null, it is Ok.
            if (maxConnections != null && maxConnections > 0 &&
                activeConnections != null && activeConnections >= maxConnections
            ) {
                Verdict.Busy(status)
            } else {
                Verdict.Ok(status)
            }
        } catch (e: Throwable) {
            // Any throwable caught here, such as an I/O or JSON error, gives Unknown. Returns from
            // inside the try still pass through finally.
            Verdict.Unknown(Tr.t("connexion au fournisseur impossible"))
        } finally {
            QuavoLixHttp.disconnectQuietly(conn)
            // The permit is released with the connection that was attached to it, after that
            // connection has been closed.
            ProviderNetworkGate.releaseApiPermit(permit, conn)
        }
    }

    /** Dernier statut persisté de ce profil. */
    data class LastKnown(
        val maxConnections: Int?,
        val activeConnections: Int?,
        /** Instant du dernier test réussi (epoch ms) ; null si aucun. */
        val checkedAtMs: Long?,
    )

    /**
     * Dernier statut connu de ce profil, sans réseau : plafond, connexions actives et
     * date de la mesure ; null pour ce qui n'a jamais été mesuré.
     */
    fun lastKnown(context: Context, profile: ConnectionProfile): LastKnown {
        /**
         * Storing the context here also lets later check calls save what they learn.
         */
        appContext = context.applicationContext
        val key = keyOf(profile)
        /**
         * Sentinel values are mapped to null: -1 for the counts and 0 for the time, which remember
         * sets only after a successful parse.
         */
        val prefs = prefs() ?: return LastKnown(null, null, null)
        return LastKnown(
            maxConnections = prefs.getInt("max|$key", -1).takeIf { it >= 0 },
            activeConnections = prefs.getInt("active|$key", -1).takeIf { it >= 0 },
            checkedAtMs = prefs.getLong("at|$key", 0L).takeIf { it > 0L },
        )
    }

    /**
     * Restaure vers le garde central les capacités persistées d'un test précédent,
     * sans réseau.
     */
    fun restore(context: Context, profile: ConnectionProfile) {
        appContext = context.applicationContext
        // N'écrase pas des formats déjà connus dans le processus.
        if (ProviderSessionModule.providerCapabilities().allowedOutputFormats.isNotEmpty()) return
        val key = keyOf(profile)
        val prefs = prefs() ?: return
        val formats = prefs.getString("formats|$key", null)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
        val max = prefs.getInt("max|$key", -1).takeIf { it >= 0 }
        // The active count is never restored, and nothing is pushed when neither formats nor max
        // were saved.
        if (formats.isNotEmpty() || max != null) {
            ProviderNetworkGate.updateProviderCapabilities(formats, max, null)
        }
    }
}
