/*
 * Builds short French or English phrases meant to be read aloud for live channels, films and guide
 * programmes. `bandeau`, `film` and `programme` assemble trimmed, non-empty pieces into a header
 * ending with a period. They delegate times to `heure`, lengths to `duree` and synopses to
 * `resume`. `minutesDeLaDuree` goes the other way, parsing a textual duration into minutes. All
 * members are stateless, and the language is chosen only by whether the tag starts with "fr".
 */
package com.quavolix.app.confort

import java.util.Locale

/**
 * Phrases lues à voix haute, en français ou en anglais selon l'étiquette de langue donnée.
 */
object PhraseVocale {

    /** Nombre de phrases gardées par défaut dans un résumé. */
    const val PHRASES_DU_RESUME = 2

    /** Vrai quand l'étiquette de langue commence par « fr ». */
    private fun String.francais() = lowercase(Locale.ROOT).startsWith("fr")

    /**
     * Le bandeau d'une chaîne en direct : son nom, puis l'émission en cours et, si elle est
     * connue, son heure de fin.
     */
    fun bandeau(
        languageTag: String,
        nom: String?,
        titre: String?,
        arretMinutes: Int?,
    ): String {
        val fr = languageTag.francais()
        return buildList {
            // Blank or null pieces are skipped, and each kept piece ends with a period. Example in
            // French: nom "Info", titre "Journal", `arretMinutes` 1230 gives "Info. Journal,
            // jusqu'à 20 h 30."
            nom?.trim()?.takeIf { it.isNotEmpty() }?.let { add("$it.") }
            titre?.trim()?.takeIf { it.isNotEmpty() }?.let {
                add(if (arretMinutes != null) "$it, ${if (fr) "jusqu'à" else "until"} ${heure(languageTag, arretMinutes)}." else "$it.")
            }
        }.joinToString(" ")
    }

    /** Une durée en heures et minutes lue à voix haute ; vide quand elle n'est pas positive. */
    fun duree(languageTag: String, minutes: Int): String {
        // Example: 135 gives h 2 and m 15, read as "2 h 15" in French and "2 hours 15" in English.
        // An exact 60 gives "1 hour".
        val h = minutes / 60
        val m = minutes % 60
        val fr = languageTag.francais()
        return when {
            minutes <= 0 -> ""
            h == 0 -> "$m minutes"
            m == 0 -> if (fr) "$h h" else if (h == 1) "1 hour" else "$h hours"
            fr -> "$h h ${m.toString().padStart(2, '0')}"
            else -> "$h ${if (h == 1) "hour" else "hours"} $m"
        }
    }

    /**
     * Un film : son nom, sa catégorie et sa durée, suivis du début de son résumé.
     */
    fun film(languageTag: String, nom: String?, categorie: String?, minutes: Int?, synopsis: String?): String {
        // Durations of zero or less are dropped here before reaching `duree`. A missing header
        // item simply shortens the comma-separated list.
        val enTete = listOfNotNull(
            nom?.trim()?.takeIf { it.isNotEmpty() },
            categorie?.trim()?.takeIf { it.isNotEmpty() },
            minutes?.takeIf { it > 0 }?.let { duree(languageTag, it) },
        ).joinToString(", ")
        // Empty parts are filtered out so that no stray space appears when the header or the
        // summary is missing.
        return listOf(
            if (enTete.isEmpty()) "" else "$enTete.",
            resume(synopsis),
        ).filter { it.isNotEmpty() }.joinToString(" ")
    }

    /**
     * Un programme du guide : son nom, ses horaires, sa catégorie et son épisode, suivis du
     * début de son résumé.
     */
    fun programme(
        languageTag: String,
        nom: String?,
        debutMinutes: Int?,
        finMinutes: Int?,
        categorie: String?,
        episode: String?,
        resume: String?,
    ): String {
        val fr = languageTag.francais()
        val enTete = buildList {
            nom?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            // A start and an end give a range. A start alone gives "à"/"at" plus the time. An end
            // alone is not read at all.
            if (debutMinutes != null && finMinutes != null) {
                add("${heure(languageTag, debutMinutes)}${if (fr) " à " else " to "}${heure(languageTag, finMinutes)}")
            } else if (debutMinutes != null) add(if (fr) "à ${heure(languageTag, debutMinutes)}" else "at ${heure(languageTag, debutMinutes)}")
            categorie?.trim()?.takeIf { it.isNotEmpty() }?.let { add(it) }
            episode?.trim()?.takeIf { it.isNotEmpty() }?.let { add("${if (fr) "épisode " else "episode "}$it") }
        }.joinToString(", ")
        return buildList {
            if (enTete.isNotEmpty()) add("$enTete.")
            // This call is qualified because the parameter named `resume` shadows the function.
            this@PhraseVocale.resume(resume).takeIf { it.isNotEmpty() }?.let { add(it) }
        }.joinToString(" ")
    }

    /** Une heure donnée en minutes depuis minuit : « 20 h 30 » en français, « 8:30 PM » en anglais. */
    fun heure(languageTag: String, minutesDepuisMinuit: Int): String {
        val fr = languageTag.francais()
        // `mod` keeps the value in 0..1439 even for negative or past-midnight input. For example,
        // -30 becomes 1410, read as "23 h 30" or "11:30 PM".
        val m = minutesDepuisMinuit.mod(24 * 60)
        val h = m / 60
        val min = m % 60
        return if (fr) {
            if (min == 0) "$h h" else "$h h ${min.toString().padStart(2, '0')}"
        } else {
            // Minuit et midi s'écrivent 12
            val h12 = (h % 12).let { if (it == 0) 12 else it }
            // Hour 12 is marked PM and hour 0 is marked AM, so noon reads "12 PM" and midnight
            // reads "12 AM".
            val marque = if (h < 12) "AM" else "PM"
            if (min == 0) "$h12 $marque" else "$h12:${min.toString().padStart(2, '0')} $marque"
        }
    }

    /**
     * Les premières phrases d'un résumé, au plus [phrases]. Un reste sans ponctuation finale
     * compte comme une phrase et reçoit un point.
     */
    fun resume(synopsis: String?, phrases: Int = PHRASES_DU_RESUME): String {
        // Tabs, newlines and runs of spaces collapse to single spaces, so the space check in the
        // loop sees one uniform separator.
        val untabule = (synopsis ?: "").replace("\\s+".toRegex(), " ").trim()
        if (untabule.isEmpty()) return ""
        // Une phrase finit sur « . », « ! » ou « ? » suivi d'une espace ou de la fin du texte
        var i = 0
        var dernier = 0
        val garder = mutableListOf<String>()
        // Scanning stops as soon as enough sentences are kept. With the default of 2, "Il part. Il
        // revient! Fin" keeps the first two sentences and drops "Fin".
        while (i < untabule.length && garder.size < phrases) {
            val chaine = untabule[i]
            if ((chaine == '.' || chaine == '!' || chaine == '?') &&
                (i + 1 == untabule.length || untabule[i + 1] == ' ')) {
                garder.add(untabule.substring(dernier, i + 1).trim())
                dernier = i + 1
            }
            i++
        }
        // Any text after the last terminator counts as one more sentence. For example, "Bonjour"
        // becomes "Bonjour.". Because the text is trimmed and `dernier` is below its length, `fin`
        // is never empty here, so `last()` cannot fail.
        if (garder.size < phrases && dernier < untabule.length) {
            val fin = untabule.substring(dernier).trim()
            val chaineF = fin.last()
            val ponctuee = chaineF == '.' || chaineF == '!' || chaineF == '?'
            garder.add(if (ponctuee) fin else "$fin.")
        }
        return garder.filter { it.isNotBlank() }.take(phrases).joinToString(" ")
    }

    /**
     * Une durée en minutes, lue sous la forme « H:MM » (avec ou sans secondes), « 1h 20 » ou
     * « 135 min » ; null quand rien ne se lit.
     */
    fun minutesDeLaDuree(raw: String?): Int? {
        // Null, empty or whitespace-only input returns null.
        val valeur = raw?.trim().orEmpty()
        if (valeur.isEmpty()) return null
        // Les secondes éventuelles sont ignorées
        Regex("""^(\d+):(\d{2})(?::(\d{2}))?$""").find(valeur)?.let { m ->
            return m.groupValues[1].toInt() * 60 + m.groupValues[2].toInt()
        }
        // Les minutes après « h » sont facultatives
        Regex("""^(\d+)\s*h\s*(\d+)?""", RegexOption.IGNORE_CASE).find(valeur)?.let { m ->
            return m.groupValues[1].toInt() * 60 + (m.groupValues[2].toIntOrNull() ?: 0)
        }
        // This matches "135 min" or a bare "135", both giving 135. Input such as "1.5 h" matches
        // none of the three patterns and returns null.
        Regex("""^(\d+)\s*(?:min)?$""", RegexOption.IGNORE_CASE).find(valeur)?.let { m ->
            return m.groupValues[1].toInt()
        }
        return null
    }
}
