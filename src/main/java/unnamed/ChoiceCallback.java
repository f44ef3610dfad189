/*
 * Closing of the first guide choice page: startup goes on, whether the user chose or not.
 */
package unnamed;

import com.quavolix.app.hote.ChoixGuidesDemarrageKt;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ChoiceCallback implements Function1 {
    public final Function0 ensuite;
    public final byte kind;

    public ChoiceCallback(Function0 ensuite, byte kind) {
        this.ensuite = ensuite;
        this.kind = kind;
    }

    @Override
    public Object invoke(Object cliqueUtilisateur) {
        return ChoixGuidesDemarrageKt.appelerCallback(ensuite, (Boolean) cliqueUtilisateur);
    }
}
