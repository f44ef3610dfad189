/*
 * Paces background worker threads against a level computed from elapsed time and whether a watch
 * session is active. Before each batch a worker calls attendreSonTour, which registers a new job,
 * sets the thread priority and sleeps until RegleRythme allows a turn. After the batch it calls
 * lotFini: without an outcome a pause is owed before the next turn, and with one the job closes
 * and its summary is logged. Shared tracking in suivi and releves is touched only under verrou,
 * while the current job and the owed pause are kept per thread. Calls on the main thread get a
 * turn at once and record nothing.
 */
package com.quavolix.app.arriereplan

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.provider.ProviderSessionModule
import java.util.concurrent.atomic.AtomicReference

/**
 * Mécanique d'orientation de l'arrière-plan : le niveau courant décide quand
 * un travail de fond peut prendre son tour, et les relevés gardent les lots
 * faits et les travaux en cours.
 */
object ArrierePlan {

    /**
     * Guards suivi and releves; every read or update of them, including those made from Seance,
     * takes this lock.
     */
    private val verrou = Any()
    private val suivi = SuiviNiveaux(SystemClock.elapsedRealtime())
    private val releves = RelevesTravaux()

    /** État propre à chaque fil : le travail en cours et la pause due avant le prochain lot. */
    private val travailDuFil = ThreadLocal<Travail?>()
    /**
     * A null value counts as false, so a thread's first turn never starts with an owed pause.
     */
    private val pauseDue = ThreadLocal<Boolean>()

    // ---------- niveau ----------

    /** Lecture réservée tant qu'une séance de visionnage est active. */
    private fun lectureReservee(): Boolean = ProviderSessionModule.isWatchActive()

    /**
     * Any failure from the Looper calls counts as not being on the main thread.
     */
    private fun filDeLEcran(): Boolean = runCatching {
        Looper.myLooper() == Looper.getMainLooper()
    }.getOrDefault(false)

    private fun niveau(): Niveau = synchronized(verrou) {
        suivi.niveauA(SystemClock.elapsedRealtime(), lectureReservee())
    }

    // ---------- barrières-----------

    /** [annule] : s'il répond vrai, l'attente cesse sans tour (annulation). */
    fun attendreSonTour(
        travail: Travail?,
        annule: () -> Boolean = { false },
    ): Tour? {
        // An explicit job wins; otherwise the thread's current job is used only if its parLeFil is
        // true, and with neither there is nothing to pace.
        val laborer = travail ?: travailDuFil.get()?.takeIf { it.parLeFil } ?: return null
        // The main thread never waits; it is neither attached nor recorded.
        if (filDeLEcran()) return RegleRythme.tour(niveau())
        // Nouveau travail : on le rattache au fil et on le relève.
        if (travail != null) {
            // Attaching the job lets later calls that pass null, such as lotFini, find it again.
            travailDuFil.set(travail)
            synchronized(verrou) {
                val maintenantRt = SystemClock.elapsedRealtime()
                // The result is discarded; the call brings suivi up to the current time before
                // tempsMs() is read.
                suivi.niveauA(maintenantRt, lectureReservee())
                releves.commencer(travail, maintenantRt, suivi.tempsMs())
            }
        }
        // Attente du tour.
        return try {
            // Leaving the loop yields null, meaning no turn was granted, when annule answers true
            // or the thread is interrupted.
            while (!annule() && !Thread.currentThread().isInterrupted) {
                val n = niveau()
                // Priorité basse du fil quand le niveau l'exige.
                Thread.currentThread().priority =
                    if (RegleRythme.prioriteBasse(n)) Thread.MIN_PRIORITY
                    else Thread.NORM_PRIORITY
                // The level is read again on each pass, so an ATTENDRE step rechecks every 250 ms
                // and a PAUSE clears the owed flag and then loops back.
                when (RegleRythme.etape(n, laborer, pauseDue.get() == true)) {
                    RegleRythme.Etape.ATTENDRE -> Thread.sleep(250L)
                    RegleRythme.Etape.PARTIR  -> { pauseDue.set(false); return RegleRythme.tour(n) }
                    RegleRythme.Etape.PAUSE -> {
                        pauseDue.set(false)
                        Thread.sleep(RegleRythme.pauseMs(n))
                    }
                }
            }
            null
        } catch (e: InterruptedException) {
            // Restores the interrupt flag that sleep cleared, so callers still see it.
            Thread.currentThread().interrupt(); null
        }
    }

