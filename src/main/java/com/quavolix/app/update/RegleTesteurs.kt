/*
 * Picks which update description this device sees, given the general and tester releases. The
 * tester release wins only if its appareils list contains the trimmed fingerprint, ignoring case,
 * and its versionCode is strictly higher.
 */
package com.quavolix.app.update

/**
 * Décide qui a accès à une mise à jour de test, d'après le champ [UpdateInfo.appareils].
 */
object RegleTesteurs {

    /** Fichier des versions réservées aux testeurs. */
    const val FICHIER = "version-test.json"

    /**
     * Garde l'information destinée à cet appareil : la version de test si elle l'autorise
     * et qu'elle est plus récente, jamais bloquante ; sinon la version générale.
     */
    fun choisir(grand: UpdateInfo?, test: UpdateInfo?, empreinte: String): UpdateInfo? {
        if (test == null || !autorise(test, empreinte)) return grand
        // Equal version codes keep the general release.
        if (grand != null && test.versionCode <= grand.versionCode) return grand
        return test.copy(obligatoire = false)
    }

    /** `true` si l'une des cibles de la release désigne cet appareil. */
    fun autorise(info: UpdateInfo, empreinte: String): Boolean {
        // A blank fingerprint never matches, whatever the list holds.
        if (empreinte.isBlank()) return false
        return info.appareils.any { it.equals(empreinte.trim(), ignoreCase = true) }
    }
}
