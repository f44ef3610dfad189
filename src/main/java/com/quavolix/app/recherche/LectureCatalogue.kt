/*
 * Searches one provider's catalogue of live channels, movies and series, and turns matching rows
 * into Ligne results that are later grouped and ranked. Each search first narrows rows in SQL with
 * LIKE patterns and id lists, then checks every row again in memory against the normalised
 * filters, so the SQL only needs to be wide enough never to miss a row. Movie and series rows gain
 * extra searchable text from actors, original titles and corrected titles, read in lots of LOT_IDS
 * ids. Callers usually pass the resulting lines to uneVersion to merge variants, to personnes to
 * count matching people, and to ranger for the final order.
 */
package com.quavolix.app.recherche

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.epg.ChannelVariants
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.titres.CorrectionsTitres
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.NomsChoisis
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap

/** Lecture du catalogue pour la recherche. */
class LectureCatalogue(private val base: BaseRecherche) {

    /** Chaînes dont le nom correspond aux filtres, ou dont le nom choisi y correspond. */
    fun chainesParFiltre(
        providerKey: String,
        filtres: List<String>,
        masques: Masques,
    ): List<Ligne> {
        // The same filter condition serves the SQL pre-selection; the args it returns must stay
        // first because its placeholders come first in the clause.
        val filtre = FiltreLarge.INSTANCE.condition(filtres, listOf("name"))
        // Chosen names only exist in masques, so they are matched in memory and their ids are
        // added to the SQL with an OR; otherwise a channel found only by its chosen name would
        // never be read.
        val choisis = idsChoisis(masques, filtres)
        // The leading " AND " lets the clause follow "provider_key=?" directly; the parentheses
        // keep the OR from escaping the provider and mask conditions.
        val clause = " AND (" +
            if (choisis.isEmpty()) {
                filtre.first
            } else {
                "(${filtre.first}) OR external_id IN (${marques(choisis.size)})"
            } +
            ")"
        // The order of args, filter values then chosen ids, matches the order of the placeholders
        // in the clause.
        return lireChaines(providerKey, clause, filtre.second + choisis, masques, filtres)
    }

    private fun lireChaines(
        providerKey: String,
        clause: String,
        args: List<String>,
        masques: Masques,
        filtres: List<String>,
    ): List<Ligne> {
        // Rows are collected by the callback, one at a time, during base.chaque.
        val lignes = ArrayList<Ligne>()
        base.chaque(
            "SELECT external_id,name,image_url,category_external_id " +
                "FROM channels WHERE provider_key=?$clause${masques.clause(CatalogKind.LIVE)}",
            listOf(providerKey) + args,
            { lireChaine(masques, filtres, lignes, it) },
        )
        // Sorting by id gives a stable order that does not depend on the row order the database
        // returns.
        return lignes.sortedBy { it.trouve.id }
    }

    /** Ids des chaînes dont le nom choisi correspond aux filtres. */
    private fun idsChoisis(masques: Masques, filtres: List<String>): List<String> =
        NomsChoisis.idsQuiCorrespondent(masques.nomsChoisis) { nom -> correspondNomChoisi(nom, filtres) }

