/*
 * Binds a map and a kind code into a one-argument callback. Each invocation casts the argument to
 * the type the chosen static helper expects, passes it along with the stored map, and returns that
 * helper's result.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.epgcore.internal.FusionBaseGuideKt;
import com.quavolix.app.epgcore.internal.ImportUnePasseKt;
import com.quavolix.app.lofareplay.ReplayRepositoryKt;
import com.quavolix.app.saisiemobile.FormulaireChamps;
import com.quavolix.app.sante.SanteVue;

import java.util.Map;
import kotlin.jvm.functions.Function1;
import kotlin.Pair;

public final class MapDispatchAction implements Function1 {
    public final byte kind;
    public final Map map;

    public MapDispatchAction(Map map, byte kind) {
        this.kind = kind;
        this.map = map;
    }

    @Override
    public final Object invoke(Object arg) {
        byte kind = this.kind;
        Map map = this.map;
        // Kind picks the helper: 0 is renderChamp, 1 is listOrEmpty, 2 is setForKeyOrEmpty and 3
        // is hasArchive, and any other value goes to libelle. An argument of the wrong type for
        // the kind throws ClassCastException.
        switch (kind) {
            case 0:
                return FormulaireChamps.renderChamp(map, (FormulaireChamps.Champ) arg);
            case 1:
                return FusionBaseGuideKt.listOrEmpty((String) arg, map);
            case 2:
                return ImportUnePasseKt.clesOuVide((String) arg, map);
            case 3:
                return ReplayRepositoryKt.canalRejoue(map, (CatalogItem) arg);
            default:
                return SanteVue.libelle(map, (Pair) arg);
        }
    }
}
