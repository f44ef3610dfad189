/*
 * Rebuilds the search index on one low-priority daemon thread, so callers never wait. `lancer`
 * claims the `enCours` flag, and a request that arrives while a pass runs only stores its key in
 * `relancer`, which the loop picks up afterwards. `construire` paces its batches through
 * `ArrierePlan` turns, publishes progress in `avancement`, and after a complete, finished pass
 * logs the duration and runs measurements. The companion functions let catalog updates mark an
 * account's `recherche_etat` row as not ready and queue changed records in `recherche_a_refaire`
 * for the next pass.
 */
package com.quavolix.app.recherche

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Issue
import com.quavolix.app.arriereplan.Travail
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.data.ecrireMesure
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Mainteneur de l'index de recherche : il le met à jour en arrière-plan, sans
 * que l'écran attende. Un seul passage à la fois : s'il en part un pendant
 * qu'un autre tourne, il est repris juste après pour le compte demandé.
 */
class TravailIndex(context: Context) {

    /** Part faite de l'index (0..1) durant un passage, sinon null. */
    @Volatile var avancement: Float? = null
        private set

    private val app = context.applicationContext
    private val enCours = AtomicBoolean(false)
    /**
     * Key asked for while a pass was running; each new request overwrites it, so only the latest
     * one is rebuilt next.
     */
    @Volatile private var relancer: String? = null

