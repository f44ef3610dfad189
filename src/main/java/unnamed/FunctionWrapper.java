/*
 * Item transforms of the guide's SQL helpers: kind 1 writes a "key=rank" signature entry, kind 28
 * writes one "?" marker of an IN clause.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.quavolix.app.epgcore.internal.RangsGuide;
import com.quavolix.app.epgcore.internal.RequetesGuide;

import java.util.Map;

public final class FunctionWrapper implements Function1<Object, Object> {
    public final byte kind;

    public FunctionWrapper(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object item) {
        if (kind == 1) {
            return RangsGuide.texteEntree((Map.Entry) item);
        }
        return RequetesGuide.marque(((Number) item).intValue());
    }
}
