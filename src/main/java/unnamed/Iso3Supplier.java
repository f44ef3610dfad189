/*
 * Computes, on first use, the ISO3 to ISO2 country table of PrefixesPays (kind 26).
 */
package unnamed;

import kotlin.jvm.functions.Function0;

import com.quavolix.app.epgcore.internal.PrefixesPays;

public final class Iso3Supplier implements Function0<Object> {
    public final byte kind;

    public Iso3Supplier(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return PrefixesPays.calculerIso3();
    }
}
