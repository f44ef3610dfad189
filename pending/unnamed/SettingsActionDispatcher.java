/*
 * Runs one of nine state updates that each take only a ContextHolder, choosing it by a kind byte
 * fixed at construction. invoke returns the called function's result unchanged, so one object type
 * can serve as the click action for several settings, subtitle, arc and TV screens.
 */
package unnamed;

import com.quavolix.app.opensubtitles.OpenSubtitlesDialogs;
import com.quavolix.app.ui.looping.menu.BrancherArcKt;
import com.quavolix.app.ui.settings.AdresseFournisseurKt;
import com.quavolix.app.ui.settings.ComptesEtClesKt;
import com.quavolix.app.ui.settings.GuideTelephoneKt;
import com.quavolix.app.ui.settings.SettingsPage;
import com.quavolix.app.ui.tv.TvPageReculMinuteKt;
import kotlin.jvm.functions.Function0;

public final class SettingsActionDispatcher implements Function0 {
    public final byte kind;
    public final ContextHolder holder;

    /**
     * The same holder is passed to whichever function kind selects; it is stored as is, not
     * copied.
     */
    public SettingsActionDispatcher(ContextHolder contextHolder, byte b) {
        this.kind = b;
        this.holder = contextHolder;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte kind = this.kind;
        ContextHolder contextHolder = this.holder;
        switch (kind) {
            case 0:
                return AdresseFournisseurKt.updateAddressState(contextHolder);
            case 1:
                return BrancherArcKt.updateArcState(contextHolder);
            case 2:
                return ComptesEtClesKt.openAccountsState(contextHolder);
            case 3:
                return ComptesEtClesKt.closeAccountsState(contextHolder);
            case 4:
                return GuideTelephoneKt.updateGuideState(contextHolder);
            case 5:
                return OpenSubtitlesDialogs.openLoginState(contextHolder);
            case 6:
                return OpenSubtitlesDialogs.closeLoginState(contextHolder);
            case 7:
                return SettingsPage.updatePageState(contextHolder);
            // Kind 8 and any unlisted byte value both run the rewind update.
            default:
                return TvPageReculMinuteKt.updateRewindState(contextHolder);
        }
    }
}
