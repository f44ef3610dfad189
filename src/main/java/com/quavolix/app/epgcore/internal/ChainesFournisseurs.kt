/*
 * Reads provider channels, their LIVE category and their EPG programmes from SQLite.
 * chainesAvecProgrammes builds the set of "provider|channel" keys that still have a programme
 * ending after a given time. The listing functions read channels through lireChaines or
 * chainesTousFournisseurs and keep only keys in that set. Every lookup joins provider and id with
 * "|", so keys built here must match that exact format. programmes reads raw rows for one channel
 * from all linked sources and hands them to FusionLecture for merging.
 */
package com.quavolix.app.epgcore.internal

import android.database.sqlite.SQLiteDatabase

/** Lecture des chaînes des fournisseurs et de leurs programmes. */
internal object ChainesFournisseurs {

    /**
     * A null provider reads every provider's channels; otherwise the query is filtered with a
     * bound argument.
     */
    private fun lireChaines(db: SQLiteDatabase, fournisseur: String?): List<Pair<String, ProprietaireGuide.Chaine>> {
        val lignes = mutableListOf<Pair<String, ProprietaireGuide.Chaine>>()
        db.rawQuery(
            "SELECT provider_key, external_id, name, epg_id, image_url FROM channels" +
                (if (fournisseur != null) " WHERE provider_key=?" else ""),
            fournisseur?.let { arrayOf(it) },
        ).use { c ->
            while (c.moveToNext()) {
                // Lignes incomplètes ignorées
                val fournisseurLu = c.getString(0) ?: continue
                // A row missing its provider, id or name is dropped, while logo and epgId may stay
                // null.
                val id = c.getString(1) ?: continue
                val nom = c.getString(2) ?: continue
                lignes += fournisseurLu to ProprietaireGuide.Chaine(
                    id,
                    nom,
                    c.getString(4),
                    c.getString(3),
                )
            }
        }
        return lignes
    }

    /** Catégorie de chaque chaîne d'après le catalogue LIVE de la génération active : (identifiant externe, nom). */
    private fun categoriesDesChaines(db: SQLiteDatabase): Map<String, Pair<String, String>> {
        // Maps "provider|externalId" to a pair of (category external id, or "" when null; category
        // name).
        val id = HashMap<String, Pair<String, String>>()
        // Only categories of the provider's active generation and of kind LIVE match, so channels
        // with no such category get no entry.
        db.rawQuery(
            "SELECT c.provider_key, c.external_id, k.name, k.external_id " +
                "FROM channels c JOIN sync_state s ON s.provider_key=c.provider_key " +
                "JOIN catalog_category k ON k.provider_key=c.provider_key " +
                "AND k.generation=s.active_generation AND k.kind='LIVE' AND k.external_id=c.category_external_id",
            null,
        ).use { c ->
            while (c.moveToNext()) (c.getString(2) ?: continue).let {
                // `continue` inside the let skips rows whose category name is null.
                id["${c.getString(0)}|${c.getString(1)}"] = (c.getString(3) ?: "") to it
            }
        }
        return id
    }

    /** Clés « fournisseur|chaîne » qui ont encore un programme après [maintenant]. */
    fun chainesAvecProgrammes(db: SQLiteDatabase, maintenant: Long = System.currentTimeMillis()): Set<String> {
        val avec = HashSet<String>()
        // A programme counts only if stop_ms is strictly greater than maintenant, so one ending
        // exactly now does not. epg_lien.brut is matched against epg_brut.provider_key.
        db.rawQuery(
            "SELECT DISTINCT m.provider_key, m.stream_id FROM epg_lien m WHERE EXISTS " +
                "(SELECT 1 FROM epg_brut g WHERE g.provider_key=m.brut AND " +
                "g.source_key=m.source_key AND g.canal=m.canal AND g.stop_ms>?)",
            arrayOf(maintenant.toString()),
        ).use { c -> while (c.moveToNext()) avec += "${c.getString(0)}|${c.getString(1)}" }
        return avec
    }

    /** Chaînes des autres fournisseurs qui ont un programme. */
    fun chainesAvecProgrammesAilleurs(
        db: SQLiteDatabase,
        fournisseur: String,
        maintenant: Long = System.currentTimeMillis(),
    ): List<ChaineFournisseur> {
        // Each call recomputes the full programme set and the full channel list.
        val avecProgrammes = chainesAvecProgrammes(db, maintenant)
        return chainesTousFournisseurs(db).filter {
            it.fournisseur != fournisseur && it.cle in avecProgrammes
        }
    }