    // =====================================================================
    // Relevés — poses du fil de travail
    // =====================================================================

    private val appli = AtomicReference<Context?>(null)

    /**
     * Stores the application context rather than the caller's; until this is called, end-of-job
     * summaries are not logged.
     */
    fun brancher(context: Context) { appli.set(context.applicationContext) }

    /** État de lecture transmis au suivi des niveaux. */
    fun etatLecture(lecture: Lecture, tempsMs: Long?, pret: Int, proche: Int) {
        synchronized(verrou) {
            suivi.releve(
                SystemClock.elapsedRealtime(), lecture, tempsMs, pret, proche, lectureReservee(),
            )
        }
    }

    /** Fin d'un lot. Sans [suiteApres], le travail continue et une pause est due ;
     *  avec [suiteApres], le travail est terminé et son bilan est consigné. */
    fun lotFini(travail: Travail?, quantiteTiree: Long, suiteApres: Issue? = null) {
        val laborer = travail ?: travailDuFil.get()?.takeIf { it.parLeFil } ?: return
        // Sur le fil de l'écran : ni tours pris ni pause requise.
        if (filDeLEcran()) return
        // Un lot compte s'il ne termine pas le travail ou s'il a tiré quelque chose.
        val bilan = synchronized(verrou) {
            // For example, a final call with quantiteTiree 0 closes the job without counting a
            // batch, while one with 5 counts it.
            if (suiteApres == null || quantiteTiree > 0) releves.lot(laborer)
            suiteApres?.let {
                val maintenantRt = SystemClock.elapsedRealtime()
                suivi.niveauA(maintenantRt, lectureReservee())
                // The summary returned here becomes bilan; it is null when suiteApres is null.
                releves.terminer(laborer, maintenantRt, suivi.tempsMs(), it)
            }
        }
        // Pause requise tant que le travail n'est pas terminé
        pauseDue.set(suiteApres == null)
        if (suiteApres != null) {
            // The job is detached only if it is the same instance, so closing another job leaves
            // this thread's own job attached.
            if (travailDuFil.get() === laborer) travailDuFil.set(null)
            Thread.currentThread().priority = Thread.NORM_PRIORITY
            // Le travail est terminé : bilan consigné au journal.
            appli.get()?.let { context ->
                bilan?.let {
                    // Failures while logging are caught and noted, so closing a job never throws
                    // from here.
                    runCatching { ActivityLog(context).record(ActivityLog.Event.ARRIERE_PLAN_TRAVAIL, it) }
                        .onFailure { e -> Erreurs.noter("arrière-plan", "écrire la fin d'un travail de fond", e) }
                }
            }
        }
    }

    // ---------- la séance ----------

    /** Résumé de la séance d'arrière-plan. */
    class Seance internal constructor(
        private val rapport: RelevesTravaux.Seance,
    ) {
        /** Les travaux encore en cours, par nom localisé, avec leur durée depuis le début. */
        fun interruption(): Map<String, Long> = synchronized(verrou) {
            val maintenantRt = SystemClock.elapsedRealtime()
            val depuis = releves.enCoursDepuis(maintenantRt)
            // Tells the report whether any job was still running at this moment.
            rapport.interruption(depuis.isNotEmpty())
            depuis.mapKeys { (w, _) -> Tr.t(w.nom) }
        }

        /** Texte de la séance. */
        fun texte(): String = synchronized(verrou) {
            val maintenantRt = SystemClock.elapsedRealtime()
            suivi.niveauA(maintenantRt, lectureReservee())
            rapport.texte(suivi.tempsMs(), releves.lotsFaits())
        }
    }

    /** Séance courante : temps suivi et lots faits jusqu'ici. */
    fun seance(): Seance = synchronized(verrou) {
        val maintenantRt = SystemClock.elapsedRealtime()
        suivi.niveauA(maintenantRt, lectureReservee())
        // The snapshot captures the time and batch count now; texte() later reads them afresh.
        Seance(rapport = RelevesTravaux.Seance(suivi.tempsMs(), releves.lotsFaits()))
    }
}