    /** Ajoute la chaîne de la ligne lue si son nom, ou son nom choisi, correspond aux filtres. */
    private fun lireChaine(
        masques: Masques,
        filtres: List<String>,
        lignes: ArrayList<Ligne>,
        ligne: BaseRecherche.Ligne,
    ) {
        // Both values are trimmed, so an id or name made only of spaces counts as missing.
        val nom = ligne.texte(1)?.trim().orEmpty()
        val id = ligne.texte(0)?.trim().orEmpty()
        if (nom.isEmpty() || id.isEmpty()) {
            return
        }
        val choisi = masques.nomsChoisis[id]
        // The SQL LIKE step is only a pre-selection; this check on the normalised chosen or
        // provider name decides whether the channel is kept.
        if (!Normalisation.INSTANCE.contient(NomChaine.texteRecherche(choisi, nom) { Normalisation.texte(it) }, filtres)) {
            return
        }
        val affiche = NomChaine.affiche(choisi, nom)
        lignes += Ligne(
            trouve = Trouve(
                genre = CatalogKind.LIVE,
                id = id,
                titre = affiche,
                annee = null,
                image = ligne.texte(2)?.trim()?.ifEmpty { null },
                ajoutMs = null,
                categorie = ligne.texte(3),
            ),
            norm = Normalisation.texte(affiche),
            // Les variantes d'une même chaîne partagent un groupe ; sinon l'id sert de groupe.
            groupe = if (ChannelVariants.isEvent(nom)) "event:$id" else ChannelVariants.key(nom).ifBlank { "id:$id" },
            // Plus la qualité est proche de 3, meilleure est la variante.
            qualite = kotlin.math.abs(ChannelVariants.quality(nom) - 3),
        )
    }

    /** Chaînes des ids donnés et de celles dont le nom choisi correspond, lues par lots. */
    fun chainesParIds(
        providerKey: String,
        ids: Collection<String>,
        filtres: List<String>,
        masques: Masques,
    ): List<Ligne> {
        // The given ids and the ids found by chosen name are merged, duplicates are removed and
        // the list is sorted, so each channel is read only once. For example, ids [b, a] plus
        // chosen [a] give [a, b].
        val cibles = (ids + idsChoisis(masques, filtres)).toSet().toList().sorted()
        val lignes = ArrayList<Ligne>()
        // Lots of LOT_IDS ids keep the number of placeholders in each query bounded; 1200 ids make
        // lots of 500, 500 and 200.
        cibles.chunked(LOT_IDS).forEach { lot ->
            lignes += lireChaines(providerKey, parIds(lot.size), lot, masques, filtres)
        }
        // Lots are concatenated, so the whole list is sorted again by id.
        return lignes.sortedBy { it.trouve.id }
    }

    /** Films ou séries dont le titre, le casting, l'année ou un titre lié correspond à chaque filtre. */
    fun mediasParFiltre(
        providerKey: String,
        kind: CatalogKind,
        filtres: List<String>,
        masques: Masques,
    ): List<Ligne> {
        // relies and originaux are filled as side effects of the lookups below and then passed to
        // the row checks.
        val relies = HashMap<String, MutableList<String>>()
        val originaux = HashMap<String, String>()
        val clauses = ArrayList<String>()
        val args = ArrayList<String>()
        val film = kind == CatalogKind.MOVIE
        // Each filter becomes its own parenthesised OR group, and the groups are joined with AND,
        // so every filter must match at least one field of the same row.
        for (filtre in filtres) {
            // Ids found through an actor, an original title or a corrected title are added to the
            // OR group, so a row can pass the SQL even when its own columns do not contain the
            // word.
            val naAucun = reliesParMot(providerKey, kind, filtre, relies) +
                originauxParMot(providerKey, kind, filtre, originaux) +
                corrigesQuiCorrespondent(masques, kind, listOf(filtre))
            val motif = FiltreLarge.INSTANCE.motif(filtre)
            val repli = if (film) " OR director LIKE ?" else ""
            // These ids are written into the SQL as quoted literals through idsSql, not as
            // placeholders, so args only needs values for the LIKE patterns.
            val nesAucun = if (naAucun.isEmpty()) "" else " OR external_id IN (${idsSql(naAucun)})"
            clauses += "(name LIKE ? OR ${FiltreLarge.INSTANCE.colle("name")} LIKE ? OR cast_names LIKE ? OR year LIKE ?$repli$nesAucun)"
            // One pattern per LIKE placeholder in the group: four, plus a fifth for director on
            // movies. With two filters on movies, the args list holds ten values.
            args += motif
            args += motif
            args += motif
            args += motif
            if (film) {
                args += motif
            }
        }
        return lireMedias(
            providerKey,
            kind,
            " AND ${clauses.joinToString(" AND ")}",
            args,
            masques,
            filtres,
            relies.mapValues { it.value.distinct() },
            originaux,
        )
    }

