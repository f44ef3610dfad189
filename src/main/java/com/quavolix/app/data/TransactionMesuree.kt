/*
 * Wraps SQLite writes in transactions whose open time is noted in a JournalBaseOccupee under a
 * work label, and which can be committed and reopened in batches when a RegleLotsCourts or the
 * ArrierePlan turn says so. TransactionMesuree keeps the open flag, the start time and the row
 * count. ecrireAvec opens it, runs the caller's block, commits on success and always ends it in a
 * finally block. The public helpers differ only in the database, journal and rule they pass in,
 * and TOUT_OU_RIEN never splits the work.
 */
package com.quavolix.app.data

import android.database.sqlite.SQLiteDatabase
import android.os.SystemClock
import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.RegleRythme
import com.quavolix.app.arriereplan.Tour

/**
 * Transaction dont le temps tenu est noté au journal, et qui peut se valider par lots selon [regle].
 */
class TransactionMesuree(
    val db: SQLiteDatabase,
    private val travail: String,
    private val journal: JournalBaseOccupee?,
    private val regle: RegleLotsCourts = RegleLotsCourts(),
) {
    /** Tour pris auprès d'[ArrierePlan] ; null pour une transaction imbriquée. */
    private var tour: Tour? = null
    var ouverte = false
        private set
    private var debut = 0L
    private var lignes = 0

    /** Ouvre la transaction. Sans effet si elle l'est déjà. */
    fun ouvrir() {
        if (ouverte) return
        // Une transaction imbriquée ne prend pas de tour : celle qui l'englobe le tient déjà.
        tour = if (db.inTransaction()) null else ArrierePlan.attendreSonTour(null)
        db.beginTransactionNonExclusive()
        ouverte = true
        // debut and lignes restart on every reopen, so the elapsed time and row count cover only
        // the current batch, not the whole job.
        debut = SystemClock.elapsedRealtime()
        lignes = 0
    }

    fun valider() {
        if (!ouverte) return
        try {
            db.setTransactionSuccessful()
        } finally {
            fermer()
        }
    }

    fun terminer() {
        if (!ouverte) return
        fermer()
    }

    fun abandonner() {
        if (!ouverte) return
        fermer()
    }

    /** Note des lignes écrites ; valide et rouvre la transaction quand le lot est plein. */
    fun ligneEcrite(n: Int = 1) {
        lignes += n
        val ecoule = SystemClock.elapsedRealtime() - debut
        // Rows are counted even while closed, but a batch is cut only while open; lotDepasse is
        // false for a nested transaction, so only the rule can cut one.
        if (ouverte && (regle.doitValider(lignes, ecoule) || lotDepasse())) {
            // Lot plein ou tour épuisé : on valide et on repart sur une nouvelle transaction.
            valider()
            // Reopening asks ArrierePlan for a fresh turn unless an enclosing transaction is still
            // open on the database.
            ouvrir()
        }
    }

    /** Vrai si le tour en cours est consommé. */
    fun lotDepasse(): Boolean = tour?.let { RegleRythme.lotFini(it, SystemClock.elapsedRealtime() - debut) } ?: false

    private fun fermer() {
        // The flag is cleared before endTransaction, so even if that call throws, the object
        // counts as closed and a later valider, terminer or abandonner does nothing.
        ouverte = false
        try {
            db.endTransaction()
        } finally {
            val ecoule = SystemClock.elapsedRealtime() - debut
            journal?.noter(travail, ecoule)
            // Le tour n'est rendu que s'il a été pris : une transaction imbriquée n'en prend pas.
            tour?.also {
                tour = null
                // ArrierePlan is given the elapsed time of this transaction when the turn is
                // handed back.
                ArrierePlan.lotFini(null, ecoule)
            }
        }
    }
}

/** Règle qui ne valide jamais en cours de route : tout tient dans une seule transaction. */
private val TOUT_OU_RIEN = RegleLotsCourts(Int.MAX_VALUE, Long.MAX_VALUE)

/** Ouvre une transaction mesurée d'un seul tenant ; à l'appelant de la valider ou de la terminer. */
fun SQLiteDatabase.commencerMesure(travail: String): TransactionMesuree =
    TransactionMesuree(this, travail, AppDatabase.journalOuvert(), TOUT_OU_RIEN).also { it.ouvrir() }

