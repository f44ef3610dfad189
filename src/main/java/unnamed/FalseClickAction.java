/*
 * Default Back action of an opened guide page: does nothing and answers false, so Back closes it.
 */
package unnamed;

import com.quavolix.app.ui.tv.PanneauGuideOuvert;

import kotlin.jvm.functions.Function0;

public final class FalseClickAction implements Function0 {
    public final byte kind;

    public FalseClickAction(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        return PanneauGuideOuvert.retourParDefaut();
    }
}
