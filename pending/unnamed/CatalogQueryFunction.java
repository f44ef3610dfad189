/*
 * One-argument callback holding two strings. Kind 0 passes a SQLiteDatabase argument, with the
 * strings, to CatalogStore.cancelSyncTransaction. Any other kind checks a CatalogItem against the
 * strings through ReplayRepository.matchesArchiveItem. The argument is cast according to kind, so
 * callers must pass the matching type.
 */
package unnamed;

import android.database.sqlite.SQLiteDatabase;

import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.lofareplay.ReplayRepository;
import kotlin.jvm.functions.Function1;

public final class CatalogQueryFunction implements Function1 {
    public final byte kind;
    public final String arg1;
    public final String arg2;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return CatalogStore.cancelSyncTransaction((SQLiteDatabase) obj, this.arg1, this.arg2);
            default:
                return ReplayRepository.matchesArchiveItem(this.arg1, this.arg2, (CatalogItem) obj);
        }
    }

    public CatalogQueryFunction(String str, String str2, byte b) {
        this.kind = b;
        this.arg1 = str;
        this.arg2 = str2;
    }
}
