/*
 * Writes and queries the links between a provider's channels and the raw guide rows, and the read
 * state of each guide source. Links, raw rows and meta rows live in SQLite behind helper. The
 * coverage of each source is stored in statePrefs under keys built by cleCouverture. Most writers
 * end with noterEcritureGuide(). lierGuideChoisi groups its writes in one BaseProg unit that is
 * validated or cancelled.
 */
package com.quavolix.app.epgcore.internal

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.messages.Erreurs

/** Recopie sur une chaîne du fournisseur les liens du guide d'une autre chaîne. */
private fun reprendreLiensSql(
    fournisseur: String,
    nouvelId: String,
    autreFournisseur: String,
    ancienId: String,
    base: SQLiteDatabase,
) {
    // The delete comes first, so the target ends with exactly the source's links. Without it,
    // links absent from the source would survive. If ancienId has no links, nouvelId is left with
    // none.
    base.execSQL(
        "DELETE FROM epg_lien WHERE provider_key=? AND stream_id=?", arrayOf(fournisseur, nouvelId),
    )
    base.execSQL(
        "INSERT OR REPLACE INTO epg_lien(provider_key,stream_id,rang,brut,source_key,canal) " +
            "SELECT ?,?,rang,brut,source_key,canal FROM epg_lien WHERE provider_key=? AND stream_id=?",
        arrayOf(fournisseur, nouvelId, autreFournisseur, ancienId),
    )
}

internal fun EpgStore.reprendreLiens(
    fournisseur: String,
    nouvelId: String,
    autreFournisseur: String,
    ancienId: String,
) {
    helper.ecrireMesure("Guide : chaînes liées") { base ->
        reprendreLiensSql(fournisseur, nouvelId, autreFournisseur, ancienId, base)
    }
    noterEcritureGuide()
}

internal fun EpgStore.baseProg(): BaseProg = BaseProgSqlite(helper.writableDatabase)

/** Oublie la couverture enregistrée d'une origine, pour qu'elle soit relue. */
internal fun EpgStore.aRelire(fournisseur: String, sourceKey: String) {
    // After removal, couverture() falls back to 0 for this origin.
    statePrefs.edit().remove(cleCouverture(fournisseur, sourceKey)).apply()
}

/** Identifiant, `epg_key` et nom des chaînes du fournisseur, dans l'ordre de la source. */
internal fun EpgStore.chainesClesNoms(fournisseur: String): List<Triple<String, String, String>> {
    val res = mutableListOf<Triple<String, String, String>>()
    helper.readableDatabase.rawQuery(
        "SELECT external_id,epg_key,name FROM channels " +
            "WHERE provider_key=? ORDER BY source_order,external_id",
        arrayOf(fournisseur),
    ).use { c ->
        while (c.moveToNext()) {
            // Rows without an external_id are skipped. A null epg_key or name becomes an empty
            // string.
            val idExterne = c.getString(0) ?: continue
            res += Triple(
                idExterne,
                c.getString(1).orEmpty(),
                c.getString(2).orEmpty(),
            )
        }
    }
    return res
}

/** Nombre de chaînes liées à un guide présent, et nombre total de chaînes du fournisseur. */
internal fun EpgStore.chainesPretes(fournisseur: String): Pair<Int, Int> {
    if (!guideLisible()) return Pair(0, 0)
    val base = helper.readableDatabase
    // A stream counts once however many links it has, and only if at least one of them points at
    // raw guide rows that exist.
    val liees = base.rawQuery(
        "SELECT COUNT(DISTINCT m.stream_id) FROM epg_lien m WHERE m.provider_key=? " +
            "AND EXISTS (SELECT 1 FROM epg_brut g WHERE g.provider_key=m.brut " +
            "AND g.source_key=m.source_key AND g.canal=m.canal)",
        arrayOf(fournisseur),
    ).use { c -> if (c.moveToFirst()) { c.getInt(0) } else { 0 } }
    val total = base.rawQuery(
        "SELECT COUNT(*) FROM channels WHERE provider_key=?", arrayOf(fournisseur),
    ).use { c -> if (c.moveToFirst()) { c.getInt(0) } else { 0 } }
    return Pair(liees, total)
}

