/*
 * Schedules retries of media whose TMDB lookup ended NOT_FOUND by zeroing tmdb_checked_at in
 * media_metadata_flags, and counts the ones still waiting. reessayerNomsPropres reruns for a
 * provider whenever that provider's prefix set changes, recording the sorted prefixes in shared
 * preferences. reessayerTitresANombreUneFois runs once ever, guarded by a boolean flag. Both first
 * ensure the tables through DetailCheckStore, read matching rows into a list, then issue the
 * updates, and log any exception through Erreurs instead of throwing.
 */
package com.quavolix.app.metadata

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.maintenance.DetailCheckStore
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.titres.NettoyageNoms
import com.quavolix.app.titres.PrefixesFournisseur

/**
 * Les réessais des fiches non trouvées, et le compte « N sautées ».
 */
object FichesNonTrouvees {

    /**
     * Preferences file shared by both retry markers.
     */
    private const val PREFS = "quavolix_tmdb_completer"

    /** Préfixe de la clé qui garde, par fournisseur, les préfixes déjà traités. */
    private const val REESSAI_NOMS_PROPRES = "reessai_noms_propres_0367_"

    /** Jalon du réessai unique des titres à nombre. */
    const val REESSAI_TITRES_A_NOMBRE = "reessai_titres_a_nombre_0333"

    /** Vrai si le titre contient un nombre. */
    fun aRevoir(titre: String?): Boolean = titre != null && TitleCleaner.nombreDansLeTitre(titre)

    /** Vrai si le nom porte un préfixe de fournisseur ou une année collée. */
    fun nomChangeAvecLeNettoyage(titre: String?, prefixes: Set<String>): Boolean =
        titre != null && (NettoyageNoms.aUnPrefixe(titre, prefixes) || NettoyageNoms.anneeCollee(titre) != null)

    /** Efface le constat des titres non trouvés dont le nom change au nettoyage, une fois par
     * jeu de préfixes du fournisseur. */
    fun reessayerNomsPropres(context: Context, database: SQLiteDatabase) {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Any exception stops the whole pass; providers already handled keep their stored
        // signature, and the rest are retried on the next call.
        runCatching {
            DetailCheckStore.ensureTables(database)
            // Les fournisseurs qui ont des fiches non trouvées.
            val fournisseurs = HashSet<String>().apply {
                // Null provider keys are skipped, and the set holds each provider once.
                database.rawQuery(
                    "SELECT DISTINCT provider_key FROM media_metadata_flags " +
                        "WHERE tmdb_id IS NULL AND tmdb_status=?",
                    arrayOf("NOT_FOUND"),
                ).use { cursor -> while (cursor.moveToNext()) cursor.getString(0)?.let { add(it) } }
            }
            for (fournisseur in fournisseurs) {
                val prefixes = PrefixesFournisseur.lire(context, fournisseur)
                // Rien à faire si les préfixes n'ont pas changé depuis le dernier passage.
                val cleVue = REESSAI_NOMS_PROPRES + fournisseur
                // Sorting makes the signature independent of set order, so prefixes {B, A} and {A,
                // B} both store A,B and count as unchanged.
                val signature = prefixes.sorted().joinToString(",")
                if (prefs.getString(cleVue, null) == signature) continue
                // The table name is spliced into the SQL, so only these fixed names reach the
                // query; each one pairs with the media_kind stored in the flags.
                for ((table, typeGenre) in listOf(
                    "movies" to "MOVIE",
                    "series" to "SERIES",
                )) {
                    // Candidates are gathered and the cursor is closed before any UPDATE runs; the
                    // name test is done in Kotlin because it depends on the provider's prefixes.
                    val idsARevoir = buildList {
                        database.rawQuery(
                            "SELECT f.media_id, m.name FROM media_metadata_flags f " +
                                "JOIN $table m ON m.provider_key=f.provider_key AND m.external_id=f.media_id " +
                                "WHERE f.provider_key=? AND f.media_kind=? AND f.tmdb_id IS NULL " +
                                "AND f.tmdb_status=?",
                            arrayOf(fournisseur, typeGenre, "NOT_FOUND"),
                        ).use { cursor ->
                            while (cursor.moveToNext()) {
                                if (nomChangeAvecLeNettoyage(cursor.getString(1), prefixes)) {
                                    add(cursor.getString(0))
                                }
                            }
                        }
                    }
                    for (id in idsARevoir) {
                        // On efface le constat sans rien ajouter.
                        database.execSQL(
                            "UPDATE media_metadata_flags SET tmdb_checked_at=0 " +
                                "WHERE provider_key=? AND media_kind=? AND media_id=?",
                            arrayOf(fournisseur, typeGenre, id),
                        )
                    }
                }
                // The signature is written only after both tables are done, so a failure partway
                // through a provider leaves its old signature and the work is redone later.
                prefs.edit().putString(cleVue, signature).apply()
            }
        }.onFailure { Erreurs.noter("metadata", "préparer la nouvelle recherche des noms nettoyés", it) }
    }

