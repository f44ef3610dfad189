/*
 * Function-reference object that binds `TvPageChainesKt.zapToPrevious` to a no-argument click
 * action. `invoke` calls it on the `TvPage` held as the receiver, then returns `Unit`.
 */
package com.quavolix.app.ui.tv;

import kotlin.jvm.functions.Function0;
import unnamed.FunctionReferenceBase;
import kotlin.Unit;

final class ZapToPreviousReference extends FunctionReferenceBase implements Function0 {
    public ZapToPreviousReference(Object page) {
        super(0, page, TvPageChainesKt.class, "zapToPrevious", "zapToPrevious(Lcom/quavolix/app/ui/tv/TvPage;)V", 1);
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
