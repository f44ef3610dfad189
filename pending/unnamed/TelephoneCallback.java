/*
 * One Function1 class in which the byte kind chooses the action invoke runs, passing the
 * captured frame and the argument cast to the type that action takes. Kind 0 runs
 * CadreTelephone.choisirRubrique, 1 runs ChoixAbonnement.choisirElement, 2 and 3 run the
 * PageFicheFilm methods, and 4 runs PageFicheSerie.ouvrirFicheSerie.
 */
package unnamed;

import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.cadre.RegleChoix;
import com.quavolix.app.telephone.cadre.RegleNavigation;
import com.quavolix.app.telephone.pages.fiches.PageFicheFilm;
import com.quavolix.app.telephone.pages.fiches.PageFicheSerie;
import com.quavolix.app.telephone.reglages.ChoixAbonnement;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class TelephoneCallback implements Function1 {

    public final byte kind;
    public final CadreTelephone frame;

    public TelephoneCallback(CadreTelephone fragment, byte kind) {
       this.kind = kind;
       this.frame = fragment;
    }

    /**
     * An argument of the wrong type for the kind throws ClassCastException, and every kind above 4
     * reaches actionsFicheSerie.
     */
    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return CadreTelephone.choisirRubrique(this.frame, (RegleNavigation.Rubrique)obj);
            case 1:
                return ChoixAbonnement.choisirElement(this.frame, (RegleChoix.Element)obj);
            case 2:
                return PageFicheFilm.ouvrirFicheFilm(this.frame, (Function0)obj);
            case 3:
                return PageFicheFilm.actionsFicheFilm(this.frame, (Function0)obj);
            case 4:
                return PageFicheSerie.ouvrirFicheSerie(this.frame, (Function0)obj);
            default:
                return PageFicheSerie.actionsFicheSerie(this.frame, (Function0)obj);
        }
    }
}