    /** Médias des ids donnés et de ceux dont le titre corrigé correspond, lus par lots. */
    fun mediasParIds(
        providerKey: String,
        kind: CatalogKind,
        ids: Collection<String>,
        filtres: List<String>,
        masques: Masques,
    ): List<Ligne> {
        // Actors and original titles are read only for the given ids; originals for the extra
        // corrected ids are read later inside lireMedias.
        val relies = reliesDe(providerKey, kind, ids, filtres)
        val originaux = originauxDe(providerKey, kind, ids)
        val lignes = ArrayList<Ligne>()
        (ids + corrigesQuiCorrespondent(masques, kind, filtres)).toSet().toList().sorted().chunked(LOT_IDS).forEach { lot ->
            lignes += lireMedias(providerKey, kind, parIds(lot.size), lot, masques, filtres, relies, originaux, false)
        }
        // Each lot is read without sorting, so the merged result is sorted once here, newest
        // first.
        return trierParAjout(lignes)
    }

    /** Ids des médias dont le titre corrigé correspond aux filtres. */
    private fun corrigesQuiCorrespondent(masques: Masques, kind: CatalogKind, filtres: List<String>): List<String> =
        CorrectionsTitres.idsQuiCorrespondent(masques.titresCorriges, kind.name) { titre -> correspondCorrige(titre, filtres) }

    /**
     * Single quotes are doubled to fit a SQL string literal; for example, O'Brien becomes
     * 'O''Brien'.
     */
    private fun idsSql(ids: Collection<String>): String =
        ids.joinToString(",") { "'" + it.replace("'", "''") + "'" }

    private fun lireMedias(
        providerKey: String,
        kind: CatalogKind,
        clause: String,
        args: List<String>,
        masques: Masques,
        filtres: List<String>,
        relies: Map<String, List<String>>,
        originaux: Map<String, String>,
        trier: Boolean = true,
    ): List<Ligne> {
        // Rows are captured as plain text arrays first and checked only after the query ends, so
        // the missing original titles can be fetched in one batched pass before any check.
        val captures = ArrayList<Array<String?>>()
        // Series select NULL in place of director, so every row still has eight columns and index
        // 7 always exists.
        val realisateur = if (kind == CatalogKind.MOVIE) "director" else "NULL"
        base.chaque(
            "SELECT external_id,name,year,image_url,added,category_external_id,cast_names,$realisateur " +
                "FROM ${table(kind)} WHERE provider_key=?$clause${masques.clause(kind)}",
            listOf(providerKey) + args,
            { ligne -> ajouterLigneMedia(captures, ligne) },
        )
        // Titres originaux des médias lus qui n'en ont pas encore.
        val ids = captures.mapNotNull { it[0]?.trim() }.filter { it !in originaux }
        // If every captured id already has an original title, no extra query is made.
        val tous = if (ids.isEmpty()) originaux else originaux + originauxDe(providerKey, kind, ids)
        val corriges = masques.corriges(kind)
        val medias = captures.mapNotNull { ligne -> verifierMedia(kind, ligne, relies, tous, filtres, corriges) }
        // mediasParIds passes false because it sorts all of its lots together at the end.
        return if (trier) trierParAjout(medias) else medias
    }

    private fun ajouterLigneMedia(captures: ArrayList<Array<String?>>, ligne: BaseRecherche.Ligne) {
        // The eight columns are captured in SELECT order: id, name, year, image, added, category,
        // cast and director.
        captures += Array(8) { index -> ligne.texte(index) }
    }

    private fun table(kind: CatalogKind): String =
        if (kind == CatalogKind.MOVIE) "movies" else "series"

