/*
 * Checks the search engine against real catalog rows: it samples movies, channels and actors from
 * the database with SQL, turns them into queries a user might type, and checks that
 * MoteurRecherche returns the expected entry or leaves out masked ones. verifier resets the shared
 * counters, runs every check through cas and returns a Bilan snapshot, so calls on one instance
 * must not overlap. mesures times a few typical queries and returns a text report. Both methods
 * read their sample rows through unFilm, and both use the same moteur.
 */
package com.quavolix.app.recherche

import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.film.FilmVersionRules
import com.quavolix.app.i18n.Tr

/**
 * On prend des titres déjà rangés dans la base, on les demande à la recherche
 * comme le ferait quelqu'un, et on vérifie que le bon titre revient. Sert aussi
 * d'instrument de mesure.
 */
class ControleRecherche(private val base: BaseRecherche) {

    /**
     * Built once over the same base that the SQL samples read, so each expected row and its search
     * result come from the same data.
     */
    private val moteur = MoteurRecherche(base)

    /**
     * verifies counts every check that ran, passed or failed; defauts holds one translated message
     * for each failed check.
     */
    data class Bilan(val verifies: Int, val defauts: List<String>)

    private val defauts = ArrayList<String>()
    private var verifies = 0

    /**
     * Every call adds to the count, and only a failure adds a message naming the check.
     */
    private fun cas(intitule: String, ok: Boolean) {
        verifies++
        if (!ok) defauts += Tr.f("Recherche, cas « %1\$s » : le bon résultat n'est pas trouvé", intitule)
    }

    /** Trois premiers mots du titre affiché : taper ça, ça doit trouver la fiche. */
    private fun debutTitre(titre: String): String =
        Normalisation.mots(FilmVersionRules.displayTitle(titre)).take(3).joinToString(" ")

    /**
     * Returns the first matching movie as [external_id, name, year, cast_names], or null when no
     * visible movie matches. condition is pasted into the SQL as written, so it holds only fixed
     * fragments. Values go in arguments, bound after the provider key in placeholder order.
     * masques.clause adds the movie mask filter, and LIMIT 1 keeps a single row.
     */
    private fun unFilm(fournisseur: String, masques: Masques, condition: String, arguments: List<String> = emptyList()): Array<String?>? {
        var ligne: Array<String?>? = null
        base.lire(
            "SELECT external_id,name,year,cast_names FROM movies WHERE provider_key=? AND " + condition +
                masques.clause(CatalogKind.MOVIE) + " LIMIT 1",
            listOf(fournisseur) + arguments,
        ) {
            ligne = arrayOf(it.texte(0), it.texte(1), it.texte(2), it.texte(3)); false
        }
        return ligne
    }

    /**
     * A result counts if it has the same id, or if it has the same key of normalised title plus
     * year, so another version of the film with a different id also passes. When both years are
     * missing, the keys end in "|" and can still match.
     */
    private fun trouve(resultats: List<Trouve>, id: String, titre: String, annee: String?): Boolean {
        val cle = TexteIndex.cleTitre(Normalisation.texte(FilmVersionRules.displayTitle(titre))) + "|" + (TexteIndex.annee(titre, annee) ?: "")
        return resultats.any {
            it.id == id || (TexteIndex.cleTitre(Normalisation.texte(it.titre)) + "|" + (it.annee ?: "")) == cle
        }
    }

