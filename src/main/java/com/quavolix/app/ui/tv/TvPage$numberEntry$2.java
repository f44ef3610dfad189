/*
 * Function-reference object that adapts `TvPageChainesKt.zapToNumber` to a one-argument callback.
 * The generic `invoke` unboxes the `Number` to an int and calls `zapToNumber` on the `TvPage` held
 * as the receiver.
 */
package com.quavolix.app.ui.tv;

import kotlin.jvm.functions.Function1;
import unnamed.FunctionReferenceBase;
import kotlin.Unit;

final class TvPage$numberEntry$2 extends FunctionReferenceBase implements Function1 {
    public TvPage$numberEntry$2(Object obj) {
        super(1, obj, TvPageChainesKt.class, "zapToNumber", "zapToNumber(Lcom/quavolix/app/ui/tv/TvPage;I)V", 1);
    }

    @Override
    public Object invoke(Object obj) {
        invoke(((Number) obj).intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(int i) {
        TvPageChainesKt.zapToNumber((TvPage) this.receiver, i);
    }
}