    /** Les plus récemment ajoutés d'abord, puis par id. */
    private fun trierParAjout(lignes: List<Ligne>): List<Ligne> =
        lignes.sortedWith(compareByDescending<Ligne> { it.trouve.ajoutMs ?: Long.MIN_VALUE }.thenBy { it.trouve.id })

    /** Titres originaux par id de média ; la lecture est facultative. */
    fun originauxDe(providerKey: String, kind: CatalogKind, ids: Collection<String>): Map<String, String> {
        val brut = HashMap<String, String>()
        // The try covers every lot, so a failure in a later lot still returns the titles read from
        // earlier lots.
        try {
            ids.chunked(LOT_IDS).forEach { lot ->
                base.chaque(
                    "SELECT media_id, tmdb_titre_original FROM media_metadata_flags " +
                        "WHERE provider_key=? AND media_kind=? AND tmdb_titre_original IS NOT NULL " +
                        "AND media_id IN (${marques(lot.size)})",
                    listOf(providerKey, kind.name) + lot,
                    { ligne -> ajouterOriginal(brut, ligne) },
                )
            }
        } catch (_: Exception) {
            // Titres originaux facultatifs : une erreur de lecture est ignorée.
        }
        return brut
    }

    private fun ajouterOriginal(brut: HashMap<String, String>, ligne: BaseRecherche.Ligne) {
        val id = ligne.texte(0)
        val titre = ligne.texte(1)
        // Blank titles are skipped, and a later row for the same id overwrites an earlier one.
        if (id != null && titre != null && titre.isNotBlank()) {
            brut[id] = titre
        }
    }

    /** Ids des médias dont le titre original correspond au filtre ; ces titres rejoignent [originaux]. */
    private fun originauxParMot(
        providerKey: String,
        kind: CatalogKind,
        filtre: String,
        originaux: HashMap<String, String>,
    ): Set<String> {
        val naAucun = HashSet<String>()
        try {
            // The LIKE query pre-selects rows, and the normalised check below decides which ids
            // are kept; matching titles are also written into originaux for the row checks.
            base.chaque(
                "SELECT media_id, tmdb_titre_original FROM media_metadata_flags " +
                    "WHERE provider_key=? AND media_kind=? AND tmdb_titre_original LIKE ?",
                listOf(providerKey, kind.name, FiltreLarge.INSTANCE.motif(filtre)),
                { ligne ->
                    val id = ligne.texte(0)
                    val original = ligne.texte(1)
                    if (id != null && original != null && original.isNotBlank() &&
                        Normalisation.INSTANCE.contient(Normalisation.INSTANCE.texteRecherche(original), listOf(filtre))
                    ) {
                        naAucun += id
                        originaux[id] = original
                    }
                },
            )
        } catch (_: Exception) {
            // Titres originaux facultatifs : une erreur de lecture est ignorée.
        }
        return naAucun
    }

    /** Garde la première image http trouvée pour chaque personne retenue. */
    private fun ajouterPersonne(
        noms: HashMap<String, String>,
        urls: HashMap<String, String>,
        ligne: BaseRecherche.Ligne,
    ) {
        val cle = TitresPersonne.INSTANCE.cle(ligne.texte(0)?.trim().orEmpty())
        val url = ligne.texte(1)
        // Only people already counted in noms and only URLs starting with "http" are kept;
        // putIfAbsent keeps the first image when several actor rows share a key.
        if (cle in noms && url != null && url.startsWith("http")) {
            urls.putIfAbsent(cle, url)
        }
    }