    /**
     * The counters are cleared first so that a second run starts from zero. indexPret is read once
     * and reused for every actor-page lookup.
     */
    fun verifier(fournisseur: String, masques: Masques): Bilan {
        verifies = 0
        defauts.clear()
        val indexPret = moteur.indexPret(fournisseur)

        // Un titre accentué doit être trouvé par son début.
        unFilm(fournisseur, masques, "(name LIKE '%é%' OR name LIKE '%è%' OR name LIKE '%à%' OR name LIKE '%ç%' OR name LIKE '%ô%')")
            ?.let { cas(Tr.t("accents"), trouve(chercher(fournisseur, masques, debutTitre(it[1]!!)).films, it[0]!!, it[1]!!, it[2])) }

        // Un titre avec œ doit être trouvé par son début.
        unFilm(fournisseur, masques, "(name LIKE '%œ%' OR name LIKE '%Œ%')")
            ?.let { cas("œ", trouve(chercher(fournisseur, masques, debutTitre(it[1]!!)).films, it[0]!!, it[1]!!, it[2])) }

        // Un acteur du casting doit ramener son film, ET sa fiche doit compter ses titres comme la liste.
        unFilm(fournisseur, masques, "TRIM(COALESCE(cast_names,''))<>''")?.let { f ->
            val acteur = Normalisation.INSTANCE.casting(f[3]).firstOrNull { Normalisation.mots(it).isNotEmpty() } ?: return@let
            // The actor is the first cast entry that has at least one word. If there is none, the
            // whole block returns and no check is counted.
            cas(
                Tr.t("acteur du casting"),
                trouve(chercher(fournisseur, masques, acteur).films, f[0]!!, f[1]!!, f[2]),
            )
            // The actor page lookup is checked on its own, apart from the search result list.
            val titres = moteur.titresDe(fournisseur, acteur, masques, indexPret)
            cas(
                Tr.t("page Acteur"),
                titres.any { it.id == f[0] } ||
                    trouve(titres, f[0]!!, f[1]!!, f[2]),
            )
            // The search runs again to get its personnes. The count shown for the matching person
            // must equal both the result's own title list and the engine's actor page.
            val resultats = chercher(fournisseur, masques, acteur)
            resultats.personnes.find { TitresPersonne.INSTANCE.cle(it.nom) == TitresPersonne.INSTANCE.cle(acteur) }
                ?.let { cas(
                    Tr.t("nombre de titres de l'acteur"),
                    it.titres == resultats.titresDe(it.nom).size &&
                        it.titres == moteur.titresDe(fournisseur, it.nom, masques, indexPret).size,
                ) }
        }
        // Un acteur relié à un film par la jointure : la recherche de son nom doit ramener le film.
        val actrice = ArrayList<Pair<String, String>>()
        // Collects up to 20 links between a movie and an actor, and drops rows with a null id, a
        // null name or a name with no words.
        base.chaque(
            "SELECT ma.media_id, a.name FROM media_actors ma JOIN actors a ON a.id=ma.actor_id WHERE ma.provider_key=? AND ma.media_kind='MOVIE' LIMIT 20",
            listOf(fournisseur),
        ) {
            val id = it.texte(0)
            val nom = it.texte(1)
            if (id != null && nom != null && Normalisation.mots(nom).isNotEmpty()) actrice += Pair(id, nom)
        }
        // Uses the first link whose movie still passes the masks. If no linked movie is visible,
        // this check is skipped.
        actrice.firstNotNullOfOrNull { (id, acteur) ->
            unFilm(fournisseur, masques, "external_id=?", listOf(id))?.let { Triple(id, acteur, it) }
        }?.let { (id, acteur, f) ->
            cas(Tr.t("acteur relié à une fiche"), trouve(chercher(fournisseur, masques, acteur).films, id, f[1] ?: "", f[2]))
        }

        // Le premier mot du titre suivi de l'année ramène le bon film.
        unFilm(fournisseur, masques, "year GLOB '[12][0-9][0-9][0-9]*'")
            ?.let { cas(Tr.t("année"), trouve(chercher(fournisseur, masques, Normalisation.mots(FilmVersionRules.displayTitle(it[1]!!)).take(1).joinToString(" ") + " " + it[2]!!.take(4)).films, it[0]!!, it[1]!!, it[2])) }

        // Une chaîne renommée doit être trouvée par le nom choisi, sauf si sa catégorie est masquée.
        masques.nomsChoisis.entries.firstOrNull {
            // Skips renamed channels whose own id is masked, then takes the first of the others.
            it.key !in (masques.ids[CatalogKind.LIVE] ?: emptySet())
        }?.let {
            // A chosen name with no searchable words cannot be typed as a query, so it is not
            // checked.
            if (Normalisation.mots(it.value).isNotEmpty()) {
                // Also passes when the channel's category is masked, because then its absence is
                // expected.
                cas(
                    Tr.t("chaîne renommée"),
                    chercher(fournisseur, masques, it.value).chaines.any { c -> c.id == it.key } ||
                        masqueeParCategorie(fournisseur, it.key, masques),
                )
            }
        }
        // Une chaîne masquée ne doit pas sortir dans la recherche.
        (masques.ids[CatalogKind.LIVE] ?: emptySet()).firstOrNull()?.let { masquee ->
            nomChaine(fournisseur, masquee)?.let {
                // The masked channel is searched by its stored name and must not appear among the
                // channels.
                cas(Tr.t("chaîne masquée"), chercher(fournisseur, masques, it).chaines.none { c -> c.id == masquee })
            }
        }
        // Une catégorie masquée : ses films sortent aussi du résultat.
        (masques.categories[CatalogKind.MOVIE] ?: emptySet()).firstOrNull()?.let { c ->
            unFilm(fournisseur, Masques.AUCUN, "category_external_id=?", listOf(c))?.let {
                // The movie is read with Masques.AUCUN so that it is found despite its masked
                // category. Searched with the real masks, it must be absent.
                cas(Tr.t("catégorie masquée ou contrôle parental"), chercher(fournisseur, masques, debutTitre(it[1]!!)).films.none { f -> f.id == it[0] })
            }
        }
        // Versions du même film : une seule ligne dans la recherche.
        val titres = listOfNotNull(unFilm(fournisseur, masques, "1=1")?.get(1)?.let(::debutTitre), "fr", "le")
            .filter { it.isNotBlank() }
        // The queries are the start of any visible title, plus "fr" and "le". Each query adds
        // three or four checks.
        for (q2 in titres) {
            val resultats = chercher(fournisseur, masques, q2)
            // Uses the same title-and-year key as trouve, so two rows with one key mean versions
            // of a film were not merged.
            val cles = resultats.films.map { "${TexteIndex.cleTitre(Normalisation.texte(it.titre))}|${it.annee ?: ""}" }
            cas(Tr.t("versions réunies"), cles.size == cles.toSet().size)
            // Les résultats doivent arriver par rang décroissant.
            val mots = Normalisation.INSTANCE.motsRequete(q2).joinToString(" ")
            // For each film, records whether its search-normalised title plus its year contain the
            // query words. That flag feeds the rank below.
            val normalises = resultats.films.map { Normalisation.INSTANCE.contient(Normalisation.INSTANCE.texteRecherche(it.titre) + " " + (it.annee ?: ""), Normalisation.INSTANCE.motsRequete(q2)) }
            // The rank is recomputed for each film from its title, the joined query words and that
            // flag.
            val rangs = resultats.films.mapIndexed { i, f -> Normalisation.INSTANCE.rang(f.titre, mots, normalises[i]) }
            // Equal neighbouring ranks pass, because the ranks only need to be non-increasing.
            cas(Tr.t("ordre"), rangs.zipWithNext().all { (a, b) -> a >= b })
            // Chaque film trouvé doit exister chez le fournisseur en cours.
            cas(Tr.t("fournisseur en cours seulement"), resultats.films.take(50).all { unFilm(fournisseur, Masques.AUCUN, "external_id=?", listOf(it.id)) != null })
            // La recherche rapide et la complète doivent dire la même chose.
            if (indexPret) {
                // The fast path runs only when the index is ready. The lists are compared with ==,
                // so both their content and their order must agree.
                val rapide = moteur.chercher(fournisseur, q2, masques, true)
                cas(Tr.t("recherche rapide et recherche complète"), rapide.films == resultats.films && rapide.series == resultats.series && rapide.chaines == resultats.chaines)
            }
        }
        // defauts is copied, so a later run does not change a Bilan already returned.
        return Bilan(verifies, defauts.toList())
    }