    /** Demande une mise à jour pour le compte donné. Revient tout de suite. */
    fun lancer(providerKey: String) {
        if (!enCours.compareAndSet(false, true)) {
            // Déjà en route : celui-ci viendra juste après, pour le compte demandé
            // (le dernier gagne).
            relancer = providerKey
            return
        }
        Thread({ boucleConstruction(providerKey, this) }, "quavolix-index-recherche").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }.start()
    }

    private fun construire(providerKey: String) {
        val db = AppDatabase.getInstance(app)
        // Chaque lot attend son tour auprès de l'arrière-plan, qui note la durée
        // du lot précédent.
        var debutTour = -1L
        // From the second call on, this first reports how long the previous batch took. It then
        // waits for a turn and returns whether `attendreSonTour` granted one (a non-null result).
        val attendreTour: () -> Boolean = {
            if (debutTour >= 0) {
                ArrierePlan.lotFini(Travail.INDEX_RECHERCHE,
                    SystemClock.elapsedRealtime() - debutTour)
            }
            val ok = ArrierePlan.attendreSonTour(Travail.INDEX_RECHERCHE) != null
            debutTour = SystemClock.elapsedRealtime() // le lot qui vient de commencer
            ok
        }
        val debutTemps = SystemClock.elapsedRealtime()
        // Nouvelle règle des textes : l'index connu est marqué à refaire, une
        // seule fois.
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The default of 1 means a fresh install also takes this branch. The preference is written
        // only after the UPDATE succeeds, so a failed UPDATE is retried on the next pass.
        if (prefs.getInt(CLE_VERSION, 1) != 3) {
            try {
                // This has no WHERE clause, so it marks every account's index as not ready, not
                // only `providerKey`.
                db.writableDatabase.execSQL("UPDATE recherche_etat SET pret=0, changements=changements+1")
                prefs.edit().putInt(CLE_VERSION, 3).apply()
            } catch (e: Throwable) { Erreurs.noter("recherche", "reprendre l'index pour la nouvelle règle", e) }
        }
        // Every write block from `BaseAndroid` is wrapped in `ecrireMesure` under the `TRAVAIL`
        // label.
        val base = BaseAndroid(db.writableDatabase) { bloc -> db.ecrireMesure(TRAVAIL) { bloc(it) } }
        // Progress is `faits / total`, so 250 of 1000 gives 0.25. A `total` of 0 yields 0 and
        // avoids a division by zero.
        val index = ConstructionIndex(base, attendreTour) { faits, total ->
            avancement = if (total > 0) faits.toFloat() / total else 0f
        }
        val bilan = try {
            index.construire(providerKey)
        } catch (e: Throwable) {
            Erreurs.noter("recherche", "construire l'index de la recherche", e)
            null
        }
        // Closes the last batch. Its duration is 0 if no turn was ever granted. The outcome is
        // ECHEC when `construire` threw, FINI when the pass finished, and INTERROMPU otherwise.
        ArrierePlan.lotFini(Travail.INDEX_RECHERCHE,
            (if (debutTour >= 0) SystemClock.elapsedRealtime() - debutTour else 0L),
            when {
                bilan == null -> Issue.ECHEC
                bilan.fini -> Issue.FINI
                else -> Issue.INTERROMPU
            })
        avancement = null
        // Only a pass that is both `entier` and `fini` is logged and measured. Partial or
        // interrupted passes stay silent.
        if (bilan != null && bilan.entier && bilan.fini) {
            // For 12345 ms this gives "12.3 s", with the decimal separator taken from
            // `Tr.locale()`.
            val duree = String.format(Tr.locale(), "%.1f s",
                (SystemClock.elapsedRealtime() - debutTemps) / 1000.0)
            try {
                ActivityLog(app).record(
                    ActivityLog.Event.LOCAL,
                    Tr.f("Recherche prête : %1\$d titres, en %2\$s",
                        bilan.titres, duree))
            } catch (e: Throwable) {
                Erreurs.noter("recherche", "noter la fin de l'index", e)
            }
            mesurer(providerKey)
        }
    }

    /**
     * Une fois l'index complet : mesures et contrôle contre les masques du
     * compte, notés au journal.
     */
    private fun mesurer(providerKey: String) {
        // Les mesures passent à leur tour, comme un lot de l'index.
        ArrierePlan.attendreSonTour(Travail.INDEX_RECHERCHE) ?: return
        // Timing starts only once the turn is granted. The `finally` reports the batch even if
        // measuring throws.
        val debut = SystemClock.elapsedRealtime()
        try { mesurerMaintenant(providerKey) }
        finally {
            ArrierePlan.lotFini(Travail.INDEX_RECHERCHE, SystemClock.elapsedRealtime() - debut)
        }
    }

    private fun mesurerMaintenant(providerKey: String) {
        try {
            SessionRecherche(app).use { session ->
                val masques = session.masques(providerKey)
                val controle = ControleRecherche(session.base)
                val mesures = controle.mesures(providerKey, masques)
                val bilan = controle.verifier(providerKey, masques)
                // Builds a report such as the measurements, then "40 cas vérifiés, 2 en défaut",
                // then one line per failing case.
                val rapport = mesures + "\n" + bilan.verifies + " cas vérifiés, " +
                    bilan.defauts.size + " en défaut" +
                    if (bilan.defauts.isEmpty()) "" else "\n" + bilan.defauts.joinToString("\n")
                ActivityLog(app).record(
                    ActivityLog.Event.RECHERCHE_MESURES, rapport)
            }
        } catch (e: Throwable) {
            Erreurs.noter("recherche", "mesurer la recherche", e)
        }
    }

    companion object {
        /** Construit l'index du compte, puis celui demandé entre-temps, sur le fil de l'index. */
        @JvmStatic
        fun boucleConstruction(providerKey: String, travail: TravailIndex) {
            var clef: String? = providerKey
            try {
                while (clef != null) {
                    // Cleared before each build so that only a request made during this build
                    // triggers another loop turn.
                    travail.relancer = null
                    travail.construire(clef)
                    clef = travail.relancer
                }
            } finally {
                travail.avancement = null
                // Reset in `finally` so an exception never leaves the flag set, which would make
                // every later `lancer` call return without work.
                travail.enCours.set(false)
                // A request stored after the last check starts its own pass.
                travail.relancer?.let { travail.lancer(it) }
            }
        }

        private const val PREFS = "quavolix_recherche"
        private const val CLE_VERSION = "version_textes_index"
        private const val TRAVAIL = "Recherche : index"

        /** Marque l'index du compte comme pas prêt, le temps d'une mise à jour. */
        fun debutMiseAJour(database: SQLiteDatabase, providerKey: String) {
            // `INSERT OR IGNORE` makes sure the row exists so the following UPDATE has a target.
            // An existing row keeps its counters.
            try {
                database.execSQL(
                    "INSERT OR IGNORE INTO recherche_etat(provider_key, pret, maj, changements, titres) VALUES(?, 0, 0, 0, 0)",
                    arrayOf(providerKey))
                // `maj=1` flags an update in progress, and incrementing `changements` records that
                // the index is stale.
                database.execSQL(
                    "UPDATE recherche_etat SET pret=0, maj=1, changements=changements+1 WHERE provider_key=?",
                    arrayOf(providerKey))
            } catch (e: Throwable) {
                Erreurs.noter("recherche", "noter le début d'une mise à jour", e)
            }
        }

        /** Note une fiche à reprendre dans l'index au prochain passage. */
        fun ficheChangee(database: SQLiteDatabase, providerKey: String, kind: String, externalId: String) {
            try {
                // `INSERT OR REPLACE` swaps out any row that conflicts on a unique constraint
                // instead of failing.
                database.execSQL(
                    "INSERT OR REPLACE INTO recherche_a_refaire(provider_key, kind, external_id) VALUES(?,?,?)",
                    arrayOf(providerKey, kind, externalId))
            } catch (e: Throwable) {
                Erreurs.noter("recherche", "noter une fiche à refaire dans l'index", e)
            }
        }

        /** Fin de la mise à jour du compte : l'index reste à refaire. */
        fun finMiseAJour(database: SQLiteDatabase, providerKey: String) {
            try {
                // Clears `maj` but keeps `pret=0`, so the index still has to be rebuilt after the
                // update.
                database.execSQL(
                    "UPDATE recherche_etat SET pret=0, maj=0, changements=changements+1 WHERE provider_key=?",
                    arrayOf(providerKey))
            } catch (e: Throwable) {
                Erreurs.noter("recherche", "noter la fin d'une mise à jour", e)
            }
        }

        /** Exécute [bloc] entre le début et la fin d'une mise à jour du compte. */
        fun <T> pendantMiseAJour(database: SQLiteDatabase, providerKey: String, bloc: () -> T): T {
            // Marker failures are logged, not thrown, so they never stop `bloc` from running.
            debutMiseAJour(database, providerKey)
            try {
                return bloc()
            } finally {
                // Runs even when `bloc` throws, so the account is never left flagged as
                // mid-update.
                finMiseAJour(database, providerKey)
            }
        }
    }
}
