/*
 * Debounces record lookups on focus. The caller's thread sleeps for half a second, and the lookup
 * goes ahead only if the work is still live and actif returns true both before and after the
 * pause.
 */
package com.quavolix.app.maintenance;

import kotlin.jvm.functions.Function0;

/**
 * Ne lance la recherche de la fiche que si le focus reste sur l'élément
 * pendant {@link #DELAI_MS}.
 */
public final class RegleFocusFiche {

    /** Durée pendant laquelle le focus doit être tenu. */
    public static final long DELAI_MS = 500L;

    public static final RegleFocusFiche INSTANCE = new RegleFocusFiche();

    private RegleFocusFiche() {
    }

    /**
     * True if the work is not abandoned and {@code actif} holds before and after
     * the delay; false otherwise, or if the wait is interrupted.
     */
    public static boolean focusTenu(final TravauxFiches.Travail travail, final Function0 actif) {
        if (!travail.getAbandonne() && ((Boolean) actif.invoke()).booleanValue()) {
            try {
                // Moving focus away during the pause makes actif return false at the second check,
                // so nothing is fetched.
                Thread.sleep(DELAI_MS);
            } catch (final InterruptedException interrupted) {
                return false;
            }
            if (!travail.getAbandonne() && ((Boolean) actif.invoke()).booleanValue()) {
                return true;
            }
        }
        return false;
    }
}
