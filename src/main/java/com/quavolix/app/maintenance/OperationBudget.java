/*
 * Gives an operation a deadline. The constructor records the calling thread and schedules an alarm
 * on a shared two-thread clock; if the alarm fires first, expire interrupts that thread and runs
 * the abort action. The owner must call close, typically through try-with-resources, which cancels
 * the alarm and clears any interrupt left by an expiry. expire and close take the same lock, so
 * once close has run the alarm can no longer interrupt or abort.
 */
package com.quavolix.app.maintenance;

import com.quavolix.app.messages.Erreurs;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.MasquerEndAction;

/**
 * Délai imparti à une opération : au bout de {@code timeoutMs}, le fil qui a
 * créé le budget est interrompu et l'action d'abandon fournie est exécutée.
 *
 * <p>Tout est protégé par un seul verrou : une fois le budget clos, l'alarme
 * n'interrompt plus le fil et n'exécute plus l'abandon.
 */
public final class OperationBudget implements AutoCloseable {

    public static final Companion Companion = new Companion(null);

    private static final ScheduledExecutorService horloge =
        Executors.newScheduledThreadPool(
            2,
            action -> {
                Thread fil = new Thread(action, "quavolix-budget");
                fil.setDaemon(true);
                return fil;
            }
        );

    private final Object verrou = new Object();
    private final Thread fil;
    private final Function0 abandon;
    private final ScheduledFuture<?> alarme;

    private boolean clos;
    /**
     * Volatile so that timedOut can be read without the lock; it only ever goes from false to
     * true.
     */
    private volatile boolean echeance;

    public OperationBudget(final long timeoutMs, final Function0 onTimeout) {
        abandon = onTimeout;
        fil = Thread.currentThread();
        final MasquerEndAction alarme = new MasquerEndAction(this, (byte) 17);
        this.alarme = horloge.schedule(alarme, timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Exécuté par l'horloge à l'échéance. */
    private static void expire(final OperationBudget budget) {
        synchronized (budget.verrou) {
            if (!budget.clos) {
                budget.echeance = true;
                // The thread is interrupted before the abort action runs, so a blocking call in
                // the owner wakes up even if the action fails.
                budget.fil.interrupt();
                // Un échec de l'abandon est noté, jamais propagé.
                try {
                    budget.abandon.invoke();
                } catch (final Throwable echec) {
                    Erreurs.INSTANCE.noter("maintenance", "annuler l'opération arrivée à échéance", echec);
                }
            }
        }
    }

    public static void declencherAlarme(final OperationBudget budget) {
        expire(budget);
    }

    /** Fil démon de l'horloge d'échéance. */
    private static Thread newDaemonThread(final Runnable runnable) {
        final Thread thread = new Thread(runnable, "quavoLix-deadline");
        thread.setDaemon(true);
        return thread;
    }

    public static Thread creerFilEcheance(final Runnable runnable) {
        return newDaemonThread(runnable);
    }

    @Override
    public void close() {
        synchronized (verrou) {
            clos = true;
            // cancel(false) does not stop an alarm that is already running, but the lock makes
            // close wait until that run has ended.
            alarme.cancel(false);
            // Efface l'interruption posée par l'alarme sur le fil propriétaire.
            if (echeance && Thread.currentThread() == fil) {
                Thread.interrupted();
            }
        }
    }

    /** Vrai si l'échéance a été atteinte. */
    public boolean timedOut() {
        return echeance;
    }

    public static final class Companion {

        public Companion(final DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {}
    }

}
