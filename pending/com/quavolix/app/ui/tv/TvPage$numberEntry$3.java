/*
 * Function-reference object that binds `TvPageChainesKt.zapToPrevious` to a no-argument click
 * action. `invoke` calls it on the `TvPage` held as the receiver, then returns `Unit`.
 */
package com.quavolix.app.ui.tv;

import unnamed.ClickAction;
import unnamed.FunctionReferenceBase;
import unnamed.Unit;

final class TvPage$numberEntry$3 extends FunctionReferenceBase implements ClickAction {
    public TvPage$numberEntry$3(Object obj) {
        super(0, obj, TvPageChainesKt.class, "zapToPrevious", "zapToPrevious(Lcom/quavolix/app/ui/tv/TvPage;)V", 1);
    }

    public final void invokeZapToPrevious() {
        TvPageChainesKt.zapToPrevious((TvPage) this.receiver);
    }

    @Override
    public Object invoke() {
        invokeZapToPrevious();
        return Unit.INSTANCE;
    }
}
