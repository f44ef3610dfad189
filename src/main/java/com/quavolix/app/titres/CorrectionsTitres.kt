/*
 * Holds the user's title corrections keyed "TYPE|id", with pure functions that return new maps
 * instead of editing their input. avec and sans add or drop corrections, apresCatalogue ages
 * corrections whose entry has left the catalogue and forgets them after JOURS_GARDES_SANS_FILM
 * days, and encoder and decoder turn the map into a JSON object keyed by the same "TYPE|id"
 * strings and back. An absentDepuis of 0 means present, so the ageing rule and the encoding both
 * skip it.
 */
package com.quavolix.app.titres

import org.json.JSONException
import org.json.JSONObject

/**
 * Les titres que l'utilisateur a corrigés à la main, rangés par clé « TYPE|id ».
 *
 * Pur Kotlin, synchrone et facile à tester.
 */
object CorrectionsTitres {

    /**
     * Nombre de jours d'absence du catalogue au-delà duquel une correction est oubliée.
     */
    const val JOURS_GARDES_SANS_FILM = 90
    /**
     * A day is 86 400 000 ms; aOublier divides by it, so only whole days count: 91 days 5 hours
     * gives 91 > 90 and is forgotten, while 90 days 23 hours gives 90 and is kept.
     */
    private const val JOUR_MS = 24L * 3_600 * 1_000

    /** Vrai si la correction est absente depuis plus de [JOURS_GARDES_SANS_FILM] jours entiers. */
    fun aOublier(absentDepuis: Long, maintenant: Long): Boolean =
        absentDepuis > 0 && (maintenant - absentDepuis) / JOUR_MS > JOURS_GARDES_SANS_FILM

    /**
     * Met à jour les corrections après un catalogue : un titre de nouveau présent perd
     * son horodatage, un titre absent vieillit à partir de [maintenant], et un titre
     * absent depuis trop longtemps est oublié.
     */
    fun apresCatalogue(
        corrections: Map<String, Correction>,
        maintenant: Long,
        enStock: (String) -> Boolean,
    ): Map<String, Correction> = buildMap {
        // An entry that matches no branch is never put into the built map, which is how a
        // correction is forgotten; enStock is tested first, so a title back in the catalogue is
        // kept however old its timestamp.
        corrections.forEach { (cle, correction) ->
            when {
                // De nouveau présent : l'horodatage est remis à zéro.
                enStock(cle) -> put(cle, correction.copy(absentDepuis = 0))
                // Premier constat d'absence : l'horloge démarre.
                correction.absentDepuis <= 0 -> put(cle, correction.copy(absentDepuis = maintenant))
                // Encore en sursis : on garde la date de départ.
                !aOublier(correction.absentDepuis, maintenant) -> put(cle, correction)
                // Sinon : disparue pour de bon → on l'oublie.
            }
        }
    }

    /** Retire les corrections des identifiants donnés. */
    fun sans(
        corrections: Map<String, Correction>,
        type: String,
        ids: Collection<String>,
    ): Map<String, Correction> {
        val cles = ids.map { cle(type, it) }.toSet()
        // Works on a copy, so the caller's map is unchanged; ids that have no correction are
        // ignored.
        return corrections.toMutableMap().apply { keys.removeAll(cles) }.toMap()
    }

    /** Pose la même correction sur chaque identifiant ; rien ne change si le titre est vide. */
    fun avec(
        corrections: Map<String, Correction>,
        type: String,
        ids: Collection<String>,
        titre: String,
        tmdbId: Long?,
        nomFournisseur: String,
    ): Map<String, Correction> {
        // titreValide collapses whitespace, trims and cuts at LONGUEUR_MAX, so "  Le   Film \n"
        // becomes "Le Film"; a blank title returns the input map unchanged.
        val t = titreValide(titre) ?: return corrections
        return corrections.toMutableMap().apply {
            // Any correction already on the same key is replaced, and absentDepuis starts again at
            // 0.
            ids.forEach { put(cle(type, it), Correction(t, tmdbId, nomFournisseur)) }
        }
    }

    /**
     * FILM and SERIE form the TYPE part of keys; the store maps them to its movies and series
     * tables.
     */
    const val FILM = "MOVIE"

