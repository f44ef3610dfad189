/*
 * An IOException for a read the provider cut off, keeping the underlying cause under a fixed
 * message.
 */
package com.quavolix.app.epgcore.internal;

import java.io.IOException;

/** Une lecture coupée net par le fournisseur. */
public final class SilenceFournisseur extends IOException {
    public SilenceFournisseur(Throwable cause) {
        super("silence du fournisseur", cause);
    }
}