    private fun chercher(fournisseur: String, masques: Masques, q: String) = moteur.chercher(fournisseur, q, masques)

    /** Temps de quelques recherches types, une ligne par mesure. */
    fun mesures(fournisseur: String, masques: Masques): String {
        // Lines are added in the order the measurements run.
        val lignes = ArrayList<String>()
        val indexPret = moteur.indexPret(fournisseur)
        // Times one search and records its counts with the elapsed time. Integer division by
        // 1,000,000 truncates, so a search under 1 ms shows 0.
        fun mesurer(intitule: String, q: String): Resultat {
            val depart = System.nanoTime()
            val r = moteur.chercher(fournisseur, q, masques)
            lignes += "$intitule : ${r.films.size} films, ${r.series.size} séries, ${r.chaines.size} chaînes, ${r.personnes.size} personnes en ${(System.nanoTime() - depart) / 1_000_000} ms"
            return r
        }
        // Skipped when no visible movie exists.
        unFilm(fournisseur, masques, "1=1")?.get(1)?.let { mesurer("début d'un titre", debutTitre(it)) }
        unFilm(fournisseur, masques, "TRIM(COALESCE(cast_names,''))<>''")?.get(3)?.let { casting ->
            // Dernier mot d'un nom d'au moins deux mots, pris comme nom de famille.
            val acteur = Normalisation.INSTANCE.casting(casting).firstOrNull { Normalisation.mots(it).size >= 2 } ?: return@let
            // Needs a cast name of at least two words, so the last word is a real partial name,
            // not the whole query.
            val resultat = mesurer(
                "nom de famille d'un acteur",
                Normalisation.mots(acteur).last(),
            )
            // Only the first person found is timed: first the click on the result, then the actor
            // page opened from a movie page.
            resultat.personnes.firstOrNull()?.let { p ->
                val depart = System.nanoTime()
                val titres = resultat.titresDe(p.nom)
                lignes += "clic sur l'acteur : ${titres.size} titres (annoncé ${p.titres}) en ${(System.nanoTime() - depart) / 1_000_000} ms"
                val depart2 = System.nanoTime()
                val aussi = moteur.titresDe(fournisseur, p.nom, masques, indexPret)
                lignes += "page Acteur depuis une fiche : ${aussi.size} titres en ${(System.nanoTime() - depart2) / 1_000_000} ms"
            }
        }
        // A short common word that matches broadly, to show the cost of a large result.
        mesurer("mot court", "le")
        // The report starts with the index state, because the timings depend on it.
        return ("" + (if (indexPret) "index prêt" else "index pas prêt, lecture directe") + "\n" + lignes.joinToString("\n"))
    }

    /**
     * Returns null when the channel is missing or its name has no words, so the caller skips that
     * check.
     */
    private fun nomChaine(fournisseur: String, externalId: String): String? {
        var n: String? = null
        base.lire(
            "SELECT name FROM channels WHERE provider_key=? AND external_id=?",
            listOf(fournisseur, externalId),
        ) { n = it.texte(0); false }
        return n?.takeIf { Normalisation.mots(it).isNotEmpty() }
    }

    /**
     * Returns true only when the channel's stored category is among the masked live categories.
     * When no live category is masked, it returns false without a query.
     */
    private fun masqueeParCategorie(fournisseur: String, externalId: String, masques: Masques): Boolean {
        val categories = masques.categories[CatalogKind.LIVE] ?: emptySet()
        if (categories.isEmpty()) return false
        var c: String? = null
        base.lire(
            "SELECT category_external_id FROM channels WHERE provider_key=? AND external_id=?",
            listOf(fournisseur, externalId),
        ) { c = it.texte(0); false }
        val categorie = c
        return categorie != null && categorie in categories
    }
}
