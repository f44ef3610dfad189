/*
 * Hands each row to the given callback and always asks for the next row (kind 0), so a read goes
 * through every row.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

public final class ContinuingCallback implements Function1<Object, Boolean> {
    public final Function1 ligne;
    public final byte kind;

    public ContinuingCallback(Function1 ligne, byte kind) {
        this.ligne = ligne;
        this.kind = kind;
    }

    @Override
    public final Boolean invoke(Object row) {
        ligne.invoke(row);
        return Boolean.TRUE;
    }
}
