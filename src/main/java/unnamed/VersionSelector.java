/*
 * Key of a channel version when choosing among versions: its external id.
 */
package unnamed;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.ui.tv.ChangementVersionTv;

import kotlin.jvm.functions.Function1;

public final class VersionSelector implements Function1 {
    public final byte kind;

    public VersionSelector(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object version) {
        return ChangementVersionTv.externalId((CatalogItem) version);
    }
}