/**
 * The provider and source key are joined with "|" after a fixed prefix, so each pair gets its own
 * preference.
 */
private fun cleCouverture(fournisseur: String, sourceKey: String): String =
    "couverture_brut|$fournisseur|$sourceKey"

internal fun EpgStore.couverture(fournisseur: String, sourceKey: String): Long =
    statePrefs.getLong(cleCouverture(fournisseur, sourceKey), 0L)

/** Vrai si le guide n'est pas lisible ou qu'aucune chaîne du fournisseur n'y est liée. */
internal fun EpgStore.guideVide(fournisseur: String): Boolean {
    if (guideLisible()) {
        // LIMIT 1 only checks that at least one link exists.
        val lie = helper.readableDatabase.rawQuery(
            "SELECT 1 FROM epg_lien WHERE provider_key=? LIMIT 1", arrayOf(fournisseur),
        ).use { c -> c.moveToFirst() }
        if (lie) return false
    }
    return true
}

internal fun EpgStore.lierGuideChoisi(
    fournisseur: String,
    chaines: Collection<String>,
    origine: String,
    guide: String,
    sorties: List<FusionGuide.Sortie>,
) {
    val prog = baseProg()
    prog.commencer("Guide : guide choisi")
    // If either the database write or choixPendantLecture.noter throws, the unit is cancelled and
    // the error is rethrown. In that case valider() and noterEcritureGuide() are not reached.
    try {
        ChoixDansLaBase.ecrire(prog, fournisseur, origine, chaines, guide, sorties)
        choixPendantLecture.noter(fournisseur, origine, chaines, guide, sorties)
    } catch (e: Exception) {
        prog.annuler()
        throw e
    }
    prog.valider()
    noterEcritureGuide()
}

internal fun EpgStore.noterSourceLue(
    fournisseur: String,
    sourceKey: String,
    couverture: Long,
    enregistreLe: Long = System.currentTimeMillis(),
) {
    val valeurs = ContentValues()
    valeurs.put("provider_key", fournisseur)
    valeurs.put("source_key", sourceKey)
    // generation is always written as 0. CONFLICT_REPLACE replaces any conflicting meta row for
    // this source.
    valeurs.put("generation", 0L)
    valeurs.put("saved_at", enregistreLe)
    helper.writableDatabase.insertWithOnConflict("epg_meta", null, valeurs, SQLiteDatabase.CONFLICT_REPLACE)
    // The coverage is kept in preferences, outside the database, and couverture() reads it back.
    statePrefs.edit().putLong(cleCouverture(fournisseur, sourceKey), couverture).apply()
}

internal fun EpgStore.oublierChainesDisparues(fournisseur: String) {
    // A failure is recorded through Erreurs.noter and not thrown to the caller.
    runCatching {
        helper.writableDatabase.execSQL(
            "DELETE FROM epg_lien WHERE provider_key=? AND stream_id NOT IN " +
                "(SELECT external_id FROM channels WHERE provider_key=?)",
            arrayOf(fournisseur, fournisseur),
        )
    }.exceptionOrNull()?.let { e ->
        Erreurs.noter("epgcore", "oublier les chaînes retirées du guide", e)
    }
}

internal fun EpgStore.reclasserSiBesoin(fournisseur: String, rangs: Map<String, Int>) {
    val signature = RangsGuide.INSTANCE.signature(rangs)
    val clePrefs = "rangs_liens|$fournisseur"
    // Rien à faire si les rangs n'ont pas changé depuis le dernier reclassement.
    if (statePrefs.getString(clePrefs, null) == signature) return
    // With an empty map, no SQL runs, but the signature is still stored and the write is still
    // noted.
    if (rangs.isNotEmpty()) {
        // The arguments alternate key and rank, and the provider comes last. For example, {"a"→1,
        // "b"→2} gives ["a", 1L, "b", 2L, fournisseur].
        val args = ArrayList<Any>()
        for ((cle, rang) in rangs) {
            args.add(cle)
            args.add(rang.toLong())
        }
        args.add(fournisseur)
        helper.writableDatabase.execSQL(RequetesBrut.INSTANCE.reclasser(rangs.size), args.toTypedArray())
    }
    statePrefs.edit().putString(clePrefs, signature).apply()
    noterEcritureGuide()
}
