/*
 * The phone entry's callback as SaisieTelephone hands it to the form server: kind 9 passes on
 * only the provider files received (SaisieTelephone.relayerFichier).
 */
package unnamed;

import com.quavolix.app.saisiemobile.SaisieTelephone;

import kotlin.jvm.functions.Function1;

public final class CallbackAdapter implements Function1 {
    public final Function1 callback;
    public final byte kind;

    public CallbackAdapter(Function1 callback, byte kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        return SaisieTelephone.relayerFichier(callback, value);
    }
}
