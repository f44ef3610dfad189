/*
 * The default actions of a guide writer: kind 15 is the cancel check that never cancels, kind 16
 * the after-batch action that does nothing.
 */
package unnamed;

import kotlin.jvm.functions.Function0;

import com.quavolix.app.epgcore.internal.EcrivainGuide;

public final class ActionParDefaut implements Function0<Object> {
    public final byte kind;

    public ActionParDefaut(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        if (kind == 15) {
            return Boolean.valueOf(EcrivainGuide.faux());
        }
        return EcrivainGuide.unitaire();
    }
}
