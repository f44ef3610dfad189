/*
 * Adapts EpgPage's two-argument callbacks to the Function2 interface. invoke casts its first
 * argument to a String channel id. It casts its second argument to an ImageView for id 2 and to an
 * EpgGuideProgram for every other id, then returns the chosen callback's result.
 */
package unnamed;

import android.widget.ImageView;

import com.quavolix.app.epg.EpgGuideProgram;
import com.quavolix.app.epg.EpgPage;
import kotlin.jvm.functions.Function2;

// Runs one of the EPG page's two-argument callbacks, chosen by id.
public final class EpgPageBinaryAction implements Function2 {
    public final byte id;
    public final EpgPage epgPage;

    public EpgPageBinaryAction(EpgPage epgPage, byte id) {
        this.id = id;
        this.epgPage = epgPage;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object obj, Object obj2) {
        byte b = this.id;
        EpgPage epgPage = this.epgPage;
        // The cast happens before the switch, so a non-String first argument fails for every id.
        String channelId = (String) obj;
        switch (b) {
            case 0:
                return EpgPage.programActionLambda0(epgPage, channelId, (EpgGuideProgram) obj2);
            case 1:
                return EpgPage.programActionLambda1(epgPage, channelId, (EpgGuideProgram) obj2);
            case 2:
                return EpgPage.imageActionLambda(epgPage, channelId, (ImageView) obj2);
            default:
                return EpgPage.programActionLambda2(epgPage, channelId, (EpgGuideProgram) obj2);
        }
    }
}
