/*
 * The rule that decides, at each catch-up tick, whether to continue, stop at the target or give
 * up. evaluer first checks whether the target is reached, then whether the residual buffer is
 * below 3000 ms, then how much lost frames grew within a sliding 2000 ms window kept in mesures.
 * demarrer clears that window and is called at the start of each catch-up so earlier measures do
 * not count.
 */
package com.quavolix.app.lofareplay;

import kotlin.collections.ArrayDeque;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

public final class RattrapageSaut {

    private final ArrayDeque<Mesure> mesures = new ArrayDeque<>();

    public static final Companion Companion = new Companion(null);

    public static final long ECART_MINI_MS = 20000;

    public static final long RESERVE_MINI_MS = 3000;

    public static final int IMAGES_MAX = 10;

    public static final long FENETRE_IMAGES_MS = 2000;

    public final void demarrer() {
        this.mesures.clear();
    }

    public enum Decision {
        CONTINUER,
        ATTEINT,
        ABANDON_RESERVE,
        ABANDON_IMAGES;

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }

    public final Decision evaluer(long tMs, long positionMs, long cibleMs, long residuMs, int imagesPerdues) {
        // Reaching the target takes priority, even when the buffer is low.
        if (positionMs >= cibleMs) {
            return Decision.ATTEINT;
        }
        if (residuMs < RESERVE_MINI_MS) {
            return Decision.ABANDON_RESERVE;
        }
        this.mesures.addLast(new Mesure(tMs, imagesPerdues));
        // Ne garde que les mesures de la dernière fenêtre
        while (this.mesures.size() > 1 && tMs - this.mesures.first().getTMs() > FENETRE_IMAGES_MS) {
            this.mesures.removeFirst();
        }
        // The growth is measured against the oldest measure kept. Counts of 5 at 1000 ms and 16 at
        // 2500 ms give 11, which abandons; a growth of exactly 10 continues. On the first call the
        // growth is 0.
        if (imagesPerdues - this.mesures.first().getImagesPerdues() > IMAGES_MAX) {
            return Decision.ABANDON_IMAGES;
        }
        return Decision.CONTINUER;
    }

    public static final class Mesure {
        private final int imagesPerdues;
        private final long tMs;

        public final long getTMs() {
            return this.tMs;
        }

        public final int getImagesPerdues() {
            return this.imagesPerdues;
        }

        public Mesure(long tMs, int imagesPerdues) {
            this.tMs = tMs;
            this.imagesPerdues = imagesPerdues;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean necessaire(long ecartMs) {
            return ecartMs > RattrapageSaut.ECART_MINI_MS;
        }
    }
}
