/*
 * Talks to the licence server over HTTP. Each public call builds a JSON body around the device
 * identifier and posts it, with the embedded key in the X-Api-Key header, through one shared
 * lazily built client. The call then turns the response into a nullable value or a Resultat.
 * verifier is the main path: it describes the device, the app and the saved lists, parses a
 * readable reply with analyser and forwards the raw text to the decoder memory.
 * identifiantAppareil gives every call the same device id. All calls block, and network errors
 * become null or Echec(0).
 */
package com.quavolix.app.licence

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.quavolix.app.data.ProfileStore
import com.quavolix.app.decodeur.MemoireDecodeur
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.TimeUnit
import unnamed.ClientHttp
import unnamed.ConstructeurClient
import unnamed.Corps
import unnamed.StatusUpdateTask
import unnamed.TypesMedia

/**
 * Appels HTTP du serveur de licence (check.php, pair.php, trial_start.php,
 * play_purchase.php) ; la lecture de la réponse ([analyser]) est pure.
 */
object LicenceApi {
    const val URL = "https://iptv.licence.example/api/check.php"
    const val URL_ACHAT = "https://iptv.licence.example/api/play_purchase.php"
    const val URL_CODE = "https://iptv.licence.example/api/pair.php"
    const val URL_ESSAI = "https://iptv.licence.example/api/trial_start.php"

    private const val PREFS = "quavolix_licence"
    private const val KEY_DEVICE = "device_id"

    /**
     * Built once on first use and shared by all four calls, with an 8-second connect timeout and
     * redirects not followed, so a redirect comes back as its own response.
     */
    internal val client: ClientHttp by lazy {
        ConstructeurClient().connectTimeout(8, TimeUnit.SECONDS).followRedirects(false).build()
    }

    /** Véhicule du résultat : échec, succès (état + réponse brute), ou aucune clé embarquée. */
    sealed class Resultat {
        /** Réponse refusée ou illisible (code HTTP reçu), ou 0 si l'appel a échoué. */
        data class Echec(val code: Int) : Resultat()
        /**
         * Keeps the raw body next to the parsed state so callers can reuse the exact server text.
         */
        data class Etat(val etat: EtatLicence, val brut: String) : Resultat()
        object SansCle : Resultat()   // aucune clé embarquée : rien à vérifier
    }

    /** Nombre de listes enregistrées sur l'appareil, 0 si elles ne peuvent pas être lues. */
    private fun listesEnregistrees(context: Context): Int = runCatching {
        // Any failure while listing profiles is logged and counted as zero lists.
        ProfileStore(context.applicationContext).list().size
    }.onFailure { Erreurs.noter("licence", "compter les listes enregistrées", it) }.getOrDefault(0)

    /**
     * Analyse la feuille brute (PUR, testable) : champs de la réponse → [EtatLicence].
     * null si le marqueur "ok" n'est pas à true ou si la réponse est illisible.
     */
    internal fun analyser(s: String): EtatLicence? = runCatching {
        // Text that is not a JSON object throws here and is caught below, so the failure is logged
        // and the result is null.
        val j = JSONObject(s)
        // runCatching is inline, so this return leaves analyser directly: a reply without ok:true
        // gives null without being logged as an error.
        if (!j.optBoolean("ok", false)) return null
        // Missing fields fall back to empty strings, zero or false, except forceUpdate and
        // trialStarted, which default to true. An explicit JSON null for trial_end becomes an
        // empty string rather than text.
        EtatLicence(
            status = j.optString("status", ""),
            licensed = j.optBoolean("licensed", false),
            trialDaysLeft = j.optInt("trial_days_left", 0),
            trialEnd = if (j.isNull("trial_end")) "" else j.optString("trial_end", ""),
            maxDevices = j.optInt("max_devices", 0),
            enforce = j.optBoolean("enforce", false),
            blocked = j.optBoolean("blocked", false),
            serverTime = j.optString("server_time", ""),
            trialDays = j.optInt("trial_days", 0),
            licenceDate = j.optString("licence_date", ""),
            price = j.optString("price", ""),
            currency = j.optString("currency", ""),
            supportEmail = j.optString("support_email", ""),
            country = j.optString("country", ""),
            // une réponse sans le champ impose la mise à jour
            forceUpdate = j.optBoolean("force_update", true),
            minVersion = j.optString("min_version", ""),
            // absent ou null = essai déjà démarré
            trialStarted = if (j.isNull("trial_started")) true else j.optBoolean("trial_started", true),
        )
    }.onFailure { Erreurs.noter("licence", "lire la réponse de licence", it) }.getOrNull()

