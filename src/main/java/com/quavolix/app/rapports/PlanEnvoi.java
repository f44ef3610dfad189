/*
 * Decides from the queue and its pauses whether to send a batch now or how long to wait. Reports
 * whose type is paused are set aside. The rest are ready once past pasAvant, or always in burst
 * mode, and are sorted by instant, with non-INFO reports sent before any INFO. With nothing ready,
 * the wait runs to the earliest pasAvant or pause end.
 */
package com.quavolix.app.rapports;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.IterableUtils;
import unnamed.MathUtils;

public final class PlanEnvoi {
    public static final PlanEnvoi INSTANCE = new PlanEnvoi();
    /**
     * Upper bound of every wait; decider uses the same 600000 ms as a literal.
     */
    public static final long VEILLE_MAX_MS = 600_000;
    public static final long ECART_MINI_MS = 3000;

    private PlanEnvoi() {
    }

    public final Decision decider(List<Rapport> file, Map<TypeRapport, Long> pausesParType, long maintenant, boolean rafales, long quotaReseauPauseJusquaMs) {
        // A network quota pause blocks everything. The wait is clamped to 1..600000 ms, so a long
        // pause is rechecked every ten minutes.
        if (maintenant < quotaReseauPauseJusquaMs) {
            return new Decision.Attendre(MathUtils.clamp(quotaReseauPauseJusquaMs - maintenant, 1L, 600_000L));
        }
        List<Rapport> horsPause = new ArrayList<>();
        for (Rapport r : file) {
            Long pause = pausesParType.get(r.getType());
            // A type with no pause entry counts as 0, meaning it is not paused.
            if ((pause != null ? pause.longValue() : 0L) <= maintenant) horsPause.add(r);
        }
        List<Rapport> prets = new ArrayList<>();
        for (Rapport r : horsPause) {
            if (rafales || r.getPasAvantMs() <= maintenant) prets.add(r);
        }
        Iterable<Rapport> triees = CollectionUtils.sortedWith(prets, new RapportsParInstant<>());
        List<Rapport> graves = new ArrayList<>();
        for (Rapport r : triees) {
            if (r.getType() != TypeRapport.INFO) {
                graves.add(r);
            }
        }
        // Batches hold at most 20 reports. INFO reports go only when no error or crash is ready,
        // so they cannot delay serious ones.
        if (!graves.isEmpty()) {
            return new Decision.Envoyer(CollectionUtils.take(graves, 20));
        }
        List<Rapport> infos = new ArrayList<>();
        for (Rapport r : triees) {
            if (r.getType() == TypeRapport.INFO) {
                infos.add(r);
            }
        }
        if (!infos.isEmpty()) {
            return new Decision.Envoyer(CollectionUtils.take(infos, 20));
        }
        List<Long> echeances = new ArrayList<>(IterableUtils.collectionSizeOrDefault(horsPause, 10));
        for (Rapport r : horsPause) {
            echeances.add(r.getPasAvantMs());
        }
        List<Long> pausesActives = new ArrayList<>();
        for (Rapport r : file) {
            Long pause = pausesParType.get(r.getType());
            if (pause != null && pause.longValue() > maintenant) {
                pausesActives.add(pause);
            }
        }
        // Example: with now at 1000, one unpaused report with pasAvant 4000 and no active pause,
        // the result is Attendre(3000); an empty queue gives the full 600000 ms.
        Long prochaine = CollectionUtils.minOrNull(CollectionUtils.plus(echeances, pausesActives));
        if (prochaine != null) {
            long pv = prochaine.longValue();
            return new Decision.Attendre(MathUtils.clamp(pv - maintenant, 1L, 600_000L));
        } else {
            return new Decision.Attendre(600_000L);
        }
    }

    /**
     * Closed result type: Envoyer carries the batch to send and Attendre carries the delay in ms.
     */
    public abstract static class Decision {
        private Decision() {
        }

        public static final class Envoyer extends Decision {
            private final List<Rapport> lot;

            public Envoyer(List<Rapport> lot) {
                super(null);
                this.lot = lot;
            }

            public final List<Rapport> getLot() {
                return this.lot;
            }
        }

        public static final class Attendre extends Decision {
            private final long ms;

            public Attendre(long ms) {
                super(null);
                this.ms = ms;
            }

            public final long getMs() {
                return this.ms;
            }
        }

        public Decision(DefaultConstructorMarker marker) {
            this();
        }
    }
}