    /**
     * Cast, matched actors and director are merged; entries with an empty key are dropped, and for
     * each key the first spelling in this order is kept, then the list is sorted by key.
     */
    private fun personnesDe(
        cast: String?,
        saisis: List<String>?,
        realisateur: String?,
    ): List<String> =
        (
            Normalisation.INSTANCE.casting(cast) +
                saisis.orEmpty() +
                Normalisation.INSTANCE.casting(realisateur)
            )
            .filter { TitresPersonne.INSTANCE.cle(it).isNotEmpty() }
            .distinctBy { TitresPersonne.INSTANCE.cle(it) }
            .sortedBy { TitresPersonne.INSTANCE.cle(it) }

    /** Ids des médias dont un acteur correspond au filtre ; ces acteurs rejoignent [relies]. */
    private fun reliesParMot(
        providerKey: String,
        kind: CatalogKind,
        filtre: String,
        relies: HashMap<String, MutableList<String>>,
    ): Set<String> {
        val naAucun = HashSet<String>()
        // Unlike the original-title lookups, this query is not wrapped in a try, so a read error
        // here reaches the caller.
        base.chaque(
            "SELECT ma.media_id,a.name FROM media_actors ma " +
                "JOIN actors a ON a.id=ma.actor_id WHERE ma.provider_key=? AND ma.media_kind=? AND a.name LIKE ?",
            listOf(providerKey, kind.name, FiltreLarge.INSTANCE.motif(filtre)),
            { ligne -> ajouterLieParMot(filtre, naAucun, relies, ligne) },
        )
        return naAucun
    }

    private fun ajouterLieParMot(
        filtre: String,
        naAucun: HashSet<String>,
        relies: HashMap<String, MutableList<String>>,
        ligne: BaseRecherche.Ligne,
    ) {
        val id = ligne.texte(0)?.trim().orEmpty()
        val nom = ligne.texte(1)?.trim().orEmpty()
        // The LIKE pattern may let through names the normalised check rejects; only names that
        // pass are recorded, and only against this one filter.
        if (id.isNotEmpty() && Normalisation.INSTANCE.contient(Normalisation.INSTANCE.texteRecherche(nom), listOf(filtre))) {
            naAucun += id
            relies.getOrPut(id) { ArrayList() }.add(nom)
        }
    }

    /** Acteurs des médias donnés qui correspondent à l'un des filtres, par id de média. */
    fun reliesDe(
        providerKey: String,
        kind: CatalogKind,
        ids: Collection<String>,
        filtres: List<String>,
    ): Map<String, List<String>> {
        val relies = HashMap<String, MutableList<String>>()
        ids.chunked(LOT_IDS).forEach { lot ->
            base.chaque(
                "SELECT ma.media_id,a.name FROM media_actors ma JOIN actors a ON a.id=ma.actor_id " +
                    "WHERE ma.provider_key=? AND ma.media_kind=? AND ma.media_id IN (${marques(lot.size)})",
                listOf(providerKey, kind.name) + lot,
                { ligne -> ajouterRelies(filtres, relies, ligne) },
            )
        }
        return relies
    }

    private fun ajouterRelies(
        filtres: List<String>,
        relies: HashMap<String, MutableList<String>>,
        ligne: BaseRecherche.Ligne,
    ) {
        val mediaId = ligne.texte(0)?.trim().orEmpty()
        val nom = ligne.texte(1)?.trim().orEmpty()
        // Here an actor is kept if it matches any one of the filters, because these ids were
        // already chosen and the actors only add searchable text.
        if (mediaId.isNotEmpty() && filtres.any { Normalisation.INSTANCE.contient(Normalisation.INSTANCE.texteRecherche(nom), listOf(it)) }) {
            relies.getOrPut(mediaId) { ArrayList() }.add(nom)
        }
    }

