/*
 * Defers one subtitle call on a VodFullscreenPlayer as a Function0. Kind 0 calls
 * chercherSousTitres, 1 calls telechargerSousTitres, 2 calls appliquerSousTitres, and any other
 * kind calls annulerSousTitres. Each gets the same captured request, and its result is returned
 * unchanged.
 */
package unnamed;

import com.quavolix.app.opensubtitles.SubtitleRequest;
import com.quavolix.app.vod.player.VodFullscreenPlayer;
import com.quavolix.app.vod.player.VodSousTitresKt;
import kotlin.jvm.functions.Function0;

public final class SubtitleCall implements Function0 {

    public final byte kind;

    public final VodFullscreenPlayer player;

    public final SubtitleRequest request;

    public SubtitleCall(VodFullscreenPlayer vodFullscreenPlayer, SubtitleRequest subtitleRequest, byte kind) {
        this.kind = kind;
        this.player = vodFullscreenPlayer;
        this.request = subtitleRequest;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return VodSousTitresKt.chercherSousTitres(this.player, this.request);
            case 1:
                return VodSousTitresKt.telechargerSousTitres(this.player, this.request);
            case 2:
                return VodSousTitresKt.appliquerSousTitres(this.player, this.request);
            default:
                return VodSousTitresKt.annulerSousTitres(this.player, this.request);
        }
    }
}
