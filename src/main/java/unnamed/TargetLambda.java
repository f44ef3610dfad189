/*
 * Each time it is invoked, passes the ChoixZapeo given at construction to BrancherArcKt.ouvrir and
 * returns that call's result; the kind byte is not kept.
 */
package unnamed;

import com.quavolix.app.ui.looping.menu.BrancherArcKt;
import com.quavolix.app.ui.looping.menu.ChoixZapeo;

import kotlin.jvm.functions.Function0;

/** Opens the Zapéo menu. */
public final class TargetLambda implements Function0<Object> {
    private final ChoixZapeo zapeo;

    public TargetLambda(ChoixZapeo zapeo, byte kind) {
        this.zapeo = zapeo;
    }

    @Override
    public Object invoke() {
        return BrancherArcKt.ouvrir(zapeo);
    }
}
