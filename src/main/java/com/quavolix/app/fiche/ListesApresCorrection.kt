/*
 * Rereads the poster images of titles whose record was corrected after a screen last looked, and
 * puts them into results that are already on screen. A `Repere` remembers the correction
 * generation a screen has seen. `relire` uses that generation, keeps only the ids listed in
 * `CorrectionsActives.fichesCorrigees`, and queries the database through the given launcher or
 * executor. It then hands the map back on the UI thread. `trouves`, `relue` and `affiche` apply
 * that map to `Trouve` results, with lookup keys built by `cle`.
 */
package com.quavolix.app.fiche

import android.app.Activity
import android.content.Context
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.recherche.Trouve
import com.quavolix.app.titres.CorrectionsActives
import com.quavolix.app.titres.CorrectionsTitres
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

/**
 * Relit les affiches des titres d'une liste déjà affichée quand des fiches
 * ont été corrigées depuis, et les reporte sur ses résultats.
 */
object ListesApresCorrection {

    /**
     * Titre `GENRE|externalId` → image lue en base (null si la base n'en a pas).
     */
    private fun affiches(
        contexte: Context,
        monId: String,
        clesCorrigees: List<String>,
    ): Map<String, String?> {
        // Takes the application context, so the shared instance is not tied to the Activity that
        // `relire` passes in.
        val base = AppDatabase.getInstance(contexte.applicationContext).readableDatabase
        // Runs one query per key, and every key ends up in the map. A key with no row or a null
        // column maps to null, and `relue` still counts it as reread.
        return clesCorrigees.associateWith { cle ->
            val table = if (cle.substringBefore('|') == "MOVIE") "movies" else "series"
            // Without a '|', this is the whole key. For "MOVIE|42" it is "42".
            val id = cle.substringAfter('|')
            // Only the table name is interpolated, and it can only be one of two literals. `use`
            // closes the cursor even when reading fails.
            base.rawQuery(
                "SELECT image_url FROM $table WHERE provider_key=? AND external_id=?",
                arrayOf(monId, id),
            ).use { if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null }
        }
    }

    /** Lance [tache] sur [executor], sans rien faire s'il la refuse. */
    private fun sur(executor: Executor, tache: () -> Unit) {
        try {
            // If the executor rejects the task, nothing is delivered and the callback is never
            // called.
            executor.execute { tache() }
        } catch (e: RejectedExecutionException) {
            // Exécuteur fermé ou saturé : la relecture est abandonnée.
        }
    }

    /** Vrai si les corrections ont bougé depuis [repere] et touchent l'un des [ids]. */
    fun aRelire(repere: Repere, ids: Collection<String>): Boolean =
        repere.nouvelle() && corrigees(ids).isNotEmpty()

    /**
     * La première image relue non vide parmi les [ids] du [monId], sinon [repli].
     */
    fun affiche(lues: Map<String, String?>, monId: String, ids: List<String>, repli: String?): String? =
        ids.firstNotNullOfOrNull { id -> lues[cle(monId, id)]?.trim()?.takeIf { it.isNotEmpty() } }
            ?: repli

    /**
     * Builds the keys used to look up the reread map, through the same function as
     * `CorrectionsTitres`.
     */
    fun cle(monId: String, id: String): String = CorrectionsTitres.cle(monId, id)

    /** Les [ids] dont la fiche a été corrigée, sans doublon. */
    fun corrigees(ids: Collection<String>): List<String> =
        ids.filter { it in CorrectionsActives.fichesCorrigees }.distinct()

    /**
     * Si les corrections ont bougé depuis [repere], relit hors de l'interface
     * (par [lancer]) les images des titres corrigés parmi [ids], puis les livre
     * sur le fil de l'interface tant que l'écran n'est pas en train de se fermer.
     * En cas d'échec, l'erreur est notée et rien n'est livré.
     */
    fun relire(
        activity: Activity,
        lancer: (() -> Unit) -> Unit,
        repere: Repere,
        monId: String,
        ids: Collection<String>,
        affichesCorrigees: (Map<String, String?>) -> Unit,
    ) {
        // This advances the `Repere` before anything else is checked. A generation with no
        // matching ids, or whose reread fails, is therefore not tried again.
        if (!repere.nouvelle()) return
        // `distinct` keeps the same key from being queried twice.
        val corrigees = corrigees(ids)
        if (corrigees.isEmpty()) return
        lancer {
            // Any exception from the query is logged under "fiche", and `getOrNull` turns it into
            // null, so nothing reaches the UI.
            runCatching { affiches(activity, monId, corrigees) }
                .onFailure { erreur -> Erreurs.noter("fiche", "relire les affiches des titres corrigés", erreur) }
                .getOrNull()
                ?.let { lues ->
                    activity.runOnUiThread {
                        // Checked at delivery time, because the screen may have started closing
                        // while the query ran.
                        if (!activity.isFinishing) affichesCorrigees(lues)
                    }
                }
        }
    }

    /** Vrai si l'un des [ids] a une image relue pour le [monId]. */
    fun relue(lues: Map<String, String?>, monId: String, ids: List<String>): Boolean =
        ids.any { lues.containsKey(cle(monId, it)) }

    /** Les [trouves] avec l'image relue à la place de la leur, quand il y en a une. */
    fun trouves(trouves: List<Trouve>, monId: String, lues: Map<String, String?>): List<Trouve> =
        trouves.map { trouve ->
            if (relue(lues, monId, listOf(trouve.id))) {
                // The key is known to exist here. A reread value that is null or only blank, such
                // as "  ", keeps `trouve.image`.
                trouve.copy(image = affiche(lues, monId, listOf(trouve.id), trouve.image))
            } else {
                trouve
            }
        }

    /** Comme l'autre [relire], la relecture étant lancée sur [executor]. */
    fun relire(
        activity: Activity,
        executor: Executor,
        repere: Repere,
        monId: String,
        ids: Collection<String>,
        affichesCorrigees: (Map<String, String?>) -> Unit,
    ) {
        // Wraps the executor into the launcher form that the other `relire` expects.
        relire(activity, { tache: () -> Unit -> sur(executor, tache) }, repere, monId, ids, affichesCorrigees)
    }

    /** Mémorise la génération des corrections déjà vue par un écran. */
    class Repere {
        /**
         * Set when the object is created, so a new `Repere` reports nothing until the generation
         * changes after that.
         */
        private var vue = CorrectionsActives.generation

        /** Vrai si les corrections ont bougé depuis la dernière [nouvelle], sans rien changer. */
        fun aVoir(): Boolean = CorrectionsActives.generation != vue

        /** Vrai si les corrections ont bougé depuis la dernière fois ; retient alors la génération. */
        fun nouvelle(): Boolean {
            val generation = CorrectionsActives.generation
            // Any difference counts, not only an increase.
            if (generation == vue) return false
            // Once stored, further calls return false until the next change. `aVoir` only checks
            // and does not store.
            vue = generation
            return true
        }
    }
}
