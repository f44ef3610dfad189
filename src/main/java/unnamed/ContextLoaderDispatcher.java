/*
 * Wraps one of ten context-based lookups or loaders as a click action, selected by a kind byte and
 * run against the stored Context when invoke is called. Results come back as Object, so the two
 * boolean device checks are boxed, and the other cases return what their factory or loader
 * returns.
 */
package unnamed;

import android.content.Context;

import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.film.FilmDetailsOnDemand;
import com.quavolix.app.history.HistoryDetailRepository;
import com.quavolix.app.licence.LicenceApi;
import com.quavolix.app.licence.LicenceApp;
import com.quavolix.app.series.SaisonsTmdbOnDemand;
import com.quavolix.app.series.SeriesDetailsOnDemand;
import com.quavolix.app.synchroimageson.ReglageSynchroImageSon;
import kotlin.jvm.functions.Function0;

public final class ContextLoaderDispatcher implements Function0 {
    public final byte kind;
    public final Context context;

    /**
     * The Context is held for as long as this object lives and is passed unchanged to each call.
     */
    public ContextLoaderDispatcher(Context context, byte b) {
        this.kind = b;
        this.context = context;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte kind = this.kind;
        Context context = this.context;
        switch (kind) {
            case 0:
                // Boxing is required because invoke returns Object; cases 0 and 1 are the only
                // ones returning a Boolean.
                return Boolean.valueOf(EpgManager.isLowEndContext(context));
            case 1:
                return Boolean.valueOf(EpgManager.isLowEndDevice(context));
            case 2:
                return FilmDetailsOnDemand.create(context);
            case 3:
                return HistoryDetailRepository.getInstance(context);
            case 4:
                return LicenceApi.INSTANCE.demanderCode(context);
            case 5:
                return LicenceApi.INSTANCE.demarrerEssai(context);
            case 6:
                return LicenceApp.INSTANCE.reverifierEtat$app(context);
            case 7:
                return ReglageSynchroImageSon.Companion.synchroTvActuelle(context);
            case 8:
                return SaisonsTmdbOnDemand.create(context);
            // Kind 9 and any unlisted byte value read the key through SeriesDetailsOnDemand.
            default:
                return SeriesDetailsOnDemand.lireCleTmdb(context);
        }
    }
}
