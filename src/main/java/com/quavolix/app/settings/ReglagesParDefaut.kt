/*
 * Holds the default setting values and the key lists used by a settings reset, as plain constants
 * and pure functions that never read or write storage. A persisted cache value goes through
 * cacheDepart, which maps it onto one of the four offered steps. clesARetirer picks, from a set of
 * existing keys, those listed exactly or sharing a prefix.
 */
package com.quavolix.app.settings

/**
 * Les valeurs **par défaut** des réglages et les listes de clés de la
 * remise à zéro, en logique pure, hors du `SettingsStore`.
 */
object ReglagesParDefaut {

    // Clé des genres choisis.
    const val CLE_GENRES = "selected"

    // Préfixe des clés `enabled_<genre>`.
    const val PREFIXE_DEMARRAGE = "enabled_"

    // Fichier de la persistance de l'égaliseur.
    const val PREFS_EGALISEUR = "equalizer_settings"

    // Le cache se règle en secondes : les quatre paliers proposés.
    val CHOIX_CACHE_S = listOf(3, 9, 16, 30)

    // Palier de départ quand aucun choix n'a été enregistré.
    val CACHE_DEPART_S: Int = cacheDepartSansChoix()

    // Disposition de l'interface quand aucun choix n'a été enregistré.
    val INTERFACE_SANS_CHOIX = SettingsStore.InterfaceLayout.MARVIN

    // Clés remises à leur défaut par la réinitialisation.
    val CLES_REMISES = listOf(
        "moteur_cache_auto", "moteur_cache_depart_s",
        "apercu_video", "petite_box",
        "film_quality_limit", "audio_amp_decoding",
        "audio_delay_ms", "lecteur_alternatif",
        "synchro_tv", "tunnel_titres_echec",
        "tunnel_sons_refuses",
    )

    // Les clés de la persistance de l'égaliseur.
    val CLES_EGALISEUR = listOf("enabled", "preset", "gains")

    // Clés que la réinitialisation ne touche jamais.
    val CLES_JAMAIS = listOf(
        "interface_layout", "theme_mode", "text_size",
        "bold_text", "highlight_color", "voix_lecture",
        "binge_episodes", "send_reports", "tmdb_api_key_enc",
        "tmdb_background_enabled", "epg_refresh_interval",
    )

    // L'assistant s'ouvre sur demande, tant qu'il n'a pas déjà été fait.
    fun assistantAOuvrir(demande: Boolean, dejaFait: Boolean): Boolean = demande && !dejaFait

    // Le palier persisté, s'il fait partie des choix. Un ancien palier
    // hérite du suivant (6 → 9 s, 8 → 16 s) ; sinon le palier de départ.
    fun cacheDepart(persistance: Int?): Int = when {
        // Null means nothing was persisted, so the start step is used, which is 16 seconds.
        persistance == null -> CACHE_DEPART_S
        // A value already among 3, 9, 16 and 30 is kept as is, so 30 gives 30.
        persistance in CHOIX_CACHE_S -> persistance
        persistance == 6 -> 9
        // Any other number, such as 12 or 0, falls to the else branch and gives 16.
        persistance == 8 -> 16
        else -> CACHE_DEPART_S
    }

    /**
     * Called once, when the object initializes, to fill CACHE_DEPART_S. A change here therefore
     * moves every fallback in cacheDepart.
     */
    fun cacheDepartSansChoix(): Int = 16

    // Les clés de `cles` nommées dans `exactes` ou commençant par `prefixe`.
    fun clesARetirer(cles: Collection<String>, exactes: List<String>, prefixe: String? = null): List<String> =
        cles.filter { it in exactes || (prefixe != null && it.startsWith(prefixe)) }
}
