/*
 * Runs a catalogue search in two stages: partie reads one kind's rows, through the full-text index
 * or through the plain filter, and assembler turns three such parts into a Resultat. chercher runs
 * both stages for live channels, movies and series and times them. titresDe reuses partie to find
 * a person's titles.
 */
package com.quavolix.app.recherche

import com.quavolix.app.catalog.CatalogKind

/**
 * Cherche dans le catalogue : chaînes, films et séries.
 *
 * `chercher()` lit dans la base ; `assembler()` assemble des lignes déjà lues.
 */
class MoteurRecherche(private val base: BaseRecherche) {

    /**
     * Built on the same base as the engine, so index checks and row reads go to one store.
     */
    private val lecture = LectureCatalogue(base)

    /**
     * Carries one kind's rows from partie to assembler, so a caller can fetch the parts separately
     * and assemble them later.
     */
    class Partiel(internal val lignes: List<LectureCatalogue.Ligne>)

    /** Assemble des lignes déjà lues, sans lecture en base. */
    fun assembler(
        requete: String,
        chaines: Partiel,
        films: Partiel,
        series: Partiel,
        ms: Long,
        parIndex: Boolean,
    ): Resultat {
        val mots = Normalisation.INSTANCE.motsRequete(requete)
        // The words joined by single spaces; this string, not the raw query, is what ranger
        // compares titles against.
        val requeteNormalisee = mots.joinToString(" ")

        // Une version par titre.
        val lc = lecture.uneVersion(chaines.lignes)
        val lf = lecture.uneVersion(films.lignes)
        val ls = lecture.uneVersion(series.lignes)

        val chainesTrouvees = lecture.ranger(lc, requeteNormalisee, nom = true)
        // Movies then series, after one version per title. It feeds both the person search and the
        // titresParCasting count, which is taken before ranking.
        val toutes = lf + ls
        // Les personnes se cherchent dans les films et les séries.
        val personnesTrouvees = lecture.personnes(mots, toutes, PERSONNES_MAX)
        val filmsTrouves = lecture.ranger(lf, requeteNormalisee, nom = false)
        val seriesTrouvees = lecture.ranger(ls, requeteNormalisee, nom = false)

        return Resultat(
            chaines = chainesTrouvees,
            personnes = personnesTrouvees,
            films = filmsTrouves,
            series = seriesTrouvees,
            ms = ms,
            titresParCasting = toutes.count { it.parCasting },
            parIndex = parIndex,
        )
    }

    /** Les trois types, l'un après l'autre. */
    fun chercher(
        key: String,
        requete: String,
        filtres: Masques,
        sansIndex: Boolean = false,
    ): Resultat {
        val mots = Normalisation.INSTANCE.motsRequete(requete)
        // An empty word list returns the shared empty result at once, so no query reaches the base
        // and ms stays 0.
        if (mots.isEmpty()) return Resultat.RIEN

        val debut = System.nanoTime()

        // L'index n'est utilisé que s'il est prêt pour ce fournisseur et si l'appelant ne l'écarte pas.
        val parIndex = !sansIndex && indexPret(key)
        // The three kinds are read one after the other with the same index decision, so one
        // Resultat never mixes index and filter reads.
        val chaines = partie(key, CatalogKind.LIVE, mots, filtres, parIndex)
        val films = partie(key, CatalogKind.MOVIE, mots, filtres, parIndex)
        val series = partie(key, CatalogKind.SERIES, mots, filtres, parIndex)

        // Integer division to milliseconds: 2,999,999 ns gives 2 ms.
        return assembler(
            requete = requete,
            chaines = chaines,
            films = films,
            series = series,
            ms = (System.nanoTime() - debut) / 1_000_000,
            parIndex = parIndex,
        )
    }

