/*
 * Pure decisions about announcing a frame rate to the TV. raison picks why a rate is or is not
 * announced, and valeur turns that into the number to send, with 0 for none. garder compares two
 * rates, and aDonner decides whether a value must be passed on. raison checks in a fixed order: an
 * old Android wins over an unknown rate, which wins over the display checks.
 */
package com.quavolix.app.lecturecommune.cadence;

import com.quavolix.app.lofavod.CadenceEcran;

import java.util.List;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

public final class RegleAnnonceCadence {
    public static final RegleAnnonceCadence INSTANCE = new RegleAnnonceCadence();

    private RegleAnnonceCadence() {
    }

    public enum Raison {
        ANNONCEE,
        CADENCE_INCONNUE,
        FREQUENCE_CONVIENT,
        ANDROID_ANCIEN;

        private static final EnumEntries $ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public final boolean garder(Float f, Float f2) {
        // True only when both rates are non-null and equal; two nulls give false.
        return f != null && f2 != null && f2.floatValue() == f.floatValue();
    }

    public final boolean aucuneFrequence(List<CadenceEcran.Mode> list, CadenceEcran.Mode mode, float f) {
        // Both conditions must hold: ChoixEcran.convient rejects the current mode's Hz for f, and
        // CadenceEcran.modeVoulu returns null.
        return !ChoixEcran.INSTANCE.convient(mode.getHz(), f) && CadenceEcran.INSTANCE.modeVoulu(list, mode, f) == null;
    }

    public final Raison raison(boolean androidAssezRecent, Float f, List<CadenceEcran.Mode> list, CadenceEcran.Mode mode) {
        if (!androidAssezRecent) {
            return Raison.ANDROID_ANCIEN;
        }
        if (f == null || f.floatValue() <= 0.0f) {
            return Raison.CADENCE_INCONNUE;
        }
        // With no current mode, a valid rate always ends up as FREQUENCE_CONVIENT.
        if (mode != null && aucuneFrequence(list, mode, f.floatValue())) {
            return Raison.ANNONCEE;
        }
        return Raison.FREQUENCE_CONVIENT;
    }

    public final float valeur(Raison raison, Float f) {
        // Every reason other than ANNONCEE yields 0, and so does a null rate.
        return (raison == Raison.ANNONCEE && f != null) ? f.floatValue() : 0.0f;
    }

    /**
     * Example: with a previous value of 25 and f of 25, nothing is given unless forcer is set. An
     * f of 0 replacing 25 is given. With no previous value, only a positive f is given.
     */
    public final boolean aDonner(float f, Float f2, boolean forcer) {
        if (forcer) {
            return f > 0.0f;
        }
        if (f2 == null) {
            return f > 0.0f;
        }
        return f != f2.floatValue();
    }
}
