/*
 * Defers one of two family settings actions until invoke is called, holding the profile manager
 * and settings page it needs; kind 0 runs page$lambda$32 and every other kind value runs
 * page$lambda$31, and the handler's result is returned unchanged.
 */
package unnamed;

import com.quavolix.app.profils.ProfilsGestion;
import com.quavolix.app.ui.settings.FamilleKt;
import com.quavolix.app.ui.settings.SettingsPage;
import kotlin.jvm.functions.Function0;

public final class SettingsFamilyAction implements Function0 {
    public final byte kind;
    public final SettingsPage page;
    public final ProfilsGestion gestion;

    /**
     * Parameters arrive as gestion, page, kind, and both handlers take gestion before page.
     */
    public SettingsFamilyAction(ProfilsGestion profilsGestion, SettingsPage settingsPage, byte kind) {
        this.kind = kind;
        this.gestion = profilsGestion;
        this.page = settingsPage;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return FamilleKt.page$lambda$32(this.gestion, this.page);
            default:
                return FamilleKt.page$lambda$31(this.gestion, this.page);
        }
    }
}
