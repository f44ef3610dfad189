/*
 * Wraps TexteStockage.taille as a one-argument callback bound to a receiver; a Number argument is
 * narrowed to long before the call.
 */
package com.quavolix.app.stockage;

import kotlin.jvm.functions.Function1;
import unnamed.FunctionReferenceBase;

final class TailleReference extends FunctionReferenceBase implements Function1 {
    public TailleReference(Object receiver) {
        super(1, receiver, TexteStockage.class, "taille", "taille(J)Ljava/lang/String;", 0);
    }

    @Override
    public Object invoke(Object p1) {
        return invoke(((Number) p1).longValue());
    }

    public final String invoke(long p1) {
        return ((TexteStockage)this.receiver).taille(p1);
    }
}
