/*
 * Work-thread step of the guide preparation line: reads where the preparation stands, then posts
 * its display.
 */
package unnamed;

import com.quavolix.app.ui.common.TourPreparationGuide;
import com.quavolix.app.ui.common.SuiviPreparation;

/**
 * Carries the five objects the preparation read needs and, when run, passes them unchanged to
 * TourPreparationGuide.lirePreparation; the kind byte is stored but not read here.
 */
public final class TestGuideTask implements Runnable {
    public final TourPreparationGuide tour;
    public final SuiviPreparation preparation;
    public final ContextHolder vue;
    public final BoolBox avait;
    public final ContextHolder texte;
    public final byte kind;

    public TestGuideTask(TourPreparationGuide tour, SuiviPreparation preparation, ContextHolder vue, BoolBox avait, ContextHolder texte, byte kind) {
        this.tour = tour;
        this.preparation = preparation;
        this.vue = vue;
        this.avait = avait;
        this.texte = texte;
        this.kind = kind;
    }

    @Override
    public void run() {
        // This single static call is the whole task, so the read runs on whichever thread executes
        // this runnable.
        TourPreparationGuide.lirePreparation(tour, preparation, vue, avait, texte);
    }
}
