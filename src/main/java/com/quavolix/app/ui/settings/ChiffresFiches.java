/*
 * Mutable state holder for the sheet-figures pad, with the figures, an estimated count, and the
 * action run when figures arrive.
 */
package com.quavolix.app.ui.settings;

import com.quavolix.app.metadata.RegleCompletionPleine;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

// QuavoLix — état du pavé des chiffres des fiches : chiffres, compte estimé et
// action appelée à l'arrivée des chiffres.
final class ChiffresFiches {
    /**
     * Stays null until setChiffres is called.
     */
    private RegleCompletionPleine.Chiffres chiffres;
    /**
     * Starts at 0 until setEstime is called.
     */
    private long estime;
    // Par défaut, rien à faire.
    private Function0 surChiffres = () -> Unit.INSTANCE;

    public final RegleCompletionPleine.Chiffres getChiffres() {
        return this.chiffres;
    }

    public final void setChiffres(RegleCompletionPleine.Chiffres value) {
        this.chiffres = value;
    }

    public final long getEstime() {
        return this.estime;
    }

    public final void setEstime(long value) {
        this.estime = value;
    }

    public final Function0 getSurChiffres() {
        return this.surChiffres;
    }

    /**
     * Replaces the default no-op; the action is only stored here and never run.
     */
    public final void setSurChiffres(Function0 value) {
        this.surChiffres = value;
    }
}