    /**
     * Demande à l'API un code d'activation pour cet appareil (android_id).
     * null si aucune clé n'est embarquée, si l'appel échoue ou si la réponse est refusée.
     */
    fun demanderCode(context: Context): CodeActivation? {
        if ("YOUR_API_KEY".isBlank()) return null
        val corps = org.json.JSONObject()
            .put("android_id", identifiantAppareil(context))
            .put("lang", Tr.language)
            .toString()
        val req = StatusUpdateTask()
            .url(URL_CODE)
            .header("X-Api-Key", "YOUR_API_KEY")
            .method(
                "POST",
                Corps.creer(corps, TypesMedia.creer("application/json"))
            )
            .status()
        return try {
            // A non-success status gives null, and a missing body is parsed as an empty string;
            // use closes the response on every path.
            client.nouvelAppelImprobable(req).let { r ->
                r.executer().use { resp ->
                    if (!resp.estReussie()) null else CodeActivation.analyser(resp.corps?.texte().orEmpty())
                }
            }
        } catch (e: Exception) {          // échec réseau ou réponse illisible
            // Network and parsing exceptions end here without being logged.
            null
        }
    }

    /**
     * Demande au serveur de démarrer l'essai. Renvoie le marqueur "ok" de la réponse,
     * ou null si aucune clé n'est embarquée, si l'appel échoue ou si la réponse est refusée ou illisible.
     */
    fun demarrerEssai(context: Context): Boolean? {
        if ("YOUR_API_KEY".isBlank()) return null
        val corps = org.json.JSONObject()
            .put("android_id", identifiantAppareil(context))
            .toString()
        val req = StatusUpdateTask()
            .url(URL_ESSAI)
            .header("X-Api-Key", "YOUR_API_KEY")
            .method("POST", Corps.creer(corps, TypesMedia.creer("application/json")))
            .status()
        return try {
            // There are three outcomes: null when the status fails or the body is not JSON, false
            // when ok is absent or false, and true only for ok:true.
            client.nouvelAppelImprobable(req).let { r ->
                r.executer().use { resp ->
                    if (!resp.estReussie()) null
                    else runCatching { org.json.JSONObject(resp.corps?.texte().orEmpty()).optBoolean("ok", false) }
                        .onFailure { Erreurs.noter("licence", "lire la réponse du démarrage de l'essai", it) }
                        .getOrNull()
                }
            }
        } catch (e: Exception) {          // échec réseau ou réponse illisible
            null
        }
    }

    /**
     * Envoie au serveur le jeton d'un achat Google Play. Renvoie le corps de la réponse,
     * ou null s'il est vide, si aucune clé n'est embarquée ou si l'appel échoue.
     */
    fun envoyerAchat(context: Context, token: String): String? {
        if ("YOUR_API_KEY".isBlank()) return null
        val corps = org.json.JSONObject()
            .put("android_id", identifiantAppareil(context))
            .put("product_id", "licence_1_appareil")
            .put("purchase_token", token)
            .toString()
        val req = StatusUpdateTask()
            .url(URL_ACHAT)
            .header("X-Api-Key", "YOUR_API_KEY")
            .method("POST", Corps.creer(corps, TypesMedia.creer("application/json")))
            .status()
        return try {
            // The HTTP status is not checked here: any non-blank body is returned, even from an
            // error status, so callers must read the outcome from the body itself.
            client.nouvelAppelImprobable(req).let { r ->
                r.executer().use { resp -> resp.corps?.texte()?.takeIf { it.isNotBlank() } }
            }
        } catch (e: Exception) {          // échec réseau ou réponse illisible
            null
        }
    }