    /**
     * Les films et séries dont le cast nomme [nom], lus avec la même requête que la page
     * Recherche puis passés au filtre de [TitresPersonne].
     */
    fun titresDe(
        key: String,
        nom: String,
        filtres: Masques,
        utiliserIndex: Boolean,
    ): List<Trouve> {
        val mots = Normalisation.INSTANCE.motsRequete(nom)
        // Returns early, before any read, when the name gives no words or no key for
        // TitresPersonne.
        if (mots.isEmpty() || TitresPersonne.INSTANCE.cle(nom).isEmpty()) return emptyList()
        val films = lecture.uneVersion(partie(key, CatalogKind.MOVIE, mots, filtres, utiliserIndex).lignes)
            .map { it.trouve }
        val series = lecture.uneVersion(partie(key, CatalogKind.SERIES, mots, filtres, utiliserIndex).lignes)
            .map { it.trouve }
        // Each kind is filtered on its own, and films come before series in the returned list.
        return TitresPersonne.INSTANCE.filtrer(films, nom) + TitresPersonne.INSTANCE.filtrer(series, nom)
    }

    /** L'index existe et n'est pas à moitié écrit : une colonne `pret` à 0 n'autorise rien. */
    fun indexPret(key: String): Boolean =
        base.nombre(
            "SELECT COUNT(*) FROM recherche_etat WHERE provider_key=? AND pret=1",
            listOf(key),
        ) > 0

    /**
     * Les ids candidats du FTS pour ce fournisseur et ce type, enrichis de ceux à refaire.
     * `null` si le FTS a rendu plus de [CANDIDATS_MAX] titres : la recherche passe alors par le filtre.
     */
    private fun candidats(key: String, kind: CatalogKind, expression: String?): Set<String>? {
        val ids = HashSet<String>()
        var plafond = false
        base.lire(
            "SELECT external_id FROM recherche_lignes " +
                "WHERE id IN (SELECT docid FROM recherche_fts WHERE recherche_fts MATCH ?) " +
                "AND provider_key=? AND kind=?",
            listOf(expression, key, kind.name),
        ) { ligne ->
            ligne.texte(0)?.let(ids::add)
            // Stops the read once the set passes the cap, that is at the 20,001st distinct id. Ids
            // already in the set do not count toward it.
            if (ids.size > CANDIDATS_MAX) { plafond = true; return@lire false }
            true
        }
        // Un plafond atteint n'a rendu qu'un sous-ensemble : on ne le garde pas.
        if (plafond) return null

        // Les titres à refaire ne sont pas encore dans le FTS.
        base.chaque(
            "SELECT external_id FROM recherche_a_refaire WHERE provider_key=? AND kind=?",
            listOf(key, kind.name),
        ) { ligne -> ligne.texte(0)?.let(ids::add) }
        // The pending titles are merged in so they can still be found although the index lacks
        // them; this part is never capped.
        return ids
    }

    fun partie(
        key: String,
        kind: CatalogKind,
        mots: List<String>,
        filtres: Masques,
        utiliserIndex: Boolean,
    ): Partiel {
        if (mots.isEmpty()) return Partiel(emptyList())

        val candidats: Set<String>? =
            if (utiliserIndex) candidats(key, kind, TexteIndex.requete(mots)) else null
        // When the index is disabled, candidats is not called and the filter branches apply. An
        // empty but non-null candidate set still takes a by-id branch rather than the filter.
        val lignes = when {
            kind == CatalogKind.LIVE && candidats != null ->
                lecture.chainesParIds(key, candidats, mots, filtres)
            kind == CatalogKind.LIVE ->
                lecture.chainesParFiltre(key, mots, filtres)
            candidats != null ->
                lecture.mediasParIds(key, kind, candidats, mots, filtres)
            else ->
                lecture.mediasParFiltre(key, kind, mots, filtres)
        }
        return Partiel(lignes)
    }

    companion object {
        /**
         * Past this many distinct ids, candidats returns null. PERSONNES_MAX bounds the persons
         * asked of lecture.personnes.
         */
        const val CANDIDATS_MAX = 20_000
        const val PERSONNES_MAX = 14
    }
}