    const val SERIE = "SERIES"

    private const val LONGUEUR_MAX = 120

    /**
     * [tmdbId] peut être null.
     */
    data class Correction(
        val titre: String,
        val tmdbId: Long?,
        val nomFournisseur: String,
        /** Horodatage du premier constat « absent du catalogue » (0 = en stock). */
        val absentDepuis: Long = 0,
    )

    /**
     * cle(FILM, "123") gives "MOVIE|123", the form every lookup here expects.
     */
    fun cle(type: String, fournisseurId: String): String = "$type|$fournisseurId"

    /** Clé de préférence des corrections d'un fournisseur. */
    fun cleFournisseur(fournisseur: String): String = "$fournisseur|titres"

    fun de(corrections: Map<String, Correction>, type: String, fournisseurId: String): Correction? =
        corrections[cle(type, fournisseurId)]

    /**
     * Première correction trouvée parmi des identifiants équivalents, dans leur ordre.
     */
    fun dePremier(
        corrections: Map<String, Correction>,
        type: String,
        fournisseurIds: Collection<String>,
    ): Correction? = fournisseurIds.firstNotNullOfOrNull { corrections[cle(type, it)] }

    /**
     * Identifiants (sans le préfixe « TYPE| ») des clés du type donné dont la valeur
     * vérifie [estEncoreApplique], triés et limités à [limite].
     */
    fun idsQuiCorrespondent(
        titresParCleBrute: Map<String, String>,
        type: String,
        limite: Int = 300,
        estEncoreApplique: (String) -> Boolean,
    ): List<String> {
        val prefixe = "$type|"
        // Ids are sorted as strings, so "10" comes before "9"; after sorting, at most limite ids
        // are kept (300 by default).
        return titresParCleBrute
            .filterKeys { it.startsWith(prefixe) }
            .filterValues(estEncoreApplique)
            .keys
            .map { it.removePrefix(prefixe) }
            .sorted()
            .take(limite)
    }

    /** Titre aux espaces réduits et limité à [LONGUEUR_MAX] caractères, ou null s'il est vide. */
    fun titreValide(brut: String): String? =
        brut.replace(Regex("\\s+"), " ").trim().take(LONGUEUR_MAX).trim().ifEmpty { null }

    @Throws(JSONException::class)
    fun encoder(corrections: Map<String, Correction>): String {
        val racine = JSONObject()
        // Sorting by key makes the JSON identical for equal maps; tmdb is left out when null and
        // absent when 0, and decoder reads the same t, tmdb, nom and absent names.
        corrections.toSortedMap().forEach { (cle, c) ->
            racine.put(
                cle,
                JSONObject().apply {
                    put("t", c.titre)
                    c.tmdbId?.let { put("tmdb", it) }
                    put("nom", c.nomFournisseur)
                    if (c.absentDepuis > 0) put("absent", c.absentDepuis)
                },
            )
        }
        return racine.toString()
    }

    fun decoder(json: String?): Map<String, Correction> {
        if (json.isNullOrBlank()) return emptyMap()
        return try {
            val racine = JSONObject(json)
            buildMap {
                racine.keys().forEach { cle ->
                    val obj = racine.optJSONObject(cle) ?: return@forEach
                    // An entry that is not an object, or whose t is missing or blank, is skipped
                    // without losing the rest of the map.
                    val titre = titreValide(obj.optString("t", "")) ?: return@forEach
                    val tmdb =
                        if (obj.has("tmdb") && !obj.isNull("tmdb")) {
                            // A tmdb of 0 or less, or one that cannot be read as a number, becomes
                            // null.
                            obj.optLong("tmdb", 0).takeIf { it > 0 }
                        } else {
                            null
                        }
                    // A negative absent is clamped to 0, so the entry reads as present.
                    put(cle, Correction(titre, tmdb, obj.optString("nom", ""), obj.optLong("absent", 0).coerceAtLeast(0)))
                }
            }
        } catch (_: JSONException) {
            // Préférence illisible : aucune correction.
            emptyMap()
        }
    }

    /** Vue « titre seul » des corrections. */
    fun titres(corrections: Map<String, Correction>): Map<String, String> =
        corrections.mapValues { it.value.titre }
}
