/*
 * An IOException marking a guide file cut off too early, wrapping its cause under a fixed message.
 */
package com.quavolix.app.epgcore.internal;

import java.io.IOException;

/** Un fichier de guide coupé trop tôt. */
public final class TruncatedTooEarly extends IOException {
    public TruncatedTooEarly(Throwable cause) {
        super("Guide coupé trop tôt", cause);
    }
}
