/*
 * Tracks the current Niveau over time and adds the milliseconds spent at each level into a
 * per-level total. Callers pass non-decreasing timestamps either to niveauA for a periodic check
 * or to releve for a reading that carries the playback kind, the reserve and frame and
 * interruption counters. Both entry points first credit elapsed time to the level in force through
 * avancer, then pick the next level in evaluer from the target that RegleRythme returns. Drops
 * take effect at once and rises go one level per 10 s. A stale reading, or no playback for 5 s,
 * sends the level back to PLEIN.
 */
package com.quavolix.app.arriereplan;

import java.util.Arrays;

import kotlin.jvm.internal.DefaultConstructorMarker;

public final class SuiviNiveaux {

    private static final Companion COMPANION = new Companion(null);

    /**
     * Reserve from the last releve with playback, or null when there is none; it reaches
     * RegleRythme only while that reading is fresh.
     */
    private Long reserveMs;

    /**
     * Milliseconds accumulated per level, indexed by Niveau ordinal.
     */
    private final long[] temps = new long[Niveau.values().length];

    private Niveau niveau = Niveau.PLEIN;
    private Lecture lecture = Lecture.AUCUNE;
    /**
     * Time of the last reading; Long.MIN_VALUE means none yet, which makes every reading count as
     * stale.
     */
    private long releveA = Long.MIN_VALUE;
    /**
     * Last time playback was seen; once 5 s have passed since then, the level returns to PLEIN.
     */
    private long lectureVueA = Long.MIN_VALUE;
    /**
     * The value -1 means there is no previous counter, so the first reading of a playback kind can
     * never trigger a step down.
     */
    private int imagesVues = -1;
    private int interruptionsVues = -1;
    /**
     * Start of the current run of a higher target; Long.MIN_VALUE means no run is in progress.
     */
    private long superieurDepuis = Long.MIN_VALUE;
    /**
     * Time up to which temps has already been credited.
     */
    private long compteA;
    @Deprecated
    public static final long AUCUN = Long.MIN_VALUE;

    public SuiviNiveaux(long compteA) {
        this.compteA = compteA;
    }

    /**
     * When not stopped, below PLEIN and playback was last seen 5 s or more ago, the time up to
     * that 5 s mark goes to the old level and the rest to PLEIN. Example: compteA 1000,
     * lectureVueA 2000, instant 10000: the old level gets 6000 ms, then PLEIN gets 3000 ms.
     */
    private final void avancer(long instant, boolean arret) {
        if (!arret) {
            Niveau actuel = this.niveau;
            Niveau plein = Niveau.PLEIN;
            if (actuel != plein) {
                long lectureVueA = this.lectureVueA;
                // Sans lecture depuis 5 s, le temps restant est compté au niveau plein
                if (lectureVueA != Long.MIN_VALUE && instant - lectureVueA >= 5000L) {
                    crediter(Math.max(compteA, lectureVueA + 5000L));
                    passerA(plein);
                    superieurDepuis = Long.MIN_VALUE;
                }
            }
        }
        crediter(instant);
    }

    /**
     * Only moves forward: a time at or before compteA adds nothing, so out-of-order timestamps
     * never subtract from a total.
     */
    private final void crediter(long compteA) {
        if (compteA > this.compteA) {
            long[] temps = this.temps;
            int ordinal = niveau.ordinal();
            long deja = temps[ordinal];
            temps[ordinal] = compteA - this.compteA + deja;
            this.compteA = compteA;
        }
    }