    /**
     * Ligne du média si son titre, ses titres original et corrigé, son casting ou son
     * année correspondent aux filtres ; sinon null.
     */
    private fun verifierMedia(
        kind: CatalogKind,
        ligne: Array<String?>,
        relies: Map<String, List<String>>,
        originaux: Map<String, String>,
        filtres: List<String>,
        corriges: Map<String, String> = emptyMap(),
    ): Ligne? {
        val titre = ligne[1]?.trim().orEmpty()
        val id = ligne[0]?.trim().orEmpty()
        if (titre.isEmpty() || id.isEmpty()) {
            return null
        }
        // Index 6 holds the cast column and index 7 holds the director, or NULL for series.
        val personnes = personnesDe(ligne[6], relies[id], ligne[7])
        val casting = personnes.joinToString(" ") { Normalisation.INSTANCE.texteRecherche(it) }
        val titreCorrige = corriges[id]
        val original = originaux[id]?.let { Normalisation.INSTANCE.texteRecherche(it) }.orEmpty()
        val corrige = titreCorrige?.let { Normalisation.INSTANCE.texteRecherche(it) }.orEmpty()
        val autres = "$original $corrige".trim()
        // The first check is broad: the raw title plus original title, corrected title, people and
        // the raw year column.
        val recherchable = Normalisation.INSTANCE.texteRecherche(titre) + " " + autres + " " + casting + " " + ligne[2].orEmpty()
        if (!Normalisation.INSTANCE.contient(recherchable, filtres)) {
            return null
        }
        // A corrected title replaces the displayed title; otherwise the cleaned provider title is
        // shown.
        val nom = titreCorrige ?: TexteIndex.titrePropre(titre)
        val annee = TexteIndex.annee(titre, ligne[2])
        val cible = Normalisation.INSTANCE.texteRecherche(TexteIndex.titrePropre(titre)) + " " + autres
        // The second check uses the cleaned title and the derived year, so text that only the raw
        // title contained no longer counts.
        if (!Normalisation.INSTANCE.contient(cible + " " + casting + " " + annee.orEmpty(), filtres)) {
            return null
        }
        return Ligne(
            trouve = Trouve(
                genre = kind,
                id = id,
                titre = nom,
                annee = annee,
                image = ligne[3]?.trim()?.ifEmpty { null },
                ajoutMs = Normalisation.INSTANCE.ajoutMs(ligne[4]),
                categorie = ligne[5],
                personnes = personnes,
            ),
            norm = Normalisation.texte(nom),
            groupe = TexteIndex.cleTitre(Normalisation.texte(FilmVersionRules.displayTitle(titre))) + "|" + annee.orEmpty(),
            qualite = 0,
            casting = personnes.joinToString("|"),
            // Trouvé par le casting seulement si les titres et l'année ne suffisent pas.
            parCasting = !Normalisation.INSTANCE.contient(cible + " " + annee.orEmpty(), filtres),
        )
    }

    /** Personnes des lignes qui correspondent aux filtres, les plus fréquentes d'abord. */
    fun personnes(filtres: List<String>, lignes: List<Ligne>, nombre: Int): List<Personne> {
        // Counts are keyed by TitresPersonne.cle, so different spellings of one person are counted
        // together; noms keeps the first spelling seen.
        val comptes = HashMap<String, Int>()
        val noms = HashMap<String, String>()
        for (ligne in lignes) {
            for (personne in ligne.trouve.personnes) {
                val cle = TitresPersonne.INSTANCE.cle(personne)
                if (cle.isEmpty()) {
                    continue
                }
                if (!Normalisation.INSTANCE.contient(Normalisation.INSTANCE.texteRecherche(personne), filtres)) {
                    continue
                }
                comptes[cle] = (comptes[cle] ?: 0) + 1
                noms.putIfAbsent(cle, personne)
            }
        }
        if (noms.isEmpty()) {
            return emptyList()
        }
        val urls = HashMap<String, String>()
        // Images are looked up with the same filter condition on actor names, up to 400 rows;
        // people with no matching row get a null URL.
        val filtre = FiltreLarge.INSTANCE.condition(filtres, listOf("name"))
        base.chaque(
            "SELECT name,image_url FROM actors WHERE image_url IS NOT NULL AND ${filtre.first} LIMIT 400",
            filtre.second,
            { ligne -> ajouterPersonne(noms, urls, ligne) },
        )
        return noms.keys
            .sortedWith(compareByDescending<String> { comptes[it] ?: 0 }.thenBy { it })
            .take(nombre)
            .map { cle -> Personne(noms[cle] ?: "", urls[cle], comptes[cle] ?: 0) }
    }

