/*
 * Captures a LecteurDirect, a CatalogItem and an int position as a no-argument Kotlin function.
 * Calling invoke runs one of two static LecteurDirect methods, chosen by a kind byte that only the
 * constructor's argument order fixes.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.telephone.lecture.LecteurDirect;
import kotlin.jvm.functions.Function0;

/**
 * Fonction capturant le lecteur, l'item et la position pour les rappels de LecteurDirect.
 */
public final class LecteurDirectTask implements Function0 {
    public final /* synthetic */ byte kind;
    public final /* synthetic */ int getPosition;
    public final /* synthetic */ CatalogItem item;
    public final /* synthetic */ LecteurDirect lecteur;

    public /* synthetic */ LecteurDirectTask(int n, LecteurDirect lecteurDirect, CatalogItem catalogItem) {
        this.kind = 1;
        this.getPosition = n;
        this.lecteur = lecteurDirect;
        this.item = catalogItem;
    }

    @Override
    public final Object invoke() {
        int n = this.getPosition;
        // Kind 0 comes from the constructor that takes the lecteur first and calls lancerItem. Any
        // other value, which the int-first constructor sets to 1, calls jouerSiCourant.
        switch (this.kind) {
            case 0:
                return LecteurDirect.lancerItem(n, this.lecteur, this.item);
            default:
                return LecteurDirect.jouerSiCourant(n, this.lecteur, this.item);
        }
    }

    public /* synthetic */ LecteurDirectTask(LecteurDirect lecteurDirect, CatalogItem catalogItem, int n) {
        this.kind = 0;
        this.lecteur = lecteurDirect;
        this.item = catalogItem;
        this.getPosition = n;
    }
}
