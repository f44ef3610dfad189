/*
 * Defers an action on one guide channel of a channel guides page until invoke runs. Kinds 0, 1 and
 * 2 each call a different channelEditPopup handler with the page and channel. Any other kind calls
 * relancerApresRenommage with the same pair. The chosen call's result is passed back.
 */
package unnamed;

import com.quavolix.app.epgcore.ChaineGuide;
import com.quavolix.app.ui.guides.FicheMesChainesGuidesKt;
import com.quavolix.app.ui.guides.PageMesChainesGuides;
import kotlin.jvm.functions.Function0;

public final class GuideChannelAction implements Function0 {
    public final byte kind;
    public final ChaineGuide guide;
    public final PageMesChainesGuides page;

    /**
     * The constructor takes the page before the channel, the same order every handler takes them.
     */
    public GuideChannelAction(PageMesChainesGuides pageMesChainesGuides, ChaineGuide chaineGuide, byte kind) {
        this.kind = kind;
        this.page = pageMesChainesGuides;
        this.guide = chaineGuide;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return FicheMesChainesGuidesKt.channelEditPopup$lambda$75(this.page, this.guide);
            case 1:
                return FicheMesChainesGuidesKt.channelEditPopup$lambda$72(this.page, this.guide);
            case 2:
                return FicheMesChainesGuidesKt.channelEditPopup$lambda$73(this.page, this.guide);
            default:
                return PageMesChainesGuides.relancerApresRenommage(this.page, this.guide);
        }
    }
}
