/*
 * Finds a TMDB entry for a title from its cast list. acteurs splits the raw names separated by
 * "|". essayer requires at least two of them, asks TmdbClient.lookupParActeurs, logs the line
 * built by ligne under TMDB_ACTEURS and notes the outcome in the optional trace. It then maps the
 * LookupActeurs result onto a plain Lookup tagged with the ACTEURS step.
 */
package com.quavolix.app.metadata

import com.quavolix.app.messages.ActivityLog

/**
 * L'étape des acteurs : retrouve la fiche TMDB d'un titre par les noms de sa distribution.
 */
internal object RechercheParActeurs {

    /** Les noms d'acteurs séparés par « | », sans blancs, vides ni doublons. */
    fun acteurs(brut: String?): List<String> = (brut ?: "")
        .split('|')
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()

    /**
     * Cherche par les acteurs dès qu'il y a au moins deux noms ; sinon NotFound, sans
     * rien demander au réseau. La ligne est notée dans le journal et le constat dans
     * le diagnostic.
     */
    fun essayer(client: TmdbClient,
                type: TmdbClient.Kind,
                titre: String,
                annee: String?,
                acteursBruts: String?,
                journal: ActivityLog?,
                diagnostic: TraceRechercheTmdb? = null): TmdbClient.Lookup {
        // Example: " A | B ||a| B " gives [A, B, a], because trimming comes before removing
        // duplicates and the comparison keeps case.
        val liste = acteurs(acteursBruts)

        // With zero or one name, no network call is made and nothing is logged; only the trace
        // records the count.
        if (liste.size < 2) {
            diagnostic?.acteurs("pas essayé (${liste.size} nom(s) d'acteurs connus, il en faut 2)")
            return TmdbClient.Lookup.NotFound
        }

        val resultat = client.lookupParActeurs(type, titre, annee, liste)
        // An Unavailable result yields no line, so an interrupted search leaves the journal
        // untouched.
        ligne(titre, resultat)?.let {
            journal?.record(ActivityLog.Event.TMDB_ACTEURS, it)
        }
        diagnostic?.acteurs(
            when (resultat) {
                is TmdbClient.LookupActeurs.Found ->
                    "retenue : fiche n° ${resultat.details.tmdbId} " +
                        "(${resultat.acteursEnCommun} acteurs en commun)"
                is TmdbClient.LookupActeurs.NotFound ->
                    "rien (${resultat.noms} noms, ${resultat.personnes} personnes)"
                TmdbClient.LookupActeurs.Unavailable -> "recherche interrompue (pas de réponse de TMDB)"
            },
        )
        // Found keeps the details, while NotFound drops the name and person counts, which survive
        // only in the log and the trace.
        return when (resultat) {
            is TmdbClient.LookupActeurs.Found ->
                TmdbClient.Lookup.Found(resultat.details, TmdbClient.Etape.ACTEURS)
            is TmdbClient.LookupActeurs.NotFound -> TmdbClient.Lookup.NotFound
            TmdbClient.LookupActeurs.Unavailable -> TmdbClient.Lookup.Unavailable
        }
    }

    /**
     * La ligne du journal de cette recherche, ou null quand elle a été interrompue.
     */
    fun ligne(titre: String, resultat: TmdbClient.LookupActeurs): String? = when (resultat) {
        is TmdbClient.LookupActeurs.Found -> {
            val souhaite = titre.trim()
            // Falls back to the original title, then to the numeric id, when the entry has no
            // title.
            val fiche = resultat.details.title
                ?: resultat.details.originalTitle
                ?: resultat.details.tmdbId.toString()
            "TMDB par les acteurs : '$souhaite' → trouvé '$fiche' " +
                "(${resultat.acteursEnCommun} acteurs en commun)"
        }
        is TmdbClient.LookupActeurs.NotFound -> {
            val souhaite = titre.trim()
            "TMDB par les acteurs : '$souhaite' → rien " +
                "(${resultat.noms} noms, ${resultat.personnes} personnes)"
        }
        TmdbClient.LookupActeurs.Unavailable -> null
    }
}
