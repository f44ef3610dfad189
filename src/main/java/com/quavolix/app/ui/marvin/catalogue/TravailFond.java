/*
 * Runs tasks in the background on the executor from filPageMarvin until the page stops it.
 */
package com.quavolix.app.ui.marvin.catalogue;

import com.quavolix.app.ui.marvin.FilPageMarvinKt;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;

import kotlin.jvm.functions.Function0;

/** Exécute des tâches sur le fil des pages Marvin. */
public final class TravailFond {

    private final ExecutorService worker = FilPageMarvinKt.filPageMarvin();

    /** Lance une tâche ; ignorée si le fil est déjà arrêté. */
    public void executer(final Function0 tache) {
        // After arreter, shutdownNow has interrupted running tasks and dropped queued ones, so new
        // submissions are rejected and silently dropped here.
        try {
            worker.execute(() -> tache.invoke());
        } catch (RejectedExecutionException ignoree) {
            // le fil est arrêté
        }
    }

    /** La page quitte l'écran : on arrête le fil. */
    public void arreter() { worker.shutdownNow(); }
}
