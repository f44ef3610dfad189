/*
 * Click action whose invoke calls one of many static settings-page helpers with the stored page
 * and returns that helper's result. One class serves many click handlers: the byte kind chosen at
 * construction picks which helper runs. Each helper lives in a different settings module, so
 * adding a handler means adding a new case and passing the new byte at the construction site.
 */
package unnamed;

import com.quavolix.app.synchroimageson.LignesSynchroImageSon;
import com.quavolix.app.ui.settings.AProposKt;
import com.quavolix.app.ui.settings.ComptesEtClesKt;
import com.quavolix.app.ui.settings.FamilleKt;
import com.quavolix.app.ui.settings.GuideReglagesKt;
import com.quavolix.app.ui.settings.GuideTvRubriqueKt;
import com.quavolix.app.ui.settings.LicenceReglagesKt;
import com.quavolix.app.ui.settings.LignesRubriquesKt;
import com.quavolix.app.ui.settings.RangementCatalogueKt;
import com.quavolix.app.ui.settings.Reglages2Kt;
import com.quavolix.app.ui.settings.ServicesEnLigneKt;
import com.quavolix.app.ui.settings.SettingsPage;
import kotlin.jvm.functions.Function0;

public final class SettingsPageAction implements Function0 {
    /**
     * Values 0 to 28 select the listed cases; any other byte, including a negative one, reaches
     * the default branch.
     */
    public final byte kind;
    public final SettingsPage page;

    /**
     * The page comes first and the selector second; the two arguments must not be swapped at call
     * sites.
     */
    public SettingsPageAction(SettingsPage page, byte kind) {
        this.kind = kind;
        this.page = page;
    }

    @Override
    public final Object invoke() {
        // For example, kind 5 calls FamilleKt.showZone(page), while kind 29 or -1 calls
        // ServicesEnLigneKt.externalLoadLimit(page).
        switch(kind) {
            case 0:
                return AProposKt.restartCheck(this.page);
            case 1:
                // Kinds 1 to 4 all go to ComptesEtClesKt; only the helper differs.
                return ComptesEtClesKt.setupApiPage(this.page);
            case 2:
                return ComptesEtClesKt.awaitNextEvent(this.page);
            case 3:
                return ComptesEtClesKt.launchPurchaseInfo(this.page);
            case 4:
                return ComptesEtClesKt.storeListings(this.page);
            case 5:
                return FamilleKt.showZone(this.page);
            case 6:
                return FamilleKt.showAudioTrackOptions(this.page);
            case 7:
                return FamilleKt.getLoadLimit(this.page);
            case 8:
                return FamilleKt.encryptPinAndSave(this.page);
            case 9:
                return GuideReglagesKt.onBind(this.page);
            case 10:
                return GuideReglagesKt.isPageAlive(this.page);
            case 11:
                return GuideTvRubriqueKt.promptPopupItem(this.page);
            case 12:
                return LicenceReglagesKt.cap(this.page);
            case 13:
                // Kinds 13 to 25 all go to LignesRubriquesKt.
                return LignesRubriquesKt.showRefreshDialog(this.page);
            case 14:
                return LignesRubriquesKt.primaryButtonColor(this.page);
            case 15:
                return LignesRubriquesKt.disableAutoTracking(this.page);
            case 16:
                return LignesRubriquesKt.isShowing(this.page);
            case 17:
                return LignesRubriquesKt.updateFadeState(this.page);
            case 18:
                return LignesRubriquesKt.showMenuAbove(this.page);
            case 19:
                return LignesRubriquesKt.openFilter(this.page);
            case 20:
                return LignesRubriquesKt.tryReleaseAudioFocus(this.page);
            case 21:
                return LignesRubriquesKt.shutdownTask(this.page);
            case 22:
                return LignesRubriquesKt.showInputMethod(this.page);
            case 23:
                return LignesRubriquesKt.belongsToGroup(this.page);
            case 24:
                return LignesRubriquesKt.fitDialogWidth(this.page);
            case 25:
                return LignesRubriquesKt.isEmpty(this.page);
            case 26:
                return LignesSynchroImageSon.fetchProfiles(this.page);
            case 27:
                return RangementCatalogueKt.homeRegistry(this.page);
            case 28:
                return Reglages2Kt.ouvrirTelecommande(this.page);
            // This branch catches every byte outside 0 to 28, not only 29.
            default:
                return ServicesEnLigneKt.externalLoadLimit(this.page);
        }
    }
}