    /**
     * The first argument is the current instant. A reading is fresh only with playback and when it
     * is at most 5 s old.
     */
    private final void evaluer(long superieurDepuis, boolean arret, boolean descendre) {
        boolean frais = lecture != Lecture.AUCUNE && releveFrais(superieurDepuis);
        if (!arret && !frais) {
            long lectureVueA = this.lectureVueA;
            // Without fresh playback, PLEIN is restored only if playback was never seen or was
            // last seen at least 5 s ago; otherwise the level holds until then.
            if (lectureVueA == Long.MIN_VALUE || superieurDepuis - lectureVueA >= 5000L) {
                passerA(Niveau.PLEIN);
            }
            this.superieurDepuis = Long.MIN_VALUE;
            return;
        }
        // When stopped, playback counts as seen now; otherwise it counts as seen at the latest
        // reading time.
        this.lectureVueA = arret ? superieurDepuis : Math.max(this.lectureVueA, releveA);
        // A stopped or stale state is judged as DIRECT with no reserve.
        Niveau cible = RegleRythme.INSTANCE.cible(frais ? lecture : Lecture.DIRECT, frais ? reserveMs : null);
        Niveau actuel = this.niveau;
        if (descendre) {
            // Takes the lower of one step down and the target. Example: current ordinal 3, target
            // 1: one step down is 2, so the target 1 wins; with target 3 it moves to 2.
            Niveau dessous = plusBas(actuel);
            passerA(dessous.compareTo(cible) <= 0 ? dessous : cible);
            this.superieurDepuis = Long.MIN_VALUE;
            return;
        }
        if (cible.compareTo(actuel) < 0) {
            passerA(cible);
            this.superieurDepuis = Long.MIN_VALUE;
            return;
        }
        if (cible.compareTo(this.niveau) > 0) {
            long depuis = this.superieurDepuis;
            if (depuis == Long.MIN_VALUE) {
                this.superieurDepuis = superieurDepuis;
                return;
            }
            // On ne remonte que d'un niveau, après 10 s de cible supérieure
            if (superieurDepuis - depuis >= 10000L) {
                passerA(Niveau.values()[this.niveau.ordinal() + 1]);
                this.superieurDepuis = superieurDepuis;
            }
            return;
        }
        this.superieurDepuis = Long.MIN_VALUE;
    }

    /**
     * Coming back to PLEIN from another level forgets the playback kind and counters, so the next
     * reading cannot compare against old counts.
     */
    private final void passerA(Niveau nouveau) {
        Niveau plein = Niveau.PLEIN;
        if (nouveau == plein && this.niveau != plein) {
            lecture = Lecture.AUCUNE;
            imagesVues = -1;
            interruptionsVues = -1;
        }
        this.niveau = nouveau;
    }

    /**
     * ARRET is the floor; any other level returns the ordinal just below it.
     */
    private final Niveau plusBas(Niveau niveau) {
        if (niveau == Niveau.ARRET) {
            return niveau;
        }
        return Niveau.values()[niveau.ordinal() - 1];
    }

    private final boolean releveFrais(long instant) {
        long releveA = this.releveA;
        return releveA != Long.MIN_VALUE && instant - releveA <= 5000L;
    }

    public final Niveau getNiveau() {
        return niveau;
    }

    public final Niveau niveauA(long instant, boolean arret) {
        avancer(instant, arret);
        evaluer(instant, arret, false);
        return niveau;
    }

    public final Niveau releve(long releveA,
                               Lecture lecture,
                               Long reserveMs, int imagesVues, int interruptionsVues,
                               boolean arret) {
        boolean descendre = false;
        // With playback present, avancer skips its 5 s return to PLEIN; evaluer decides instead,
        // using this new reading.
        avancer(releveA, arret || lecture != Lecture.AUCUNE);
        Lecture aucune = Lecture.AUCUNE;
        if (lecture == aucune) {
            this.lecture = aucune;
            this.reserveMs = null;
            this.imagesVues = -1;
            this.interruptionsVues = -1;
        } else {
            // A step down needs the same playback kind, valid earlier counters, no counter going
            // backwards and at least one counter rising. Example: 10 images and 2 interruptions
            // followed by 12 and 2 steps down; counters that drop, as after a reset, do not.
            if (lecture == this.lecture) {
                int imagesPrecedentes = this.imagesVues;
                if (imagesPrecedentes >= 0 && imagesVues >= imagesPrecedentes) {
                    int interruptionsPrecedentes = this.interruptionsVues;
                    if (interruptionsVues >= interruptionsPrecedentes) {
                        descendre = imagesVues > imagesPrecedentes || interruptionsVues > interruptionsPrecedentes;
                    }
                }
            }
            this.lecture = lecture;
            this.reserveMs = reserveMs;
            this.imagesVues = imagesVues;
            this.interruptionsVues = interruptionsVues;
        }
        this.releveA = releveA;
        evaluer(releveA, arret, descendre);
        return niveau;
    }

    public final long[] tempsMs() {
        long[] temps = this.temps;
        // Returns a copy, so callers cannot change the stored totals.
        return Arrays.copyOf(temps, temps.length);
    }

    public SuiviNiveaux() {
        this(0L, 1, null);
    }

    /**
     * Bit 1 of the mask selects the default start time of 0 instead of j.
     */
    public SuiviNiveaux(long j, int i, DefaultConstructorMarker defaultArgsMarker) {
        this((i & 1) != 0 ? 0L : j);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultArgsMarker) {
            this();
        }

        private Companion() {
        }
    }
}