    /** Garde la meilleure version de chaque groupe, avec les personnes de toutes ses versions. */
    fun uneVersion(lignes: List<Ligne>): List<Ligne> {
        val meilleures = HashMap<String, Ligne>()
        val versions = LinkedHashMap<String, MutableList<Ligne>>()
        lignes.forEach { ligne ->
            versions.getOrPut(ligne.groupe) { ArrayList() }.add(ligne)
            // A line replaces the current best only when its qualite is strictly lower; with equal
            // qualite the first line is kept. For example, channel values 1 then 0 keep the second
            // line.
            meilleures[ligne.groupe]
                ?.takeIf { ligne.qualite >= it.qualite }
                ?: run { meilleures[ligne.groupe] = ligne }
        }
        // The identity check keeps exactly the chosen object of each group, in the original input
        // order.
        return lignes.filter { meilleures[it.groupe] === it }.map { representant ->
            val liees = versions[representant.groupe].orEmpty()
            // A group with one version is returned unchanged; otherwise people from every version
            // are merged by key.
            if (liees.size == 1) {
                representant
            } else {
                val personnes = liees.flatMap { it.trouve.personnes }.distinctBy { TitresPersonne.INSTANCE.cle(it) }
                    .sortedBy { TitresPersonne.INSTANCE.cle(it) }
                Ligne(
                    trouve = representant.trouve.copy(personnes = personnes),
                    norm = representant.norm,
                    groupe = representant.groupe,
                    qualite = representant.qualite,
                    casting = personnes.joinToString("|"),
                    parCasting = liees.all { it.parCasting },
                )
            }
        }
    }

    /** Trie les lignes par rang décroissant pour la recherche, puis par nom si demandé. */
    fun ranger(lignes: List<Ligne>, recherche: String, nom: Boolean): List<Trouve> {
        // The rank is computed again at each comparison; the third argument says whether the line
        // was found through its title.
        fun rang(ligne: Ligne): Int =
            Normalisation.INSTANCE.rang(ligne.trouve.titre, recherche, !ligne.parCasting)

        val triees = if (nom) {
            lignes.sortedWith(compareByDescending<Ligne> { rang(it) }.thenBy { it.norm })
        } else {
            // sortedByDescending is stable, so lines with the same rank keep their input order.
            lignes.sortedByDescending { rang(it) }
        }
        return triees.map { it.trouve }
    }

    /**
     * norm is the normalised display name, groupe the merge key, qualite the value uneVersion
     * keeps lowest, casting the people joined with "|", and parCasting whether only people
     * matched.
     */
    class Ligne(
        val trouve: Trouve,
        val norm: String,
        val groupe: String,
        val qualite: Int,
        val casting: String = "",
        val parCasting: Boolean = false,
    )

    companion object {
        /**
         * Maximum number of ids per IN list in a single query.
         */
        const val LOT_IDS = 500

        /**
         * For example, marques(3) gives "?,?,?"; lots from chunked are never empty.
         */
        fun marques(n: Int): String = List(n) { "?" }.joinToString(",")

        fun parIds(n: Int): String = " AND external_id IN (${marques(n)})"
    }
}

internal fun correspondNomChoisi(nom: String, filtres: List<String>) =
    Normalisation.INSTANCE.contient(Normalisation.texte(nom), filtres)

internal fun correspondCorrige(titre: String, filtres: List<String>) =
    Normalisation.INSTANCE.contient(Normalisation.INSTANCE.texteRecherche(titre), filtres)
