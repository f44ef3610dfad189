/*
 * A single shared instance that exposes System.nanoTime as a Function0; CorrectionSon uses it as
 * its default clock for spacing removals.
 */
package com.quavolix.app.synchroimageson;

import kotlin.jvm.functions.Function0;
import unnamed.FunctionReferenceBase;

final class HorlogeReference extends FunctionReferenceBase implements Function0 {
    public static final HorlogeReference INSTANCE;

    public HorlogeReference() {
        super(0, System.class, "nanoTime", "nanoTime()J", 0);
    }

    @Override
    public final Long invoke() {
        return System.nanoTime();
    }

    static {
        HorlogeReference instance = new HorlogeReference();
        INSTANCE = instance;
    }
}