    /**
     * Remet en file, une seule fois, les fiches non trouvées dont le nom contient un nombre,
     * pour chaque (table, type) de [groupes].
     */
    fun reessayerTitresANombreUneFois(
        context: Context,
        database: SQLiteDatabase,
        groupes: List<Pair<String, String>>,
    ) {
        val prefs = context.applicationContext
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the flag is set, the function returns at once, before touching the database.
        if (prefs.getBoolean(REESSAI_TITRES_A_NOMBRE, false)) return
        // The flag is set at the end of this block, so any failure leaves it unset and the whole
        // pass reruns on the next call.
        runCatching {
            DetailCheckStore.ensureTables(database)
            for ((table, typeGenre) in groupes) {
                val aRemettre = buildList {
                    // GLOB keeps only names containing an ASCII digit, narrowing the rows before
                    // aRevoir applies TitleCleaner's own test; a row must pass both checks.
                    database.rawQuery(
                        "SELECT f.provider_key, f.media_id, m.name FROM media_metadata_flags f " +
                            "JOIN $table m ON m.provider_key=f.provider_key AND m.external_id=f.media_id " +
                            "WHERE f.media_kind=? AND f.tmdb_id IS NULL AND f.tmdb_status=? " +
                            "AND m.name GLOB '*[0-9]*'",
                        arrayOf(typeGenre, "NOT_FOUND"),
                    ).use { cursor ->
                        while (cursor.moveToNext()) {
                            if (!aRevoir(cursor.getString(2))) continue
                            add(cursor.getString(0) to cursor.getString(1))
                        }
                    }
                }
                // Each update is keyed by provider, kind and id, so the same id under another
                // provider or kind keeps its check time.
                for ((fournisseur, idMedia) in aRemettre) {
                    database.execSQL(
                        "UPDATE media_metadata_flags SET tmdb_checked_at=0 " +
                            "WHERE provider_key=? AND media_kind=? AND media_id=?",
                        arrayOf(fournisseur, typeGenre, idMedia),
                    )
                }
            }
            // Le jalon n'est posé qu'une fois tout le travail fait.
            prefs.edit().putBoolean(REESSAI_TITRES_A_NOMBRE, true).apply()
        }.onFailure { Erreurs.noter("metadata", "préparer le réessai des titres avec un nombre", it) }
    }

    /** Le total des fiches non trouvées en attente pour les [types] ; 0 en cas d'erreur. */
    fun sautees(
        database: SQLiteDatabase,
        types: List<Pair<String, String>>,
    ): Int = runCatching {
        // Pairs are destructured as (kind, table), the reverse of the (table, kind) pairs taken by
        // reessayerTitresANombreUneFois. Two types with 3 and 5 pending give 8, and any exception
        // is logged and yields 0.
        var s = 0
        for ((kind, table) in types) s += DetailCheckStore.nonTrouveesEnAttente(database, kind, table)
        s
    }.onFailure { Erreurs.noter("metadata", "compter les fiches non trouvées", it) }.getOrDefault(0)

    /**
     * The text starts with a comma so it can be appended to another status text; n = 4 gives ", 4
     * sautées" followed by the fixed explanation.
     */
    fun texteSautees(n: Int) =
        ", $n sautées (déjà non trouvées, nouvel essai après 30 jours)"
}
