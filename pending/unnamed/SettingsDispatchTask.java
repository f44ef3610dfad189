/*
 * Bundles a numeric kind with up to three captured objects so that one call to invoke can later
 * run one of about thirty settings, catalog, backup, cast, guide and phone-page actions. A
 * constructor fixes the kind and the slots, and invoke switches on the kind, casts each slot to
 * the type that action expects and returns that action's result unchanged. Every slot layout must
 * match its kind, because a wrong pairing fails only at the cast inside invoke.
 */
package unnamed;

import android.app.Activity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavolix.app.backup.BackupEtat;
import com.quavolix.app.backup.BackupFlow;
import com.quavolix.app.cast.CastEnvoi;
import com.quavolix.app.cast.CastEnvoi$tic$1;
import com.quavolix.app.cast.DemandesVod;
import com.quavolix.app.catalog.CatalogCounts;
import com.quavolix.app.catalog.CatalogItem;
import com.quavolix.app.catalog.CatalogStore;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.data.ProfileStore;
import com.quavolix.app.epg.EpgGuideProgram;
import com.quavolix.app.epg.EpgPage;
import com.quavolix.app.epg.EpgPageApercuKt;
import com.quavolix.app.epgcore.ChaineGuide;
import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.epgcore.GuidesAVerifierKt;
import com.quavolix.app.epgcore.PropositionGuide;
import com.quavolix.app.film.FilmSynchronizer;
import com.quavolix.app.fournisseur.EffaceurAndroid;
import com.quavolix.app.parental.ParentalLock;
import com.quavolix.app.profils.Profil;
import com.quavolix.app.profils.ProfilsGestion;
import com.quavolix.app.series.SeriesRepository;
import com.quavolix.app.synchroimageson.LignesSynchroImageSon;
import com.quavolix.app.synchroimageson.SynchroImageSon;
import com.quavolix.app.telephone.Donnees;
import com.quavolix.app.telephone.demarrage.MenageTelephone;
import com.quavolix.app.telephone.demarrage.MiseAJourTelephone;
import com.quavolix.app.telephone.demarrage.PageAttente;
import com.quavolix.app.telephone.pages.PageAccueil;
import com.quavolix.app.telephone.pages.plus.PageActeur;
import com.quavolix.app.telephone.reglages.PageAbonnements;
import com.quavolix.app.ui.common.TopCropImageView;
import com.quavolix.app.ui.guides.FicheMesChainesGuidesKt;
import com.quavolix.app.ui.guides.PageMesChainesGuides;
import com.quavolix.app.ui.marvin.historique.HistoriqueLignesKt;
import com.quavolix.app.ui.marvin.historique.HistoriqueMarvinPage;
import com.quavolix.app.ui.marvin.historique.LigneHisto;
import com.quavolix.app.ui.marvin.historique.RegleHistorique;
import com.quavolix.app.ui.recherche.ActionsEmission;
import com.quavolix.app.ui.search.ActorPage;
import com.quavolix.app.ui.settings.ActionStatus;
import com.quavolix.app.ui.settings.FamilleKt;
import com.quavolix.app.ui.settings.GuideReglagesKt;
import com.quavolix.app.ui.settings.OrganizationMenu;
import com.quavolix.app.ui.settings.SettingsPage;

