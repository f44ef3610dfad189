/*
 * Decodes and presents reports sent back by the television: `lire` turns an incoming key/value map
 * into a `Rapport`, keeping only catalogue values and bounded forms. The other functions read that
 * same `Rapport`. `ligne` builds a masked display line, `message` picks the user message for a
 * failure, and the two predicates flag particular failure kinds. It holds no mutable state, so the
 * calls can come in any order.
 */
package com.quavolix.app.cast

import com.quavolix.app.rapports.MasqueRapports
import java.util.Locale

/**
 * Règle des rapports de la télévision : les erreurs y sont classées par
 * genre et non par mot-clé dans un message libre.
 *
 * Objet pur, sans android.*.
 */
internal object RegleRapportRecepteur {

    /**
     * These are the only accepted `resultat` values; anything that is neither `REUSSITE` nor
     * `ECHEC` is displayed as "bilan".
     */
    const val REUSSITE = "reussite"
    const val ECHEC = "echec"
    const val BILAN = "bilan"

    data class Rapport(
        val resultat: String,
        val type: String,
        val etape: String?,
        val genre: String?,
        val code: String?,
        val format: String?,
        val premiereImageMs: Long?,
        val coupures: Int?,
        val reouvertures: Int?
    ) {
        val direct: Boolean get() = type == Envoi.Type.DIRECT.code
        val echec: Boolean get() = resultat == ECHEC
        val reussite: Boolean get() = resultat == REUSSITE
    }

    /** Le catalogue que la télévision accepte d'afficher : aucune donnée
     *  libre, seulement des valeurs connues ou des formes bornées. */
    private val RESULTATS = setOf(REUSSITE, ECHEC, BILAN)
    /**
     * Accepted types follow the `Envoi.Type` codes, so adding an entry there widens what `lire`
     * accepts.
     */
    private val TYPES = Envoi.Type.entries.map { it.code }.toSet()
    private val ETAPES = setOf("chargement", "lecture")
    private val GENRES = setOf("refus", "reseau", "format", "fige", "autre")
    /**
     * `matches` requires the whole string to fit, so "AB-1" is rejected rather than partly kept.
     */
    private val CODE = Regex("[A-Za-z0-9_]{1,12}")
    private val FORMAT = Regex("[a-z0-9]{1,8}")

    /** La ligne lisible d'un rapport de la télévision, masquée. */
    fun ligne(rapport: Rapport): String {
        val parties = mutableListOf<String>()
        parties += when (rapport.resultat) {
            REUSSITE -> "réussite"
            ECHEC -> "échec"
            else -> "bilan"
        }
        parties += rapport.type
        rapport.etape?.let { parties += "étape $it" }
        rapport.genre?.let { parties += "cause $it" }
        rapport.code?.let { parties += "code $it" }
        rapport.format?.let { parties += "format $it" }
        rapport.premiereImageMs?.let {
            // With `Locale.FRANCE` the decimal separator is a comma: 1500 ms becomes "première
            // image en 1,5 s".
            parties += String.format(java.util.Locale.FRANCE, "première image en %.1f s", it / 1000.0)
        }
        rapport.coupures?.let { parties += "coupures $it" }
        rapport.reouvertures?.let { parties += "réouvertures $it" }
        // The masking is applied to the whole assembled line, after joining.
        return MasqueRapports.masquer("Télé : ${parties.joinToString(" · ")}")
    }

    /**
     * Décode un rapport SEULEMENT si son résultat et son type sont connus ;
     * les champs facultatifs hors grammaire sont ramenés à null. Rejette
     * silencieusement le reste.
     */
    fun lire(map: Map<String, Any?>): Rapport? {
        // A map whose `genreMessage` is missing or has any other value yields null before any
        // field is read.
        if (map["genreMessage"] != "rapport") return null
        val resultat = (map["resultat"] as? String)?.takeIf { it in RESULTATS } ?: return null
        val type = (map["type"] as? String)?.takeIf { it in TYPES } ?: return null
        val etape = (map["etape"] as? String)?.takeIf { it in ETAPES }
        val genre = (map["genre"] as? String)?.takeIf { it in GENRES }
        // `toString` lets a numeric code through, so 404 becomes "404" and still has to match
        // `CODE`.
        val code = (map["code"]?.toString())?.takeIf { CODE.matches(it) }
        // The value is lowercased before matching, so "MP4" is kept as "mp4".
        val format = (map["format"] as? String)?.lowercase(Locale.ROOT)?.takeIf { FORMAT.matches(it) }
        // Values outside 0..600000 ms become null, as do non-numbers; a negative count never
        // survives.
        val premiere = (map["premiereImageMs"] as? Number)?.toLong()?.takeIf { it in 0..600_000 }
        val coupures = (map["coupures"] as? Number)?.toInt()?.takeIf { it in 0..10_000 }
        val reouver = (map["reouvertures"] as? Number)?.toInt()?.takeIf { it in 0..10_000 }
        return Rapport(resultat, type, etape, genre, code, format, premiere, coupures, reouver)
    }

    /** Le message à montrer — ou rien si le rapport n'est pas un échec.
     *  Le genre d'erreur décide du mot, pas un mot-clé du message. */
    enum class Message { VERSION, OUVERTURE, COUPURES, FOURNISSEUR }

    fun message(rapport: Rapport): Message? {
        if (!rapport.echec) return null
        // Branch order sets priority: a "format" failure during "chargement" gives `VERSION`, and
        // a "refus" during "chargement" gives `OUVERTURE`, not `FOURNISSEUR`.
        return when {
            rapport.genre == "format" -> Message.VERSION
            rapport.etape == "chargement" -> Message.OUVERTURE
            rapport.genre == "refus" -> Message.FOURNISSEUR
            else -> Message.COUPURES
        }
    }

    /**
     * Échec au chargement dû à un refus du fournisseur ou au réseau.
     */
    fun refusDuFournisseur(rapport: Rapport): Boolean =
        rapport.echec && rapport.etape == "chargement" &&
            (rapport.genre == "refus" || rapport.genre == "reseau")

    /**
     * Échec dû à un format écarté (genre « format »).
     */
    fun versionRefusee(rapport: Rapport): Boolean =
        rapport.echec && rapport.genre == "format"
}