/**
 * Efface par lots jusqu'à ce qu'un lot n'efface plus rien ; [attendreSonTour] est appelé avant chaque lot.
 *
 * @return le nombre total de lignes effacées.
 */
fun AppDatabase.effacerParLots(
    travail: String,
    table: String,
    cleUnique: String,
    condition: String,
    arguments: Array<String>,
    tailleLot: Int,
    attendreSonTour: () -> Unit = {},
): Int {
    val requete = RegleLotsCourts.requeteEffacement(table, cleUnique, condition, tailleLot)
    var effaces = 0
    do {
        // The wait runs before ecrireMesure opens the batch's transaction, so waiting never holds
        // the database open.
        attendreSonTour()
        val lot = ecrireMesure(travail) { base ->
            val statement = base.compileStatement(requete)
            try {
                // Les arguments sont liés deux fois, à la suite.
                (arguments + arguments).forEachIndexed { i, v -> statement.bindString(i + 1, v) }
                // With arguments ["a","b"], positions 1 to 4 receive a, b, a, b, so the statement
                // must have twice as many placeholders as there are arguments.
                statement.executeUpdateDelete()
            } finally {
                statement.close()
            }
        }
        // The loop stops at the first batch that deletes nothing, so any deletion costs at least
        // one extra, empty batch.
        effaces += lot
    } while (lot != 0)
    return effaces
}

/** Écrit d'un seul tenant, sur une base SQLite directe, avec le journal ouvert de [AppDatabase]. */
fun <T> SQLiteDatabase.ecrireMesure(travail: String, action: (SQLiteDatabase) -> T): T =
    ecrireAvec(this, travail, AppDatabase.journalOuvert(), TOUT_OU_RIEN) { action(db) }

/**
 * Exécute [mutationsByKey] dans une transaction mesurée, validée si le bloc aboutit.
 */
private fun <T> ecrireAvec(
    base: SQLiteDatabase,
    travail: String,
    journal: JournalBaseOccupee?,
    pleinTour: RegleLotsCourts,
    mutationsByKey: TransactionMesuree.() -> T,
): T {
    val txn = TransactionMesuree(base, travail, journal, pleinTour)
    txn.ouvrir()
    return try {
        // On success, valider commits and closes the last batch, so the abandonner in finally does
        // nothing. If the block throws, abandonner ends without success and only the current batch
        // rolls back, while batches already committed by ligneEcrite stay.
        txn.mutationsByKey().also { txn.valider() }
    } finally {
        txn.abandonner()
    }
}

/** Écrit sous une transaction mesurée qui se valide par lots selon [pleinTour]. */
fun <T> AppDatabase.ecrireParLots(
    travail: String,
    pleinTour: RegleLotsCourts = RegleLotsCourts(),
    mutationsByKey: TransactionMesuree.() -> T,
): T = ecrireAvec(writableDatabase, travail, journalBaseOccupee, pleinTour, mutationsByKey)

/** Même chose sur une base SQLite directe, avec le journal ouvert de [AppDatabase]. */
fun <T> SQLiteDatabase.ecrireParLots(
    travail: String,
    pleinTour: RegleLotsCourts = RegleLotsCourts(),
    mutationsByKey: TransactionMesuree.() -> T,
): T = ecrireAvec(this, travail, AppDatabase.journalOuvert(), pleinTour, mutationsByKey)

/** Écrit d'un seul tenant, sans découpe en lots. */
fun <T> AppDatabase.ecrireMesure(travail: String, action: (SQLiteDatabase) -> T): T =
    ecrireParLots(travail, pleinTour = TOUT_OU_RIEN, mutationsByKey = { action(db) })

/** Mesure le temps passé dans [ef], hors transaction, et le note au journal s'il est ouvert. */
fun <T> mesurerBaseTenue(travail: String, ef: () -> T): T {
    val debut = SystemClock.elapsedRealtime()
    return try {
        ef()
    } finally {
        // Timing is noted in finally, so a failing ef is still logged and its exception still
        // propagates.
        AppDatabase.journalOuvert()?.noter(travail, SystemClock.elapsedRealtime() - debut)
    }
}
