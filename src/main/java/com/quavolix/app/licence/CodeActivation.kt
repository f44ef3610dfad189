/*
 * Parses the device activation-code response into a CodeActivation, or returns null when nothing
 * usable came back. analyser() checks the ok flag, then requires a code and an https QR address
 * unless the device is already licensed. It also fills in fallbacks for the display form and the
 * validity.
 */
package com.quavolix.app.licence

import org.json.JSONObject

/**
 * Code d'activation de **cet appareil** : un code court, un QR, l'adresse manuelle en repli,
 * un flag `dejaLicencie` (cet appareil a déjà une licence) et la durée de validité en secondes.
 */
data class CodeActivation(
    val dejaLicencie: Boolean,
    /** Le code brut. */
    val code: String,
    /** Forme d'affichage du code (le code brut si absente). */
    val codeAffiche: String,
    val qrUrl: String,
    val adresseManuelle: String,
    val valideS: Int,
) {
    companion object {
        const val VALIDITE_PAR_DEFAUT_S = 900

        /**
         * Analyse la réponse JSON de demande de code. `null` si la réponse n'a pas
         * de code exploitable.
         */
        fun analyser(json: String): CodeActivation? {
            // Malformed JSON yields null rather than throwing.
            val o = try {
                JSONObject(json)
            } catch (e: Exception) {
                return null
            }
            if (!o.optBoolean("ok", false)) return null
            val dejaLicencie = o.optBoolean("already_licensed", false)
            val code = o.optString("code", "").trim()
            val qrUrl = o.optString("qr_url", "").trim()
            // Sans code ni QR en https il n'y a rien à montrer — sauf si cet appareil a DÉJÀ une licence.
            if (!dejaLicencie && (code.isEmpty() || !qrUrl.startsWith("https://"))) return null
            // A missing or blank code_display falls back to the raw code.
            val affiche = o.optString("code_display", "").trim().ifEmpty { code }
            // An expires_in value that is missing, zero or negative becomes 900 seconds.
            return CodeActivation(
                dejaLicencie = dejaLicencie,
                code = code,
                codeAffiche = affiche,
                qrUrl = qrUrl,
                adresseManuelle = o.optString("manual_url", "").trim(),
                valideS = o.optInt("expires_in", VALIDITE_PAR_DEFAUT_S).takeIf { it > 0 } ?: VALIDITE_PAR_DEFAUT_S,
            )
        }
    }
}
