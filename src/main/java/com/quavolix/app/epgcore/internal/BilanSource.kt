/*
 * Records the outcome of importing one guide source: counts, timings in seconds, a download
 * summary and flags, together with the result category. note turns the record into a readable
 * status sentence. versJson and depuisJson/depuisTexte round-trip it through JSON so it can be
 * stored as text and read back. Reading is lenient: unknown enum names, missing nested objects and
 * absent numbers become null, an empty map or zero instead of failing, and only a missing or
 * unrecognised result category rejects the whole record.
 */
package com.quavolix.app.epgcore.internal

import org.json.JSONException
import org.json.JSONObject

/** Bilan local d'UNE source. */
data class BilanSource(
    val cle: String,
    val issue: IssueImport,
    val detail: String? = null,
    val telechargement: TelechargementBilan? = null,
    val programmesLus: Int = 0,
    val chainesDuGuide: Int = 0,
    val rattachement: Map<TypeRattachement, Int> = emptyMap(),
    val chainesReliees: Int = 0,
    val lignesEcrites: Long = 0,
    val lectureS: Long = 0,
    val ecritureS: Long = 0,
    val liensS: Long = 0,
    val publicationS: Long = 0,
    val dureeS: Long = 0,
    val kiloOctetsLus: Long = 0,
    val fichierCoupe: Boolean = false,
    val reprise: Boolean = false,
    val termineLe: Long = 0,
    val messageLocal: String? = null,
    val logosIgnores: Int = 0
) {
    /**
     * Counts a run as successful for the three OK variants only, so ANNULE, ERREUR and any other
     * category give false.
     */
    val reussi: Boolean
        get() = issue == IssueImport.OK ||
            issue == IssueImport.OK_INCHANGE ||
            issue == IssueImport.OK_COUPE

    /** Phrase d'état de la source ; null pour les issues sans phrase. */
    fun note(nom: String): String? = when (issue) {
        IssueImport.OK_INCHANGE ->
            "$nom : fichier inchangé depuis le dernier import, rien à refaire"
        IssueImport.OK, IssueImport.OK_COUPE -> {
            // The cut-off clause depends on the fichierCoupe flag, not on the OK_COUPE category,
            // so an OK record with the flag set also mentions the cut.
            val coupure = if (fichierCoupe)
                "fichier coupé par le fournisseur après $kiloOctetsLus Ko : programmes lus " +
                    "avant la coupure gardés · "
            else ""
            // Each optional segment carries its own ' · ' separator on the side where it joins the
            // fixed text, so an absent part leaves no doubled separator.
            val tele = telechargement?.let { "${it.texte()} · " } ?: ""
            val logos = if (logosIgnores > 0)
                " · $logosIgnores logo(s) à l'adresse illisible ignoré(s)" else ""
            "$nom : $coupure${tele}lecture $lectureS s (dont écriture $ecritureS s) · " +
                "$programmesLus programmes lus, $lignesEcrites lignes écrites, " +
                "$chainesReliees chaînes reliées · liens $liensS s · " +
                "publication $publicationS s$logos"
        }
        // Kilobytes are shown as megabytes by integer division, which truncates: 1536 kilobytes
        // read displays as 1.
        IssueImport.ANNULE -> {
            val repriseTxt = if (reprise)
                " · le fichier reçu est gardé : la reprise continue où il s'est arrêté" else ""
            "$nom : interrompu après $dureeS s (${kiloOctetsLus / 1024} Mo lus, " +
                "$lignesEcrites lignes écrites)$repriseTxt"
        }
        // With no detail, the reason after the colon is empty, and messageLocal is appended behind
        // its own ' : ' only when it is present.
        IssueImport.ERREUR ->
            "$nom : erreur après $dureeS s : ${detail ?: ""}${messageLocal?.let { " : $it" } ?: ""}"
        else -> null
    }

    /**
     * Serialises into a nested layout where download, reading and writing figures each get their
     * own object and enum values are stored by name so depuisJson can match them back.
     */
    internal fun versJson(): JSONObject = JSONObject().apply {
        put("cle", cle)
        put("issue", issue.name)
        detail?.let { put("detail", it) }
        telechargement?.let {
            put(
                "tele",
                JSONObject()
                    .put("etat", it.etat.name).put("s", it.secondes)
                    .put("octets", it.octets).put("essais", it.essais)
            )
        }
        put(
            "lecture",
            JSONObject().put("programmes", programmesLus).put("canaux", chainesDuGuide).put("s", lectureS)
        )
        val ratt = JSONObject()
        rattachement.forEach { (type, n) -> ratt.put(type.name, n) }
        put("rattachement", ratt)
        put("reliees", chainesReliees)
        put("ecriture", JSONObject().put("lignes", lignesEcrites).put("s", ecritureS))
        put("liens_s", liensS)
        put("publication_s", publicationS)
        put("duree_s", dureeS)
        put("ko_lus", kiloOctetsLus)
        put("coupe", fichierCoupe)
        put("reprise", reprise)
        put("fin", termineLe)
        // The key is left out at zero, and depuisJson reads a missing key back as 0, so the value
        // still survives the round trip.
        if (logosIgnores > 0) put("logos_ignores", logosIgnores)
    }

    companion object {
        internal fun depuisJson(json: JSONObject): BilanSource? {
            val issue = IssueImport.values().firstOrNull { it.name == json.optString("issue") }
                ?: return null
            var tele: TelechargementBilan? = null
            // A download entry whose state name matches no constant is dropped on its own instead
            // of rejecting the record, and a missing attempts count defaults to 1.
            json.optJSONObject("tele")?.let { t ->
                TelechargementBilan.Etat.values()
                    .firstOrNull { it.name == t.optString("etat") }
                    ?.let { etat ->
                        tele = TelechargementBilan(
                            etat, t.optLong("s"), t.optLong("octets"), t.optInt("essais", 1)
                        )
                    }
            }
            val ratt = HashMap<TypeRattachement, Int>()
            // Keys that name no TypeRattachement constant are skipped, so only recognised types
            // end up in the map.
            json.optJSONObject("rattachement")?.let { r ->
                r.keys().forEach { k ->
                    val type = TypeRattachement.values().firstOrNull { it.name == k }
                    if (type != null) ratt[type] = r.optInt(k)
                }
            }
            // If the reading or writing object is absent, its counts and durations fall back to
            // zero.
            val lecture = json.optJSONObject("lecture")
            val ecriture = json.optJSONObject("ecriture")
            // messageLocal n'est pas relu du JSON.
            return BilanSource(
                cle = json.optString("cle"),
                issue = issue,
                detail = json.optString("detail").ifEmpty { null },
                telechargement = tele,
                programmesLus = lecture?.optInt("programmes") ?: 0,
                chainesDuGuide = lecture?.optInt("canaux") ?: 0,
                rattachement = ratt,
                chainesReliees = json.optInt("reliees"),
                lignesEcrites = ecriture?.optLong("lignes") ?: 0,
                lectureS = lecture?.optLong("s") ?: 0,
                ecritureS = ecriture?.optLong("s") ?: 0,
                liensS = json.optLong("liens_s"),
                publicationS = json.optLong("publication_s"),
                dureeS = json.optLong("duree_s"),
                kiloOctetsLus = json.optLong("ko_lus"),
                fichierCoupe = json.optBoolean("coupe"),
                reprise = json.optBoolean("reprise"),
                termineLe = json.optLong("fin"),
                logosIgnores = json.optInt("logos_ignores")
            )
        }

        /**
         * Parses raw text and turns malformed JSON into null, so callers handle unparsable text
         * and an unrecognised record the same way.
         */
        internal fun depuisTexte(texte: String): BilanSource? = try {
            depuisJson(JSONObject(texte))
        } catch (_: JSONException) {
            null
        }
    }
}
