/*
 * Frames reach image under the object lock. Once conclure produces a result, it is published
 * through the volatile resultat and later frames are ignored until raz. A timestamp that goes
 * backwards restarts the whole measure and drops the gaps gathered so far. A repeated timestamp is
 * accepted but adds no gap. conclure only looks at the list of gaps it is given.
 */
package com.quavolix.app.lecturecommune.cadence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import unnamed.ArrayUtils;
import unnamed.CollectionUtils;
import kotlin.jvm.internal.DefaultConstructorMarker;

/*
  Mesure de cadence du flux video a partir des pts reels.

  On ecarte la premiere seconde (ECARTEE_US), puis on releve les ecarts entre
  images successives ; apres MESURE_US de releve, on retient la cadence standard
  la plus proche de l'ecart median, "mesuree", si au moins la moitie des ecarts
  en sont proches.
*/
public final class MesureCadenceFlux {
    public static final Companion Companion = new Companion(null);
    public static final long ECARTEE_US = 1000000;
    public static final long MESURE_US = 3000000;
    private final ArrayList<Long> ecarts = new ArrayList<>();
    private long dernier;
    private long premier;
    private volatile CadenceStandard.Retenue resultat;

    public MesureCadenceFlux() {
        this.premier = -1L;
        this.dernier = -1L;
    }

    public final CadenceStandard.Retenue getResultat() {
        return this.resultat;
    }

    public final synchronized void image(long instantUs) {
        if (this.resultat != null) {
            return;
        }
        long precedent = this.dernier;
        // An equal timestamp passes this test but adds no gap below; a smaller one falls to the
        // else branch and restarts.
        if (this.premier >= 0 && instantUs >= precedent) {
            this.dernier = instantUs;
            if (instantUs - this.premier <= 1000000) {
                return;
            }
            // A gap is kept only when the previous frame was itself past the discarded first
            // second, so no gap straddles the boundary.
            if (precedent - this.premier >= 1000000 && instantUs > precedent) {
                this.ecarts.add(Long.valueOf(instantUs - precedent));
            }
            // 4,000,000 is ECARTEE_US plus MESURE_US. With fewer than three gaps, measuring simply
            // goes on past that point.
            if (instantUs - this.premier >= 4000000 && this.ecarts.size() >= 3) {
                this.resultat = Companion.conclure(this.ecarts);
            }
        } else {
            this.premier = instantUs;
            this.dernier = instantUs;
            this.ecarts.clear();
        }
    }

    public final synchronized void raz() {
        this.premier = -1L;
        this.dernier = -1L;
        this.ecarts.clear();
        this.resultat = null;
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final CadenceStandard.Retenue conclure(List<Long> list) {
            List triee = CollectionUtils.sorted(list);
            // Upper median: for an even count the higher of the two middle values is taken; for
            // example, sorted gaps 33000, 33333, 33400 and 41000 give 33400.
            long mediane = ((Number) triee.get(triee.size() / 2)).longValue();
            int proches = 0;
            Iterator<Long> it = list.iterator();
            while (it.hasNext()) {
                long ecart = Math.abs(it.next().longValue() - mediane);
                // A gap counts as close when it lies within a tenth of the median, using integer
                // division: a 33366 µs median allows 3336 µs.
                if (ecart <= mediane / 10) {
                    if (++proches < 0) {
                        ArrayUtils.throwCountOverflow();
                        throw null;
                    }
                }
            }
            // A non-positive median gives an unknown rate, and so do too few close gaps. With 7
            // gaps, at least 4 close ones are needed, since 4 × 2 ≥ 7.
            if (mediane <= 0 || proches * 2 < list.size()) {
                return new CadenceStandard.Retenue(null, CadenceStandard.Source.INCONNUE);
            }
            // Example: a median of 41708 µs gives 1e6 / 41708 ≈ 23.98 i/s for
            // CadenceStandard.standard. Only a non-null answer is marked MESUREE.
            Float standard = CadenceStandard.INSTANCE.standard(1000000.0f / ((float) mediane));
            return new CadenceStandard.Retenue(standard, standard == null ? CadenceStandard.Source.INCONNUE : CadenceStandard.Source.MESUREE);
        }
    }
}
