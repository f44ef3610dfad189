/*
 * Both thresholds compare wall-clock milliseconds, so the caller must pass times from the same
 * clock.
 */
package com.quavolix.app.licence

/**
 * Décide si un appareil qui ne joint plus le serveur doit être bloqué.
 *
 * Avec une licence connue, le délai part du dernier succès ; sans licence connue, il part
 * de la date d'installation.
 */
object RegleHorsLigne {
    /** Délai toléré depuis le dernier succès, pour une licence non payée soumise au contrôle. */
    const val SANS_CONTACT_MS = 3L * 24 * 60 * 60 * 1000

    /** Délai toléré depuis l'installation quand aucune licence n'a jamais été reçue. */
    const val JAMAIS_REPONDU_MS = 7L * 24 * 60 * 60 * 1000

    /** Par défaut, un appareil qui n'a jamais reçu de réponse peut aussi être bloqué. */
    const val JAMAIS_REPONDU_BLOQUE = true

    fun bloquer(
        licence: EtatLicence?,
        dernierSucces: Long,
        installMs: Long,
        maintenantMs: Long,
        jamaisRepondu: Boolean = JAMAIS_REPONDU_BLOQUE,
    ): Boolean {
        // With no state, installing 8 days ago gives more than 7 days, so it blocks; `installMs` 0
        // never blocks.
        licence ?: return jamaisRepondu && installMs > 0 && maintenantMs - installMs > JAMAIS_REPONDU_MS
        // Seule une licence non payée, soumise au contrôle et déjà confirmée une fois peut être bloquée.
        if (licence.licensed) return false
        if (!licence.enforce) return false
        // A zero stamp means no answer was ever stored, so a known but unconfirmed licence is
        // never blocked.
        if (dernierSucces <= 0) return false
        // The comparison is strict: exactly 3 days since the last success does not block, while 3
        // days plus 1 ms does.
        return maintenantMs - dernierSucces > SANS_CONTACT_MS
    }
}
