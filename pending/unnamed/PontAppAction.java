/*
 * No-argument action bound to a PontApp and two strings. invoke calls PontApp.ouvrirPage for kind
 * 0 and PontApp.ficheDetail for any other kind, passing the strings in constructor order and
 * returning the result.
 */
package unnamed;

import com.quavolix.app.telecommande.PontApp;
import kotlin.jvm.functions.Function0;

public final class PontAppAction implements Function0 {
    public final byte kind;
    public final PontApp app;
    public final String arg1;
    public final String arg2;

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                return PontApp.ouvrirPage(this.app, this.arg1, this.arg2);
            default:
                return PontApp.ficheDetail(this.app, this.arg1, this.arg2);
        }
    }

    public PontAppAction(PontApp pontApp, String str, String str2, byte b) {
        this.kind = b;
        this.app = pontApp;
        this.arg1 = str;
        this.arg2 = str2;
    }
}
