/*
 * Holds the latest splice facts for one stream as state shared between threads: a running
 * transmitted counter, the size and duration of the last jump, and the stream's phase. The fields
 * are volatile, so each read sees the latest write, but separate fields are not updated together
 * atomically. noterSaut writes the two jump values one after the other, so a reader can see one
 * new value and one old value. Companion turns a phase into a French status label.
 */
package com.quavolix.app.moteur;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.ErreurImpossible;

/**
 * Mémo du dernier raccord d'un flux, écrit et lu depuis plusieurs fils.
 */
public final class SuiviRaccord {

    public SuiviRaccord() {
    }

    public static final Companion Companion = new Companion(null);
    /**
     * The AtomicLong itself is handed out, so callers change the count through it rather than
     * through a setter.
     */
    @NonNull private final AtomicLong transmis = new AtomicLong(0L);
    private volatile long dernierSautOctets = 0L;
    /**
     * Null until a jump with a known duration is noted.
     */
    @Nullable private volatile Double dernierSautS = null;
    /**
     * A new tracker starts in LECTURE.
     */
    @NonNull private volatile Etat etat = Etat.LECTURE;

    @NonNull
    public final AtomicLong getTransmis() {
        return transmis;
    }

    public final long getDernierSautOctets() {
        return dernierSautOctets;
    }

    public final void setDernierSautOctets(long value) {
        dernierSautOctets = value;
    }

    @Nullable
    public final Double getDernierSautS() {
        return dernierSautS;
    }

    public final void setDernierSautS(@Nullable Double value) {
        dernierSautS = value;
    }

    @NonNull
    public final Etat getEtat() {
        return etat;
    }

    public final void setEtat(@NonNull Etat value) {
        etat = value;
    }


    public final void noterSaut(long octets, @Nullable Double secondes) {
        dernierSautOctets = octets;
        dernierSautS = secondes;
    }

    /**
     * Où en est le flux : en lecture, en cours de raccord, ou en attente avant de se
     * rouvrir.
     */
    public enum Etat { LECTURE, RACCORD, ATTENTE }

    public static final class Companion {

        private Companion() {}
        public final String texte(@Nullable Etat etat) {
            // A null phase is allowed and reads as "inactif".
            if (etat == null) return "inactif";
            switch (etat) {
                case LECTURE: return "actif, en lecture";
                case RACCORD: return "en cours de raccord";
                case ATTENTE: return "en attente avant de rouvrir";
            }
            ErreurImpossible.throwNoBranch();
            return null;
        }

        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }
    }
}
