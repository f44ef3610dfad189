/*
 * Function-reference object that adapts `TvPageChainesKt.zapToNumber` to a one-argument callback.
 * The generic `invoke` unboxes the `Number` to an int and calls `zapToNumber` on the `TvPage` held
 * as the receiver.
 */
package com.quavolix.app.ui.tv;

import kotlin.jvm.functions.Function1;
import unnamed.FunctionReferenceBase;
import kotlin.Unit;

final class ZapToNumberReference extends FunctionReferenceBase implements Function1 {
    public ZapToNumberReference(Object page) {
        super(1, page, TvPageChainesKt.class, "zapToNumber", "zapToNumber(Lcom/quavolix/app/ui/tv/TvPage;I)V", 1);
    }

    @Override
    public Object invoke(Object number) {
        invoke(((Number) number).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(int number) {
        TvPageChainesKt.zapToNumber((TvPage) this.receiver, number);
    }
}
