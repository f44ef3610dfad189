/*
 * Packs many argument-free calls into one Function0 class. The byte which, chosen at construction,
 * selects which static getter invoke calls, and the result is returned as an Object. Values 0 to
 * 28 each map to their own call. Every other value, including negative bytes, ends in
 * MesureStockage.libelleChaines. Cases 16 onward all read MesureStockage label getters, so adding
 * or moving a label means changing both the case here and the number callers pass.
 */
package unnamed;

import com.quavolix.app.MainActivity;
import com.quavolix.app.epgcore.MesChainesGuidesAnalyseKt;
import com.quavolix.app.epgcore.internal.MenageAncienGuide;
import com.quavolix.app.licence.LicenceApi;
import com.quavolix.app.loading.LoadingController;
import com.quavolix.app.lofareplay.LofaReplayLecteur;
import com.quavolix.app.maintenance.MediaCatalogBridge;
import com.quavolix.app.metadata.LimiteEtapeTmdb;
import com.quavolix.app.stockage.MesureStockage;
import com.quavolix.app.ui.guides.LignePays;
import com.quavolix.app.ui.marvin.MarvinVues;
import com.quavolix.app.ui.scene.MascotteTele;
import com.quavolix.app.ui.search.MediaTileGrid;
import com.quavolix.app.ui.settings.LignesCartesKt;
import com.quavolix.app.ui.settings.LignesRubriquesKt;
import kotlin.jvm.functions.Function0;

public final class ProviderDispatcher implements Function0 {

    /**
     * No range check is made; an out-of-range value does not fail but falls through to the default
     * case.
     */
    public ProviderDispatcher(byte which) {
        this.which = which;
    }

    @Override
    public final Object invoke() {
        // Dispatch is by number, so renumbering a case changes what every instance built with that
        // number returns.
        switch (this.which) {
            case 0:
                return LicenceApi.getClient();
            case 1:
                return LignePays.alwaysTrue();
            case 2:
                return LignesCartesKt.currentLanguage();
            case 3:
                return LignesRubriquesKt.getBoldText();
            case 4:
                return LimiteEtapeTmdb.maintenantMs();
            case 5:
                return LoadingController.isSyncActive();
            case 6:
                return LofaReplayLecteur.horlogeMaintenant();
            case 7:
                return LofaReplayLecteur.rienAFaire();
            case 8:
                return MainActivity.isPlaybackReserved();
            case 9:
                return MainActivity.ignorePastilleTap();
            case 10:
                return MarvinVues.caseFondColor();
            case 11:
                return MascotteTele.zeroTime();
            case 12:
                return MediaCatalogBridge.defaultValue();
            case 13:
                return MediaTileGrid.noTopUpAction();
            case 14:
                return MenageAncienGuide.unitResult();
            case 15:
                return MesChainesGuidesAnalyseKt.isGuideSyncDisabled();
            case 16:
                return MesureStockage.libelleProgrammesGuide();
            case 17:
                return MesureStockage.libelleFilms();
            case 18:
                return MesureStockage.libelleSeries();
            case 19:
                return MesureStockage.libelleSaisons();
            case 20:
                return MesureStockage.libelleEpisodes();
            case 21:
                return MesureStockage.libelleEpisodesTmdb();
            case 22:
                return MesureStockage.libelleActeurs();
            case 23:
                return MesureStockage.libelleActeursFilms();
            case 24:
                return MesureStockage.libellePhotosActeurs();
            case 25:
                return MesureStockage.libelleGuideChaines();
            case 26:
                return MesureStockage.libelleProgrammesRecus();
            case 27:
                return MesureStockage.libelleLiensGuides();
            case 28:
                return MesureStockage.libelleListeTvCopie();
            // Example: which 28 returns libelleListeTvCopie above, while 29 or -1 lands here.
            default:
                return MesureStockage.libelleChaines();
        }
    }

    /**
     * Final, so a given instance always dispatches to the same call.
     */
    public final byte which;
}