    /** Autres chaînes du même fournisseur qui ont un programme. */
    fun chainesAvecProgrammesIci(
        db: SQLiteDatabase,
        fournisseur: String,
        originalAExclure: String,
        maintenant: Long = System.currentTimeMillis(),
    ): List<ChaineFournisseur> {
        val avecProgrammes = chainesAvecProgrammes(db, maintenant)
        return chainesTousFournisseurs(db).filter {
            // The channel given by originalAExclure is left out by its id, even when it has
            // programmes.
            it.fournisseur == fournisseur &&
                it.id != originalAExclure &&
                it.cle in avecProgrammes
        }
    }

    /** Chaque chaîne de chaque fournisseur avec sa catégorie ; l'identifiant EPG est retiré pour les non-propriétaires. */
    fun chainesTousFournisseurs(db: SQLiteDatabase): List<ChaineFournisseur> {
        val rows = lireChaines(db, null)
        val categories = categoriesDesChaines(db)
        val natives = HashSet<String>()
        // Rows are grouped per provider because ProprietaireGuide.nonProprietaires works on one
        // provider's list. The ids it returns get that provider as a prefix.
        rows.groupBy({ it.first }, { it.second }).forEach { (f, liste) ->
            ProprietaireGuide.INSTANCE.nonProprietaires(liste).forEach { natives += "$f|$it" }
        }
        // Non-owner channels get a null epgId.
        return rows.map { (f, c) ->
            ChaineFournisseur(
                f, c.id, c.nom,
                if ("$f|${c.id}" in natives) null else c.epgId,
                categorie = categories["$f|${c.id}"]?.second,
                categorieId = categories["$f|${c.id}"]?.first,
            )
        }
    }

    /** Famille d'une chaîne chez son fournisseur, limitée aux chaînes qui ont un programme. */
    fun famille(
        db: SQLiteDatabase, fournisseur: String, externalId: String,
        maintenant: Long = System.currentTimeMillis(),
    ): List<ChaineFournisseur> {
        val lignes = lireChaines(db, fournisseur)
        // An externalId unknown to this provider gives an empty list.
        val source = lignes.map { it.second }.find { it.id == externalId } ?: return emptyList()
        val avec = chainesAvecProgrammes(db, maintenant)
        // The returned channels keep their raw epgId and carry no category, unlike
        // chainesTousFournisseurs.
        return ProprietaireGuide.INSTANCE.famille(source.logo, externalId, lignes.map { it.second })
            .filter { "$fournisseur|${it.id}" in avec }
            .map { ChaineFournisseur(fournisseur, it.id, it.nom, it.epgId) }
    }

    /** Identifiants des chaînes non propriétaires de leur guide chez ce fournisseur. */
    fun nonProprietaires(db: SQLiteDatabase, fournisseur: String): Set<String> =
        ProprietaireGuide.INSTANCE.nonProprietaires(lireChaines(db, fournisseur).map { it.second })

    /** Programme d'une chaîne sur la fenêtre (fusion des sources qui la couvrent). */
    fun programmes(
        db: SQLiteDatabase, fournisseur: String, externalId: String,
        debut: Long, fin: Long,
    ): List<ProgrammeChaine> {
        val lignes = mutableListOf<FusionLecture.Ligne>()
        // Overlap test: with debut=100 and fin=200, a programme from 50 to 120 is read, but one
        // from 200 to 260 is not. A null description becomes "" in SQL, and a null title becomes
        // "" in Kotlin.
        db.rawQuery(
            "SELECT g.start_ms, g.stop_ms, g.title, COALESCE(g.description,''), m.rang, g.source_key " +
                "FROM epg_lien m JOIN epg_brut g ON g.provider_key=m.brut AND " +
                "g.source_key=m.source_key AND g.canal=m.canal " +
                "WHERE m.provider_key=? AND m.stream_id=? AND g.stop_ms>? AND g.start_ms<?",
            arrayOf(fournisseur, externalId, debut.toString(), fin.toString()),
        ).use { c ->
            while (c.moveToNext()) lignes += FusionLecture.Ligne(
                c.getInt(4), c.getString(5) ?: "", c.getLong(0), c.getLong(1),
                c.getString(2) ?: "", c.getString(3), "",
            )
        }
        // Rows from the several sources, each with its rang, are merged by FusionLecture.fusionner
        // before the result is mapped to ProgrammeChaine.
        return FusionLecture.INSTANCE.fusionner(lignes).map {
            ProgrammeChaine(it.debut, it.fin, it.titre, it.description)
        }
    }
}
