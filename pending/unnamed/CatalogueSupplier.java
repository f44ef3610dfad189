/*
 * Supplies one list from a CatalogueTelecommande: kind 0 returns filmsOf, and any other kind
 * returns seriesOf. The list is obtained again on every invoke() call.
 */
package unnamed;

import com.quavolix.app.telecommande.CatalogueTelecommande;
import kotlin.jvm.functions.Function0;

public final class CatalogueSupplier implements Function0 {
    public final byte kind;
    public final CatalogueTelecommande catalogue;

    public CatalogueSupplier(final CatalogueTelecommande catalogueTelecommande, byte kind) {
        this.kind = kind;
        this.catalogue = catalogueTelecommande;
    }

    @Override
    public final Object invoke() {
        switch(this.kind) {
            case 0: {
                return CatalogueTelecommande.filmsOf(this.catalogue);
            }
            default: {
                return CatalogueTelecommande.seriesOf(this.catalogue);
            }
        }
    }
}
