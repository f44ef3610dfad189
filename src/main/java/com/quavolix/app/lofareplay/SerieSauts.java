/*
 * Collects target positions in ms that arrive in quick succession and releases a single one after
 * a quiet period. Each appui adds a target and moves the opening deadline to now plus
 * SautsGroupes.calmeMs for the current count. aOuvrir returns null until that deadline has passed,
 * then returns SautsGroupes.cible for the series and clears it.
 */
package com.quavolix.app.lofareplay;

import java.util.ArrayList;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SerieSauts {
    private final boolean rafale;
    private final ArrayList<Long> cibles;
    private long ouvrirA;

    public SerieSauts(boolean rafale) {
        this.rafale = rafale;
        cibles = new ArrayList<>();
        // Long.MAX_VALUE means there is no pending series, so aOuvrir keeps returning null until
        // the next appui.
        ouvrirA = Long.MAX_VALUE;
    }

    public SerieSauts() {
        this(true);
    }

    public SerieSauts(boolean rafale, int masque, DefaultConstructorMarker marqueur) {
        this((masque & 1) != 0 ? true : rafale);
    }

    public final Long aOuvrir(long maintenant) {
        if (cibles.isEmpty() || maintenant < ouvrirA) {
            return null;
        }
        Long choix = SautsGroupes.INSTANCE.cible(cibles);
        cibles.clear();
        ouvrirA = Long.MAX_VALUE;
        return choix;
    }

    public final long appui(long maintenant, long cibleMs, boolean fluide) {
        cibles.add(cibleMs);
        long calme = SautsGroupes.INSTANCE.calmeMs(cibles.size(), fluide, rafale);
        ouvrirA = maintenant + calme;
        return calme;
    }

    public final int appuis() {
        return this.cibles.size();
    }
}
