/*
 * Writes one byte as two lowercase hexadecimal digits (kind 0).
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import com.quavolix.app.epgcore.internal.AbonnementGuide;

public final class OctetHexFormatter implements Function1<Object, Object> {
    /**
     * Stored but not read by invoke, so every instance formats the same way.
     */
    public final byte kind;

    public OctetHexFormatter(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object octet) {
        // The argument must be a Byte; null fails on unboxing and any other type fails on the
        // cast.
        return AbonnementGuide.etiquetteOctet(((Byte) octet).byteValue());
    }
}
