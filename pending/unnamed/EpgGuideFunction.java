/*
 * One-argument callback bound to an EpgManager, with kind choosing the action. Kind 0 casts the
 * argument to a Map for GuideTelephoneKt.testerAdresseGuide. Any other value casts it to a
 * ClickAction for GuidesEnDeuxTempsKt.lancerTelechargementEnFond. The result of the call is
 * returned.
 */
package unnamed;

import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.epgcore.GuidesEnDeuxTempsKt;
import com.quavolix.app.ui.settings.GuideTelephoneKt;

import java.util.Map;

public final class EpgGuideFunction implements ActionCallback {
    public final byte kind;
    public final EpgManager manager;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return GuideTelephoneKt.testerAdresseGuide(this.manager, (Map) obj);
            default:
                return GuidesEnDeuxTempsKt.lancerTelechargementEnFond(this.manager, (ClickAction) obj);
        }
    }

    public EpgGuideFunction(EpgManager epgManager, byte b) {
        this.kind = b;
        this.manager = epgManager;
    }
}