import java.util.List;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class SettingsDispatchTask implements Function0 {
    /**
     * Selects the switch branch in invoke; it is never changed after construction.
     */
    public final byte kind;
    /**
     * Holds the object each action treats as its receiver or first argument; its expected type
     * depends on kind.
     */
    public final Object first;
    /**
     * Holds the second captured argument; the cast applied to it in invoke depends on kind.
     */
    public final Object second;
    /**
     * Holds the third captured argument, a String for the kinds built through the String
     * constructor.
     */
    public final Object third;

    /**
     * Fixes kind 17 and places the arguments in the slots that case 17 reads back: the page in
     * third, the list in second and the status in first.
     */
    public SettingsDispatchTask(SettingsPage settingsPage, List list, ActionStatus actionStatus) {
        this.kind = (byte) 17;
        this.third = settingsPage;
        this.second = list;
        this.first = actionStatus;
    }

    /**
     * Reads the slots into locals and forwards them to the action chosen by kind, returning
     * whatever it returns as an Object; a slot holding the wrong type throws ClassCastException
     * here, not at construction.
     */
    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte kind = this.kind;
        Object second = this.second;
        Object third = this.third;
        Object first = this.first;
        switch (kind) {
            case 0:
                // Kinds 0 and 1 both target ActionStatus, but they read the String from third and
                // the progress or level value from second.
                return ActionStatus.updateProgress((ActionStatus) first, (String) third, (Float) second);
            case 1:
                return ActionStatus.updateLevel((ActionStatus) first, (ActionStatus.Level) second, (String) third);
            case 2:
                return ActionsEmission.refreshEmission((ActionsEmission) first, (CatalogStore) third, (EpgManager) second);
            case 3:
                return ActorPage.loadPhoto((String) third, (ActorPage) first, (TopCropImageView) second);
            case 4:
                return BackupFlow.runWithCallback((BackupFlow) first, third, (Function1) second);
            case 5:
                return BackupFlow.runWithFlag((BackupFlow) first, third, (BoolBox) second);
            case 6:
                return BackupFlow.showStatus((BackupFlow) first, (TextView) third, (ContextHolder) second);
            case 7:
                return BackupFlow.applyState((BackupFlow) first, third, (BackupEtat) second);
            case 8:
                return CastEnvoi.sendItem((CastEnvoi) first, (Function1) third, (CatalogItem) second);
            case 9:
                return CastEnvoi$tic$1.tick((CastEnvoi$tic$1) first, (CastEnvoi) third, (Function0) second);
            case 10:
                // Unlike most cases, the receiver-like object sits in first, the episode in second
                // and the String in third.
                return DemandesVod.requestEpisode((DemandesVod.Serie) first, (SeriesRepository.Episode) second, (String) third);
            case 11:
                return EffaceurAndroid.eraseEntry((Function1) first, (EffaceurAndroid) second, (String) third);
            case 12:
                return EpgPageApercuKt.openPreview((EpgPage) first, (CatalogItem) third, (EpgGuideProgram) second);
            case 13:
                return FamilleKt.checkParentalCode((ParentalLock) first, (SettingsPage) second, (String) third);
            case 14:
                return FamilleKt.selectProfile((ProfilsGestion) first, (SettingsPage) third, (Profil) second);
            case 15:
                return FicheMesChainesGuidesKt.applyProposal((PageMesChainesGuides) first, (ChaineGuide) third, (PropositionGuide) second);
            case 16:
                return FilmSynchronizer.syncFilm((FilmSynchronizer) first, (String) third, (Function1) second);
            case 17:
                // Pairs with the first constructor, which stores the arguments in exactly this
                // third, second, first order.
                return GuideReglagesKt.applyGuides((SettingsPage) third, (List) second, (ActionStatus) first);
            case 18:
                return GuidesAVerifierKt.verifyGuides((Function1) first, (EpgManager) third, (ConnectionProfile) second);
            case 19:
                return HistoriqueLignesKt.onRuleButton((HistoriqueMarvinPage) first, (RegleHistorique.Bouton) third, (LigneHisto) second);
            case 20:
                return LignesSynchroImageSon.openSyncSetting((Function0) first, (SynchroImageSon) third, (Activity) second);
            case 21:
                return MenageTelephone.reportProgress((MenageTelephone) first, (String) third, (Integer) second);
            case 22:
                return MenageTelephone.cleanEntry((MenageTelephone) first, (String) third, (Function1) second);
            case 23:
                return MiseAJourTelephone.showWaitPage((MiseAJourTelephone) first, (PageAttente) third, (Function0) second);
            case 24:
                return MiseAJourTelephone.applyCounts((MiseAJourTelephone) first, (CatalogCounts) third, (Function0) second);
            case 25:
                return OrganizationMenu.openForProfile((Activity) first, (ConnectionProfile) third, (Function0) second);
            case 26:
                return PageAbonnements.selectProvider((PageAbonnements) first, (ConnectionProfile) third, (ProfileStore.ProviderEntry) second);
            case 27:
                return PageAccueil.openItem((CatalogItem) first, (CatalogItem) third, (PageAccueil) second);
            case 28:
                return PageActeur.fillList((PageActeur) first, (LinearLayout) third, (List) second);
            // Takes kind 29 and also any other byte value not listed above, including negative
            // ones, so an unexpected kind always runs fillData and never throws for lack of a
            // case.
            default:
                return PageActeur.fillData((PageActeur) first, (Donnees) third, (LinearLayout) second);
        }
    }

    /**
     * Stores the arguments in declaration order, with the String always in third, for kinds whose
     * third slot is cast to String.
     */
    public SettingsDispatchTask(byte b, Object obj, Object other, String str) {
        this.kind = b;
        this.first = obj;
        this.second = other;
        this.third = str;
    }

    /**
     * The middle argument goes to third and the last to second, so callers must pass values in
     * first, third, second order; swapping them gives a ClassCastException in invoke.
     */
    public SettingsDispatchTask(Object obj, Object other, Object last, byte b) {
        this.kind = b;
        this.first = obj;
        this.third = other;
        this.second = last;
    }

    /**
     * Fixes kind 3 and places the String, page and image view where case 3 reads them back.
     */
    public SettingsDispatchTask(String str, ActorPage actorPage, TopCropImageView topCropImageView) {
        this.kind = (byte) 3;
        this.first = actorPage;
        this.second = topCropImageView;
        this.third = str;
    }
}
