/*
 * Wraps an ImageView that implements ImageEchec, so whatever reports a failed image load calls
 * imageIndisponible. That call forwards to the replaceable surEchec action, which by default does
 * nothing.
 */
package com.quavolix.app.guidemagazine;

import android.content.Context;
import android.widget.ImageView;

import com.quavolix.app.tv.ImageEchec;

import kotlin.jvm.functions.Function0;
import unnamed.ClickActionAdapter;
import kotlin.Unit;

/**
 * Image du guide magazine qui prévient (surEchec) quand son image est
 * indisponible.
 */
public final class PhotoMagazine extends ImageView implements ImageEchec {
    // Appelé quand l'image ne peut pas être affichée.
    private Function0 surEchec;

    public PhotoMagazine(Context contexte) {
        super(contexte);
        surEchec = new ClickActionAdapter((byte) 22);
        if (contexte == null) throw new NullPointerException("contexte");
    }

    /**
     * Public form of the default failure reaction; it does nothing and returns Unit.INSTANCE.
     */
    public static Unit echecParDefaut() {
        return defaultSurEchec();
    }

    // Réaction par défaut à l'échec : rien.
    private static Unit defaultSurEchec() {
        return Unit.INSTANCE;
    }

    public final Function0 getSurEchec() {
        return surEchec;
    }

    @Override
    public void imageIndisponible() {
        // Invokes whatever action is current when the failure is reported, so a later setSurEchec
        // takes effect on the next failure.
        surEchec.invoke();
    }

    public final void setSurEchec(Function0 action) {
        if (action == null) throw new NullPointerException("action");
        this.surEchec = action;
    }
}
