/*
 * One-argument callback bound to an EpgManager, with kind choosing the action. Kind 0 casts the
 * argument to a Map for GuideTelephoneKt.testerAdresseGuide. Any other value casts it to a
 * Function0 for GuidesEnDeuxTempsKt.lancerTelechargementEnFond. The result of the call is
 * returned.
 */
package unnamed;

import com.quavolix.app.epgcore.EpgManager;
import com.quavolix.app.epgcore.GuidesEnDeuxTempsKt;
import com.quavolix.app.ui.settings.GuideTelephoneKt;

import java.util.Map;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;

public final class EpgGuideFunction implements Function1 {
    public final byte kind;
    public final EpgManager manager;

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return GuideTelephoneKt.testerAdresseGuide(this.manager, (Map) obj);
            default:
                return GuidesEnDeuxTempsKt.lancerTelechargementEnFond(this.manager, (Function0) obj);
        }
    }

    public EpgGuideFunction(EpgManager epgManager, byte b) {
        this.kind = b;
        this.manager = epgManager;
    }
}