    /**
     * Identifiant de l'appareil auprès du serveur : l'Android ID système s'il est
     * valide ; sinon un identifiant généré une fois par installation et mémorisé
     * dans nos préférences.
     */
    internal fun identifiantAppareil(context: Context): String {
        // Reading the secure setting is wrapped so an exception yields null and moves on to the
        // stored fallback.
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (EtatLicence.identifiantValide(androidId)) return androidId!!

        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored id that no longer passes identifiantValide is ignored and replaced by a new
        // one.
        prefs.getString(KEY_DEVICE, null)?.takeIf { EtatLicence.identifiantValide(it) }?.let { return it }

        // UUID text has 36 characters including 4 hyphens, so the result is "quavolix-" followed by
        // 32 hex characters.
        val genere = "quavolix-" + UUID.randomUUID().toString().replace("-", "")
        // The new id is returned at once while the preference write finishes in the background,
        // and later calls then read it back.
        prefs.edit().putString(KEY_DEVICE, genere).apply()   // écriture asynchrone
        return genere
    }

    /**
     * Interroge check.php (bloquant — appeler hors du thread principal).
     * Avec [encoursDeDiffusion], la requête porte event="resume".
     */
    fun verifier(context: Context, encoursDeDiffusion: Boolean = false): Resultat {
        if ("YOUR_API_KEY".isBlank()) return Resultat.SansCle
        val corps = org.json.JSONObject()
            .put("android_id", identifiantAppareil(context))
            .put("app_version", EtatLicence.champ("0.0.379"))
            .put("model", EtatLicence.champ(Build.MODEL))
            .put("manufacturer", EtatLicence.champ(Build.MANUFACTURER))
            .put("android_version", EtatLicence.champ(Build.VERSION.RELEASE))
            .put("channel", "apk")
            .put("lang", Tr.language)
        // Marks a check made while playback is in progress.
        if (encoursDeDiffusion) corps.put("event", "resume")
        // mode d'essai par liste
        corps.put("trial_mode", "list")
        // has_list is sent only when RegleEssaiListe.envoyerAUneListe accepts the count; an
        // unreadable profile store counts as 0.
        if (RegleEssaiListe.envoyerAUneListe(listesEnregistrees(context))) corps.put("has_list", 1)
        val req = StatusUpdateTask()
            .url(URL)
            .header("X-Api-Key", "YOUR_API_KEY")
            .method(
                "POST",
                corps.toString().let { Corps.creer(it, TypesMedia.creer("application/json")) }
            )
            .status()
        return try {
            // The status code and body are read before the success test. Because use is inline,
            // the early returns below still close the response.
            client.nouvelAppelImprobable(req).executer().use { resp ->
                val code = resp.code
                val brut = resp.corps?.texte().orEmpty()
                if (!resp.estReussie()) return Resultat.Echec(code)
                // A successful status with an unreadable body or one without ok:true still fails:
                // HTTP 200 with {"ok":false} gives Echec(200).
                val etat = analyser(brut) ?: return Resultat.Echec(code)
                // transmet les règles de la réponse au décodeur
                MemoireDecodeur(context).recevoirReglesServeur(brut)
                Resultat.Etat(etat, brut)
            }
        } catch (e: Exception) {          // échec réseau ou réponse illisible
            // Code 0 marks a call that got no usable response, as opposed to a refused HTTP
            // status.
            Resultat.Echec(0)
        }
    }
}
