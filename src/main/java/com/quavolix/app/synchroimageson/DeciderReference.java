/*
 * Adapts DetteSonCalme.decider to the four-argument QuadFunction interface. The boxed arguments
 * are unboxed as long, double, double and long, then forwarded to the receiver passed at
 * construction, whose Decision is returned.
 */
package com.quavolix.app.synchroimageson;

import unnamed.FunctionReferenceBase;
import unnamed.QuadFunction;

final class DeciderReference extends FunctionReferenceBase implements QuadFunction {
    public DeciderReference(Object party) {
        super(4, party, DetteSonCalme.class, "decider", "decider(JDDJ)Lcom/quavolix/app/synchroimageson/DetteSonCalme$Decision;", 0);
    }

    @Override
    public Object invoke(Object p1, Object p2, Object p3, Object p4) {
        return this.invoke(((Number) p1).longValue(), ((Number) p2).doubleValue(), ((Number) p3).doubleValue(), ((Number) p4).longValue());
    }

    public final DetteSonCalme.Decision invoke(long p1, double p2, double p3, long p4) {
        return ((DetteSonCalme) this.receiver).decider(p1, p2, p3, p4);
    }
}
