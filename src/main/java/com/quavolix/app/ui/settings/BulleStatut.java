/*
 * Status bubble whose setText stores the text and passes it at once to the montrer callback.
 */
package com.quavolix.app.ui.settings;

import kotlin.jvm.functions.Function1;

// QuavoLix — la bulle de statut : chaque texte posé est aussitôt montré.
public final class BulleStatut {
    private final Function1 montrer;
    private CharSequence text = "";

    public BulleStatut(Function1 montrer) {
        this.montrer = montrer;
    }

    public final CharSequence getText() {
        return this.text;
    }

    public final void setText(CharSequence value) {
        this.text = value;
        // value must be non-null, since toString is called on it; the callback receives that
        // String.
        this.montrer.invoke(value.toString());
    }
}
