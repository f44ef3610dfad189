/*
 * Holds one licence state made of raw strings and flags, and works out from it which situation
 * applies and which trial banner to show. The derived properties recompute on every read, so a
 * copy with changed fields gives fresh answers. The blocked flag is checked first, then licensed,
 * then exact comparisons on the status string. The companion object adds helpers that check
 * identifiers and clean received text before it is displayed.
 */
package com.quavolix.app.licence

import java.util.regex.Pattern

/**
 * État de la licence et bandeau d'avertissement associé.
 */
data class EtatLicence(
    val status: String,
    val licensed: Boolean,
    val trialDaysLeft: Int,
    val trialEnd: String,
    val maxDevices: Int,
    val enforce: Boolean,
    val blocked: Boolean,
    val serverTime: String,
    /** Durée de l'essai, en jours. */
    val trialDays: Int = 0,
    val licenceDate: String = "",
    val price: String = "",
    val currency: String = "",
    val supportEmail: String = "",
    val country: String = "",
    /** Mise à jour forcée ; vrai par défaut. */
    val forceUpdate: Boolean = true,
    /** Version minimale acceptée ; vide si non fournie. */
    val minVersion: String = "",
    /** Vrai si l'essai a déjà démarré. Sans cela, le bandeau annonce la durée de l'essai
     *  plutôt qu'un décompte (cf. [bandeau]). Vrai par défaut. */
    val trialStarted: Boolean = true,
) {
    companion object {
        /**
         * Vrai si l'identifiant fait de 4 à 64 caractères de l'alphabet [A-Za-z0-9_-].
         */
        fun identifiantValide(id: String?): Boolean = id != null && ID_VALIDE.matches(id)

        /** Adresse de la politique de confidentialité selon la langue d'interface, repli anglais. */
        fun adresseConfidentialite(langue: String): String = "https://site.example/".plus(when (langue) {
            "fr" -> "fr/confidentialite/"
            "es" -> "es/politica-de-privacidad/"
            "it" -> "it/informativa-privacy/"
            "nl" -> "nl/privacybeleid/"
            else -> "en/privacy-policy/"
        })

        /**
         * Regex.matches must cover the whole string, so "abc" (three characters) or "ab cd"
         * (contains a space) is rejected. A null id is turned away earlier, before the regex runs.
         */
        private val ID_VALIDE = Regex("[A-Za-z0-9_-]{4,64}")

        /**
         * Nettoie une valeur reçue pour l'affichage : sauts de ligne et tabulations remplacés par
         * des espaces, blancs de bord retirés, puis tronquée à 64 caractères.
         */
        fun champ(v: String?): String {
            // A null value becomes the empty string, so champ(null) returns "". Each CR, LF or tab
            // is replaced by its own space, so "a\r\nb" becomes "a  b" with two spaces, not one.
            val r = Pattern.compile("[\\r\\n\\t]").matcher(v ?: "").replaceAll(" ")
            // Trimming runs before truncation, so leading blanks do not use up the 64-character
            // limit.
            return r.trim().toString().take(64)
        }

        /**
         * Version courte d'un identifiant d'installation : ses 8 premiers caractères.
         */
        fun identifiantCourt(idLong: String): String = idLong.take(8)

    }

    /** Situation de la licence. */
    enum class Situation { A_ACTIVER, ACTIVE, ESSAI, ESSAI_TERMINE, REVOQUEE, AUTRE }

    /**
     * The order of these branches is the priority. A state that is both blocked and licensed
     * reports A_ACTIVER. Status values must match exactly, so "Trial" falls through to AUTRE.
     */
    val situation: Situation get() = when {
        // Le blocage prime sur la licence.
        blocked -> Situation.A_ACTIVER
        licensed -> Situation.ACTIVE
        status == "trial" -> Situation.ESSAI
        status == "expired" -> Situation.ESSAI_TERMINE
        status == "revoked" -> Situation.REVOQUEE
        else -> Situation.AUTRE
    }

    /**
     * A blocked or licensed state never shows a banner, whatever the status and day count are.
     */
    val bandeau: Bandeau get() = when {
        blocked -> Bandeau.Aucun
        licensed -> Bandeau.Aucun
        // Compte à rebours seulement si l'essai a déjà démarré : un essai jamais commencé
        // affiche sa durée simple.
        else -> when {
            // This branch comes first, so a trial that has not started shows its length through
            // PasCommence even when trialDaysLeft is 1 or 0.
            essaiPasCommence -> Bandeau.PasCommence(trialDaysLeft)
            // For example, trialDaysLeft 5 gives Jours(5), 1 gives DernierJour, and 0 or less
            // gives Aucun. Any status other than "trial" also gives Aucun.
            status == "trial" && trialDaysLeft > 1 -> Bandeau.Jours(trialDaysLeft)
            status == "trial" && trialDaysLeft == 1 -> Bandeau.DernierJour
            else -> Bandeau.Aucun
        }
    }

    /**
     * Because the class is sealed, a when over Bandeau can be exhaustive without an else branch.
     * Aucun and DernierJour carry no count, so each one is a single shared object.
     */
    sealed class Bandeau {
        object Aucun : Bandeau()
        data class Jours(val jours: Int) : Bandeau()
        object DernierJour : Bandeau()
        /** Essai qui n'a pas encore démarré : on annonce sa durée. */
        data class PasCommence(val jours: Int) : Bandeau()
    }

    /** L'application se bloque quand la licence est bloquée. */
    val doitBloquer: Boolean get() = blocked

    /**
     * Vrai pendant l'essai (statut « trial »).
     */
    val essaiEnCours: Boolean get() = status == "trial"

    /** L'essai n'a pas encore démarré. */
    val essaiPasCommence: Boolean get() = !blocked && !licensed && status == "trial" && !trialStarted

    /**
     * Vrai si l'appareil peut être activé maintenant : ni bloqué ni licencié, en essai ou
     * essai terminé.
     */
    val peutActiverMaintenant: Boolean get() = !blocked && !licensed && (status == "trial" || status == "expired")
}
