/*
 * Holds up to five arguments and a kind code, and when invoked as a Function0 calls one of
 * thirteen static helpers with those arguments cast to the types that helper needs. The
 * constructors differ only in the declared types and positions of their parameters, so each one
 * writes its values into arg1 to arg5 in its own order. invoke then reads the fields in the order
 * of the chosen call, not the constructor's order. Nothing is cast at construction, so a wrong
 * argument type surfaces only when invoke runs.
 */
package unnamed;

import android.app.Activity;
import android.widget.EditText;

import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.catalog.CatalogKind;
import com.quavolix.app.data.ProfileStore;
import com.quavolix.app.download.ResumableDownload;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.epgcore.EpgManagerChoixKt;
import com.quavolix.app.epgcore.internal.EpgImporter;
import com.quavolix.app.epgcore.internal.PrechargementPaysKt;
import com.quavolix.app.famille.TempsEcranStore;
import com.quavolix.app.fiche.RappelsCompletement;
import com.quavolix.app.fiche.SourceFicheFilmBase;
import com.quavolix.app.fiche.SourceFicheSerieBase;
import com.quavolix.app.film.FilmDetailsOnDemand;
import com.quavolix.app.opensubtitles.OpenSubtitlesDialogs;
import com.quavolix.app.opensubtitles.OpenSubtitlesSettings;
import com.quavolix.app.parental.ParentalLock;
import com.quavolix.app.profils.Profil;
import com.quavolix.app.recherche.ConstructionIndex;
import com.quavolix.app.series.SeriesDetailsOnDemand;
import com.quavolix.app.telephone.Donnees;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.pages.PageTv;
import com.quavolix.app.telephone.pages.plus.PageFavoris;
import com.quavolix.app.telephone.pages.plus.PageHistorique;
import com.quavolix.app.telephone.reglages.PageAbonnements;
import com.quavolix.app.ui.settings.LigneLueEnFondKt;
import com.quavolix.app.ui.settings.SettingsPage;
import com.quavolix.app.ui.settings.TempsEcranReglagesKt;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import kotlin.jvm.functions.Function0;

public final class DeferredCall2 implements Function0 {
    /**
     * Generic argument slots; the digit in each name does not give its position in the target
     * call, e.g. arg4 is the first argument for kind 0 and arg1 is first for kind 5.
     */
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;
    public final Object arg4;
    public final Object arg5;
    // Selects which call invoke() performs with the stored arguments
    public final byte kind;

    public DeferredCall2(Object arg4, Object arg1, Object arg2, Object arg3, Object arg5, byte kind) {
        this.kind = kind;
        this.arg4 = arg4;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg5 = arg5;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return ConstructionIndex.reconcileSourcesLot((List) this.arg4, (HashMap) this.arg1, (ConstructionIndex) this.arg2, (String) this.arg3, (CatalogKind) this.arg5);
            // Kind 1 passes arg3 before arg2, the reverse of their field order.
            case 1:
                return EpgManagerChoixKt.appliquerGuideMaintenant((EpgManager) this.arg4, (Function0) this.arg1, (String) this.arg3, (String) this.arg2, (EpgManager.GuideEssai) this.arg5);
            case 2:
                return LigneLueEnFondKt.runBackgroundTask((Function0) this.arg4, (String) this.arg3, (String) this.arg1, (Function0) this.arg2, (SettingsPage) this.arg5);
            case 3:
                return OpenSubtitlesDialogs.saveKeyAction((EditText) this.arg4, (OpenSubtitlesSettings) this.arg1, (Activity) this.arg2, (ContextHolder) this.arg3, (Function0) this.arg5);
            case 4:
                return PageAbonnements.saveProvider((PageAbonnements) this.arg4, (ProfileStore.ProviderEntry) this.arg1, (String) this.arg3, (String) this.arg2, (String) this.arg5);
            case 5:
                return PageFavoris.showSections((PageFavoris) this.arg1, (List) this.arg4, (List) this.arg2, (List) this.arg3, (Donnees) this.arg5);
            case 6:
                return PageHistorique.remplirListes((PageHistorique) this.arg1, (List) this.arg4, (List) this.arg2, (List) this.arg3, (Donnees) this.arg5);
            case 7:
                return PageTv.refreshPrograms((PageTv) this.arg1, (CadreTelephone) this.arg2, (Donnees) this.arg3, (List) this.arg4, (List) this.arg5);
            case 8:
                return PageTv.prepareCast((Donnees) this.arg1, (List) this.arg4, (CastEnvoi) this.arg2, (CatalogItem) this.arg3, (PageTv) this.arg5);
            case 9:
                return PrechargementPaysKt.lancerPrechargement((EpgImporter) this.arg4, (CountDownLatch) this.arg1, (SearchClickAction) this.arg2, (TripleCallback) this.arg3, (ResumableDownload) this.arg5);
            case 10:
                return SourceFicheFilmBase.loadCompletion((SourceFicheFilmBase) this.arg4, (String) this.arg3, (FilmDetailsOnDemand.Plan) this.arg1, (Function0) this.arg2, (RappelsCompletement) this.arg5);
            case 11:
                return SourceFicheSerieBase.chargerCompletement((SourceFicheSerieBase) this.arg4, (String) this.arg3, (SeriesDetailsOnDemand.Plan) this.arg1, (Function0) this.arg2, (RappelsCompletement) this.arg5);
            default:
                return TempsEcranReglagesKt.pickEndTimeWithPin((ParentalLock) this.arg4, (SettingsPage) this.arg1, (String) this.arg3, (TempsEcranStore) this.arg2, (Profil) this.arg5);
        }
    }

    /**
     * Takes the third value as a String into arg3, so positional order matches calls like kind 4:
     * new DeferredCall2(p, e, "x", "y", "z", 4) stores arg3 = "x" and arg2 = "y", and invoke calls
     * saveProvider(p, e, "x", "y", "z").
     */
    public DeferredCall2(Object arg4, Object arg1, String arg3, Object arg2, Object arg5, byte kind) {
        this.kind = kind;
        this.arg4 = arg4;
        this.arg1 = arg1;
        this.arg3 = arg3;
        this.arg2 = arg2;
        this.arg5 = arg5;
    }

    /**
     * Keeps a Function0 in arg2, as kinds 2, 10 and 11 need; the first value lands in arg4 and the
     * String in arg3.
     */
    public DeferredCall2(Object arg4, String arg3, Object arg1, Function0 arg2, Object arg5, byte kind) {
        this.kind = kind;
        this.arg4 = arg4;
        this.arg3 = arg3;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg5 = arg5;
    }

    /**
     * Puts the first value in arg1 and the list in arg4, matching kinds 5 and 6, where the owning
     * page comes first and a list second.
     */
    public DeferredCall2(Object arg1, List arg4, Object arg2, Object arg3, Object arg5, byte kind) {
        this.kind = kind;
        this.arg1 = arg1;
        this.arg4 = arg4;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg5 = arg5;
    }

    /**
     * Fixes kind 7 and stores the arguments in the exact order PageTv.refreshPrograms takes them.
     */
    public DeferredCall2(PageTv arg1, CadreTelephone arg2, Donnees arg3, List arg4, List arg5) {
        this.kind = 7;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
        this.arg4 = arg4;
        this.arg5 = arg5;
    }
}
