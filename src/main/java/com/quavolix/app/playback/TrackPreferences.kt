/*
 * Stores the user's audio and subtitle language choices in a private SharedPreferences file and
 * turns them into track-selection parameters. Raw input is cleaned by normalize before
 * rememberAudio or rememberSubtitle writes it. The plain setters write exactly what they are
 * given, storing an empty string for null. The readers treat a blank value as no choice, so a
 * cleared choice and a choice never set read back the same. applyTo reads both choices each time
 * it is called, so it always reflects the latest writes.
 */
package com.quavolix.app.playback

import android.content.Context
import android.content.SharedPreferences
import java.util.Locale
import androidx.media3.common.TrackSelectionParameters
import kotlin.Pair
/**
 * Préférences de langue audio / sous-titres de l'utilisateur, persistées une fois pour toutes.
 *
 * Langue audio : codes ISO-639-1 ("fr", "en", …). Sous-titres : idem + la valeur [OFF],
 * qui signifie ne rien afficher.
 */
class TrackPreferences(context: Context) {

    /**
     * Taking the application context means holding this object does not keep an Activity alive.
     */
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Langue audio mémorisée, ou null si « défaut de l'appli ». */
    fun audioLanguage(): String? =
        prefs.getString(KEY_AUDIO, null)?.takeIf { it.isNotBlank() }

    /**
     * Langue effective pour l'audio : le choix mémorisé, sinon la langue de l'appareil, sinon le
     * français.
     */
    fun effectiveAudioLanguage(): String =
        audioLanguage() ?: Locale.getDefault().language.ifBlank { "fr" }

    /** Mémorise la langue audio, ramenée au code ISO-639-1 ; une entrée illisible est ignorée. */
    fun rememberAudio(raw: String?) {
        // Unreadable input such as "und" or a blank string leaves the stored choice untouched
        // rather than clearing it.
        normalize(raw)?.let { setAudioLanguage(it) }
    }

    /** Mémorise la langue des sous-titres ; [off] mémorise « Désactivés ». */
    fun rememberSubtitle(raw: String?, off: Boolean = false) {
        // The flag is checked before raw, so off = true wins whatever raw holds.
        if (off) {
            setSubtitleLanguage(OFF)
            return
        }
        normalize(raw)?.let { setSubtitleLanguage(it) }
    }

    fun setAudioLanguage(language: String?) {
        // Null is stored as an empty string, which audioLanguage reads back as null.
        prefs.edit().putString(KEY_AUDIO, language ?: "").apply()
    }

    fun setSubtitleLanguage(language: String?) {
        prefs.edit().putString(KEY_SUBTITLE, language ?: "").apply()
    }

    /** Langue sous-titres mémorisée, [OFF] si affichage désactivé, ou null si « défaut de l'appli ». */
    fun subtitleLanguage(): String? =
        prefs.getString(KEY_SUBTITLE, null)?.takeIf { it.isNotBlank() }

    /**
     * Applique les préférences aux paramètres de sélection de pistes : langue audio effective,
     * puis pistes texte (type 3) désactivées ou dans la langue mémorisée.
     */
    fun applyTo(parameters: TrackSelectionParameters): TrackSelectionParameters {
        // The effective audio language always goes in, so with no stored choice the device
        // language is applied, or "fr" when that is blank.
        val builder = parameters.buildUpon().setPreferredAudioLanguage(effectiveAudioLanguage())
        val subtitle = subtitleLanguage()
        // With nothing stored, both calls below are skipped. OFF disables type 3 (text); any other
        // code enables it and makes it the preferred text language.
        if (subtitle != null) {
            if (subtitle == OFF) {
                builder.setTrackTypeDisabled(3, true)
            } else {
                builder.setTrackTypeDisabled(3, false).setPreferredTextLanguage(subtitle)
            }
        }
        return builder.build()
    }

    companion object {
        const val PREFS = "quavolix_tracks"
        private const val KEY_AUDIO = "audio_language"
        private const val KEY_SUBTITLE = "subtitle_language"

        /**
         * No value returned by normalize can equal this, since normalize only ever returns
         * two-letter codes or null.
         */
        const val OFF = "off"

        /** Langues proposées dans les réglages, par leur nom lisible. */
        val LANGUAGES: List<Pair<String, String>> = listOf(
            Pair("fr", "Français"),
            Pair("en", "Anglais"),
            Pair("nl", "Néerlandais"),
            Pair("de", "Allemand"),
            Pair("es", "Espagnol"),
            Pair("it", "Italien"),
            Pair("pt", "Portugais"),
            Pair("ar", "Arabe"),
        )

        /**
         * Ramène n'importe quelle saisie utilisateur (`fr`, `FR`, `fre`, `français`, `French`,
         * `fra-FR`…) au code ISO-639-1 canonique. Retourne null si l'entrée est vide, illisible
         * ou l'un des codes sans langue précise (`mul`, `und`, `zxx`).
         */
        internal fun normalize(raw: String?): String? {
            // Example: "  fra-FR " is trimmed and lowercased to "fra-fr", then cut at '-' to
            // "fra", which the table maps to "fr". "pt_BR" ends as "pt" the same way.
            val cleaned = raw?.trim()?.lowercase(Locale.ROOT)
                ?.substringBefore('-')?.substringBefore('_')
                ?.ifBlank { null } ?: return null
            return when (cleaned) {
                "fr", "fra", "fre", "français", "francais", "french" -> "fr"
                "en", "eng", "english" -> "en"
                "nl", "dut", "nld", "dutch" -> "nl"
                "de", "deu", "ger", "german" -> "de"
                "es", "spa", "spanish" -> "es"
                "it", "ita", "italian" -> "it"
                "pt", "por", "portuguese" -> "pt"
                "ar", "ara", "arabic" -> "ar"
                "mul", "und", "zxx" -> null
                else -> cleaned.takeIf { it.length == 2 }
                    ?: runCatching { Locale(cleaned).language }.getOrNull()
                        ?.takeIf { it.length == 2 }
            }
        }
    }
}
