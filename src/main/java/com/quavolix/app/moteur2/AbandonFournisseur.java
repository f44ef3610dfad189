/*
 * Checked I/O errors that end a provider session: Refus carries the provider's status code and an
 * optional retry delay, and Perdue marks a lost connection.
 */
package com.quavolix.app.moteur2;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ThemeColors;

/** Abandon d'un fournisseur : refus ou connexion perdue. */
public abstract class AbandonFournisseur extends IOException {
    /**
     * The marker argument is ignored, and both subclasses pass null here; the call only reaches
     * the private constructor, which sets the message.
     */
    public AbandonFournisseur(String message, DefaultConstructorMarker marker) { this(message); }

    private AbandonFournisseur(String message) { super(message); }

    /** Refus du fournisseur, avec son code et un éventuel délai avant de retenter. */
    public static final class Refus extends AbandonFournisseur {
        private final int code;
        /**
         * Null when the provider gave no delay.
         */
        private final Long retryAfterMs;

        public Refus(int code, Long retryAfterMs) {
            super(ThemeColors.concat("refus ", code), null);
            this.code = code;
            this.retryAfterMs = retryAfterMs;
        }

        public final int getCode() { return code; }
        public final Long getRetryAfterMs() { return retryAfterMs; }
    }

    /** Connexion au fournisseur perdue. */
    public static final class Perdue extends AbandonFournisseur {
        public Perdue() { super("connexion perdue", null); }
    }
}
