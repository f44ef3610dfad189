/*
 * Takes a snapshot of the TMDB record's chosen fields, runs the caller's refresh action, then
 * takes a second snapshot and lets RegleVerificationTmdb list the fields that differ. Only a
 * non-empty list is written to ActivityLog, and a logging failure goes to Erreurs instead of
 * reaching the caller.
 */
package com.quavolix.app.maintenance

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs

/**
 * Relit la fiche TMDB avant et après un rafraîchissement et note dans
 * ActivityLog les champs qui ont changé.
 *
 * [InstantaneFicheTmdb] lit l'état de la fiche via la SQLite passée en
 * paramètre ; [appliquer] fait avant / action / après, puis note si changement.
 */
object VerificationFicheTmdb {

    /**
     * Compare l'état avant/après [action] et trace la différence dans
     * ActivityLog. Rien n'est noté si aucun champ n'a changé.
     *
     * @return les champs changés
     */
    fun appliquer(
        context: Context,
        database: SQLiteDatabase,
        source: String,
        type: String,
        tmdbId: String,
        titre: String,
        champs: List<String>,
        action: () -> Unit,
    ): List<String> {
        val avant = InstantaneFicheTmdb.lire(database, source, type, tmdbId, titre, champs)
        // Runs on the calling thread between the two reads; if it throws, the exception propagates
        // and neither the second read nor any logging happens.
        action()
        val apres = InstantaneFicheTmdb.lire(database, source, type, tmdbId, titre, champs)
        val changes = RegleVerificationTmdb.champsChanges(avant, apres)
        if (changes.isNotEmpty()) {
            // Only the exact string "SERIES" gives "Série "; every other type is labelled as a
            // film.
            val prefixe = if (type == "SERIES") "Série " else "Film "
            val texte = prefixe + titre + " : fiche TMDB relue, champs changés : " +
                changes.joinToString(", ")
            runCatching {
                ActivityLog(context).record(ActivityLog.Event.TMDB_VERIFICATION, texte)
            }.onFailure {
                Erreurs.noter("fiches", "noter la vérification de la fiche", it)
            }
        }
        return changes
    }
}
