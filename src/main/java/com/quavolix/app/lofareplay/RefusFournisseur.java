/*
 * An IOException for a rejected request. It carries the HTTP status code and an optional retry
 * delay in milliseconds, and its message is built from the code with an "HTTP " prefix.
 */
package com.quavolix.app.lofareplay;

import java.io.IOException;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ThemeColors;

public final class RefusFournisseur extends IOException {
    private final int code;
    private final Long retryAfterMs;

    public RefusFournisseur(int code, Long retryAfterMs, int masque, DefaultConstructorMarker marker) {
        // Bit 2 of masque marks retryAfterMs as not given, which forces it to null.
        this(code, (masque & 2) != 0 ? null : retryAfterMs);
    }

    public final int getCode() {
        return this.code;
    }

    public final Long getRetryAfterMs() {
        return this.retryAfterMs;
    }

    public RefusFournisseur(int code, Long retryAfterMs) {
        super(ThemeColors.concat("HTTP ", code));
        this.code = code;
        this.retryAfterMs = retryAfterMs;
    }
}
