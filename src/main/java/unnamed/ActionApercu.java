package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.marvin.tv.ApercuTvMarvinKt;
import com.quavolix.app.ui.marvin.tv.HabillageTvMarvin;

import java.util.List;

import kotlin.jvm.functions.Function1;

/** Hands a channel guide loaded in the background to the TV preview of that channel. */
public final class ActionApercu implements Function1<List, Object> {
    private final HabillageTvMarvin habillage;
    private final CatalogItem chaine;

    public ActionApercu(HabillageTvMarvin habillage, CatalogItem chaine, byte kind) {
        this.habillage = habillage;
        this.chaine = chaine;
    }

    @Override
    public Object invoke(List guide) {
        return ApercuTvMarvinKt.appliquerGuide(habillage, chaine, guide);
    }
}
