/*
 * Signals that Keystore-backed encryption could not run, carrying a translated message and an
 * optional cause.
 */
package com.quavolix.app.security;

import com.quavolix.app.i18n.Tr;

import kotlin.jvm.internal.DefaultConstructorMarker;

// Levée lorsque le coffre de chiffrement du Keystore Android est indisponible sur l'appareil.
public final class SecretBoxUnavailableException extends IllegalStateException {
    public SecretBoxUnavailableException() {
        this(null, 1, null);
    }

    public SecretBoxUnavailableException(Throwable th) {
        super(Tr.INSTANCE.t("Coffre de sécurité Android indisponible sur cet appareil : les identifiants ne peuvent pas être enregistrés."), th);
    }

    /**
     * When bit 1 of i is set, the cause is replaced by null. The no-argument constructor relies on
     * this to build an exception without a cause.
     */
    public SecretBoxUnavailableException(Throwable th, int i, DefaultConstructorMarker defaultArgsMarker) {
        this((i & 1) != 0 ? null : th);
    }
}
