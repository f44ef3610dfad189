/*
 * Keeps the per-provider search rows in recherche_lignes in step with the channels, movies and
 * series tables. A first build pages through each catalog table by external_id, turns every row
 * into normalised texts and writes only the rows that differ. Once a provider is marked ready,
 * later calls only reprocess the keys queued in recherche_a_refaire. The state row in
 * recherche_etat carries pret, maj, changements and titres. The ecrites counter is shared by every
 * write path and reset at each call.
 */
package com.quavolix.app.recherche

import com.quavolix.app.catalog.CatalogKind

// Construit l'index persistant (recherche_lignes) provider par provider, en lots, et n'en reecrit que
// l'ecart : on ne touche a un titre que si son texte normalise a change.
class ConstructionIndex(
    private val base: BaseRecherche,
    // Consulte entre deux lots. Vrai = on continue, faux = on abandonne. L'index partiel reste en l'etat,
    // pret n'etant pose qu'une fois tout le fournisseur traite.
    private val tour: () -> Boolean,
    // Avancement (fait, total). Facultatif.
    private val avancement: (fait: Int, total: Int) -> Unit = { _, _ -> },
) {
    // Lignes inserees, mises a jour ou effacees par la derniere construction.
    private var ecrites = 0

    // Returns a Bilan of the index row count, the writes made, whether a full pass ran and whether
    // the provider ended up ready.
    fun construire(fournisseur: String): Bilan {
        ecrites = 0
        // A ready provider skips the full rebuild and only drains its queued keys, so entier is
        // always false on this path.
        if (pret(fournisseur)) {
            val fini = refaireNotees(fournisseur)
            return Bilan(compter(fournisseur), ecrites, false, fini)
        }
        // Creates the state row with every flag at zero the first time a provider is seen, and
        // leaves an existing row untouched.
        base.ecrire(
            "INSERT OR IGNORE INTO recherche_etat(provider_key, pret, maj, changements, titres) VALUES(?, 0, 0, 0, 0)",
            listOf(fournisseur),
        )
        // When maj is 1 the call returns without writing anything.
        if (base.nombre("SELECT maj FROM recherche_etat WHERE provider_key=?", listOf(fournisseur)) == 1L) {
            return Bilan(compter(fournisseur), 0, false, false)
        }
        // Both values are read before any page is processed, so the final update and the queue
        // purge can tell apart what arrived during the build.
        val changements = base.nombre("SELECT changements FROM recherche_etat WHERE provider_key=?", listOf(fournisseur))
        val dernierNote = base.nombre(
            "SELECT COALESCE(MAX(no),0) FROM recherche_a_refaire WHERE provider_key=?",
            listOf(fournisseur),
        )
        // The sum of the three catalog counts is used only for progress reporting; rows are read
        // through the cursor loops below.
        var somme = 0L
        for (table in listOf("channels", "movies", "series")) {
            somme += base.nombre("SELECT COUNT(*) FROM $table WHERE provider_key=?", listOf(fournisseur))
        }
        val total = somme.toInt()
        avancement(0, total)
        var fait = 0
        for (genre in listOf(CatalogKind.LIVE, CatalogKind.MOVIE, CatalogKind.SERIES)) {
            // pagination par curseur d'identifiant
            var curseur = ""
            while (true) {
                // An abort between pages leaves the pages already written in place and pret unset.
                if (!tour()) return Bilan(compter(fournisseur), ecrites, false, false)
                val sources = lireSources(fournisseur, genre, curseur)
                // A short page is the last one. For example, 2500 movies give pages of 1000, 1000
                // and 500. The third gets fin = null, so its diff covers every indexed external_id
                // above the cursor and the loop ends.
                val fin = if (sources.size < LOT) null else sources.last().id
                ecrireLot(fournisseur, genre, sources, curseur, fin)
                fait += sources.size
                // The counter is capped at total, because rows added to the catalog after the
                // count would otherwise push it past 100%.
                avancement(if (fait > total) total else fait, total)
                curseur = fin ?: break
            }
        }
        var fini = false
        // pret n'est pose que si le nombre de changements n'a pas bouge pendant la construction
        base.transaction {
            // Only queue entries with no ≤ the value read at the start are purged, so keys queued
            // during the build stay for refaireNotees.
            base.ecrire(
                "DELETE FROM recherche_a_refaire WHERE provider_key=? AND no<=?",
                listOf(fournisseur, dernierNote),
            )
            val titres = compter(fournisseur)
            // Matches no row if changements moved since it was read, so pret stays 0 and fini
            // comes back false.
            base.ecrire(
                "UPDATE recherche_etat SET pret=1, titres=? WHERE provider_key=? AND changements=?",
                listOf(titres, fournisseur, changements),
            )
            fini = pret(fournisseur)
        }
        return Bilan(compter(fournisseur), ecrites, true, fini)
    }

    // True only when the provider's state row has pret = 1; a missing row counts as not ready.
    fun pret(fournisseur: String): Boolean =
        base.nombre(
            "SELECT COUNT(*) FROM recherche_etat WHERE provider_key=? AND pret=1",
            listOf(fournisseur),
        ) > 0L

    private fun compter(fournisseur: String): Int =
        base.nombre("SELECT COUNT(*) FROM recherche_lignes WHERE provider_key=?", listOf(fournisseur)).toInt()

    private fun ajouter(fournisseur: String, genre: CatalogKind, source: Source) {
        base.ecrire(
            "INSERT INTO recherche_lignes(provider_key, kind, external_id, titre, acteurs, annee) VALUES(?,?,?,?,?,?)",
            listOf(
                fournisseur, genre.name, source.id,
                source.textes.titre, source.textes.acteurs, source.textes.annee,
            ),
        )
        // Every insert, update and delete through any path increments this counter, which
        // construire reports in Bilan.ecrites.
        ecrites += 1
    }

    // Les lignes existantes sont lues avant la transaction ; seules les ecritures vont dans la transaction.
    private fun ecrireLot(
        fournisseur: String,
        genre: CatalogKind,
        sources: List<Source>,
        curseur: String,
        jusquaCurseur: String?,
    ) {
        // deux requetes : le bout n'est lie que s'il existe
        val sql = if (jusquaCurseur == null)
            "SELECT id, external_id, titre, acteurs, annee FROM recherche_lignes " +
                "WHERE provider_key=? AND kind=? AND external_id>?"
        else
            "SELECT id, external_id, titre, acteurs, annee FROM recherche_lignes " +
                "WHERE provider_key=? AND kind=? AND external_id>? AND external_id<=?"
        // listOfNotNull drops the upper bound on the last page, so the argument count matches the
        // query without the external_id<=? clause.
        val args = listOfNotNull(fournisseur, genre.name, curseur, jusquaCurseur)
        val courant = HashMap<String, Existante>()
        // Indexed rows are keyed by external_id, so each source is matched with one lookup.
        base.chaque(sql, args) { ligne ->
            courant[ligne.texte(1) ?: ""] = Existante(ligne.nombre(0), TexteIndex.Textes(
                ligne.texte(2) ?: "", ligne.texte(3) ?: "", ligne.texte(4) ?: "",
            ))
        }
        base.transaction {
            val vus = HashSet<String>()
            for (source in sources) {
                // Sources with neither title nor actors are not marked as seen, so a matching
                // indexed row is deleted in the loop below.
                if (source.textes.titre.isEmpty() && source.textes.acteurs.isEmpty()) continue
                vus.add(source.id)
                val ancien = courant[source.id]
                if (ancien == null) {
                    ajouter(fournisseur, genre, source)
                } else if (ancien.textes != source.textes) {
                    base.ecrire(
                        "UPDATE recherche_lignes SET titre=?, acteurs=?, annee=? WHERE id=?",
                        listOf(
                            source.textes.titre, source.textes.acteurs, source.textes.annee, ancien.no,
                        ),
                    )
                    ecrites += 1
                }
            }
            // ce qui n'a plus de source utilisable : parti du catalogue, ou sans titre ni acteurs
            for ((id, ligne) in courant) if (id !in vus) {
                base.ecrire("DELETE FROM recherche_lignes WHERE id=?", listOf(ligne.no))
                ecrites += 1
            }
        }
    }

    private fun lireSources(fournisseur: String, genre: CatalogKind, curseur: String): List<Source> {
        val lignes = ArrayList<Array<String?>>()
        // Live channels have no year, cast or director, so NULL fills those positions and every
        // query returns five columns in the same order.
        val sql = if (genre == CatalogKind.LIVE)
            "SELECT external_id,name,NULL,NULL,NULL FROM channels WHERE provider_key=? AND external_id>? ORDER BY external_id LIMIT 1000"
        else
            "SELECT external_id,name,year,cast_names,${realisateur(genre)} FROM ${table(genre)}" +
                " WHERE provider_key=? AND external_id>? ORDER BY external_id LIMIT 1000"
        // Columns are copied as nullable strings by position: id, name, year, cast, director.
        base.chaque(sql, listOf(fournisseur, curseur)) { ligne ->
            lignes.add(Array(5) { ligne.texte(it) })
        }
        return sources(fournisseur, genre, lignes)
    }

    private fun realisateur(genre: CatalogKind): String =
        if (genre == CatalogKind.MOVIE) "director" else "NULL"

    private fun table(genre: CatalogKind): String = when (genre) {
        CatalogKind.LIVE -> "channels"
        CatalogKind.MOVIE -> "movies"
        else -> "series"
    }

    // Les cles notees dans recherche_a_refaire sont recalculees par lots, puis effacees de la liste.
    private fun refaireNotees(fournisseur: String): Boolean {
        // Repeats until the queue is empty, reading up to 1000 queued entries per round in
        // insertion order.
        while (true) {
            val lots = ArrayList<Triple<Long, String, String>>()
            base.chaque(
                "SELECT no, kind, external_id FROM recherche_a_refaire WHERE provider_key=? ORDER BY no LIMIT 1000",
                listOf(fournisseur),
            ) { ligne -> lots.add(Triple(ligne.nombre(0), ligne.texte(1) ?: "", ligne.texte(2) ?: "")) }
            // An empty queue counts as finished, so construire reports fini = true.
            if (lots.isEmpty()) return true
            if (!tour()) return false
            for ((genre, cles) in lots.groupBy { it.second }) {
                // A kind that does not name a CatalogKind is skipped, but its entries are still
                // deleted below.
                val gen = runCatching { CatalogKind.valueOf(genre) }.getOrNull() ?: continue
                refaire(fournisseur, gen, cles.map { it.third })
            }
            base.transaction {
                // Each entry is removed by its own no, so entries queued during this round are
                // kept for the next one.
                for (ligne in lots) base.ecrire("DELETE FROM recherche_a_refaire WHERE no=?", listOf(ligne.first))
            }
        }
    }

    // Reecrit les titres donnes et retire ceux qui n'existent plus, par lots de 500 cles.
    private fun refaire(fournisseur: String, genre: CatalogKind, cles: List<String>) {
        // Duplicate keys are collapsed before chunking, so each key is handled once per batch.
        for (lot in cles.distinct().chunked(500)) {
            val lignes = ArrayList<Array<String?>>()
            val colonnes = if (genre == CatalogKind.LIVE) "external_id,name,NULL,NULL,NULL"
            else "external_id,name,year,cast_names,${realisateur(genre)}"
            base.chaque(
                "SELECT $colonnes FROM ${table(genre)} WHERE provider_key=? AND external_id IN (${LectureCatalogue.marques(lot.size)})",
                listOf(fournisseur) + lot,
            ) { ligne -> lignes.add(Array(5) { ligne.texte(it) }) }
            // Keys whose catalog row is gone have no entry here and so end up as null sources.
            val tales = sources(fournisseur, genre, lignes).associateBy { it.id }
            val courants = HashMap<String, Existante>()
            base.chaque(
                "SELECT id, external_id, titre, acteurs, annee FROM recherche_lignes WHERE provider_key=? AND kind=? AND external_id IN (${LectureCatalogue.marques(lot.size)})",
                listOf(fournisseur, genre.name) + lot,
            ) { ligne ->
                courants[ligne.texte(1) ?: ""] = Existante(ligne.nombre(0), TexteIndex.Textes(
                    ligne.texte(2) ?: "", ligne.texte(3) ?: "", ligne.texte(4) ?: "",
                ))
            }
            base.transaction {
                for (cle in lot) {
                    // A source with neither title nor actors is treated like a missing catalog
                    // row.
                    val source = tales[cle]?.takeIf { it.textes.titre.isNotEmpty() || it.textes.acteurs.isNotEmpty() }
                    val courant = courants[cle]
                    // Missing source with an indexed row deletes it; new source inserts; differing
                    // texts update. A missing source with no row, or unchanged texts, writes
                    // nothing.
                    when {
                        source == null && courant != null -> {
                            base.ecrire("DELETE FROM recherche_lignes WHERE id=?", listOf(courant.no))
                            ecrites += 1
                        }
                        source != null && courant == null -> ajouter(fournisseur, genre, source)
                        source != null && courant != null && courant.textes != source.textes -> {
                            base.ecrire(
                                "UPDATE recherche_lignes SET titre=?, acteurs=?, annee=? WHERE id=?",
                                listOf(
                                    source.textes.titre, source.textes.acteurs, source.textes.annee, courant.no,
                                ),
                            )
                            ecrites += 1
                        }
                    }
                }
            }
        }
    }

    // Noms d'acteurs par identifiant de media, par lots de 500.
    private fun relies(fournisseur: String, genre: CatalogKind, ids: List<String>): Map<String, List<String>> {
        // Several actor rows for one media append to its list in the order the query returns them.
        val acteurs = HashMap<String, MutableList<String>>()
        for (lot in ids.chunked(500)) {
            base.chaque(
                "SELECT ma.media_id,a.name FROM media_actors ma JOIN actors a ON a.id=ma.actor_id WHERE ma.provider_key=? AND ma.media_kind=? AND ma.media_id IN (${LectureCatalogue.marques(lot.size)})",
                listOf(fournisseur, genre.name) + lot,
            ) { ligne ->
                val id = ligne.texte(0)
                val nom = ligne.texte(1)
                if (id != null && nom != null) {
                    acteurs.getOrPut(id) { ArrayList() }.add(nom)
                }
            }
        }
        return acteurs
    }

    private fun sources(fournisseur: String, genre: CatalogKind, lignes: List<Array<String?>>): List<Source> {
        // Rows without an id are left out of the actor and original-title lookups.
        val ids = lignes.mapNotNull { it[0] }
        val acteurs: Map<String, List<String>> =
            if (genre == CatalogKind.LIVE) emptyMap() else relies(fournisseur, genre, ids)
        val originaux: Map<String, String> =
            if (genre == CatalogKind.LIVE) emptyMap()
            else LectureCatalogue(base).originauxDe(fournisseur, genre, ids)
        // Rows whose id is null are dropped here and never reach the index diff.
        return lignes.mapNotNull { textes(genre, it, acteurs, originaux) }
    }

    // Une ligne sans nom ou a identifiant blanc donne des textes vides, donc sera retiree de l'index.
    private fun textes(
        genre: CatalogKind,
        ligne: Array<String?>,
        acteurs: Map<String, List<String>>,
        originaux: Map<String, String>,
    ): Source? {
        // A null id yields no source at all, unlike a blank id, which yields empty texts.
        val id = ligne[0] ?: return null
        val nom = ligne[1]?.trim() ?: ""
        if (nom.isEmpty() || id.trim().isEmpty()) {
            return Source(id, TexteIndex.Textes("", "", ""))
        }
        val textes = if (genre == CatalogKind.LIVE) {
            // Channels are indexed from their name alone.
            TexteIndex.chaine(nom)
        } else {
            TexteIndex.media(nom, ligne[2], ligne[3], acteurs[id] ?: emptyList(), ligne[4], originaux[id])
        }
        return Source(id, textes)
    }

    // no is the recherche_lignes row id, used as the target of updates and deletes.
    class Existante(val no: Long, val textes: TexteIndex.Textes)
    class Source(val id: String, val textes: TexteIndex.Textes)

    companion object {
        /**
         * Must equal the SQL LIMIT in lireSources, since a page shorter than this marks the end of
         * a kind.
         */
        const val LOT = 1000
    }

    // entier is true only when every page of the three kinds was processed in this call.
    data class Bilan(val titres: Int, val ecrites: Int, val entier: Boolean, val fini: Boolean)
}
