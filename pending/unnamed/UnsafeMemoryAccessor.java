/*
 * Reads and writes primitive values through sun.misc.Unsafe at an offset on an object. Floats and
 * doubles travel as their raw int and long bits, and booleans are stored as a single byte. Byte
 * and boolean access goes through MemoryBits, which picks a fast or slow routine from its
 * useFastPath flag. Both variant values run identical code in every method. Argument order varies:
 * the getters and putByte take the offset first, while putBoolean, putDouble and putFloat take the
 * object first.
 */
package unnamed;

import sun.misc.Unsafe;

public final class UnsafeMemoryAccessor extends MemoryAccessorBase {
    public final byte variant;

    public UnsafeMemoryAccessor(Unsafe unsafe, byte b) {
        super(unsafe);
        this.variant = b;
    }

    @Override
    public final float getFloat(long j, Object obj) {
        switch (this.variant) {
            case 0:
                // The conversion is bit-exact; for example, a stored int of 0x3F800000 reads back
                // as 1.0f.
                return Float.intBitsToFloat(((Unsafe) this.unsafe).getInt(obj, j));
            default:
                return Float.intBitsToFloat(((Unsafe) this.unsafe).getInt(obj, j));
        }
    }

    @Override
    public final double getDouble(long j, Object obj) {
        switch (this.variant) {
            case 0:
                return Double.longBitsToDouble(((Unsafe) this.unsafe).getLong(obj, j));
            default:
                return Double.longBitsToDouble(((Unsafe) this.unsafe).getLong(obj, j));
        }
    }

    @Override
    public final void putByte(long j, Object obj, byte b) {
        switch (this.variant) {
            case 0:
                // useFastPath is read on every call, so the route follows the flag's current
                // value; both routines receive the same offset, object and value.
                if (MemoryBits.useFastPath) {
                    MemoryBits.putByteFast(j, obj, b);
                    return;
                } else {
                    MemoryBits.putByteSlow(j, obj, b);
                    return;
                }
            default:
                if (MemoryBits.useFastPath) {
                    MemoryBits.putByteFast(j, obj, b);
                    return;
                } else {
                    MemoryBits.putByteSlow(j, obj, b);
                    return;
                }
        }
    }

    @Override
    public final boolean getBoolean(long j, Object obj) {
        switch (this.variant) {
            case 0:
                return MemoryBits.useFastPath ? MemoryBits.getBooleanFast(j, obj) : MemoryBits.getBooleanSlow(j, obj);
            default:
                return MemoryBits.useFastPath ? MemoryBits.getBooleanFast(j, obj) : MemoryBits.getBooleanSlow(j, obj);
        }
    }

    @Override
    public final void putBoolean(Object obj, long j, boolean z) {
        switch (this.variant) {
            case 0:
                if (MemoryBits.useFastPath) {
                    // true is written as byte 1 and false as byte 0, through the same fast or slow
                    // route that putByte uses.
                    MemoryBits.putByteFast(j, obj, z ? (byte) 1 : (byte) 0);
                    return;
                } else {
                    MemoryBits.putByteSlow(j, obj, z ? (byte) 1 : (byte) 0);
                    return;
                }
            default:
                if (MemoryBits.useFastPath) {
                    MemoryBits.putByteFast(j, obj, z ? (byte) 1 : (byte) 0);
                    return;
                } else {
                    MemoryBits.putByteSlow(j, obj, z ? (byte) 1 : (byte) 0);
                    return;
                }
        }
    }

    @Override
    public final void putDouble(Object obj, long j, double d) {
        // The double is stored as its 64-bit pattern from doubleToLongBits, which collapses every
        // NaN into one canonical value; for example, 1.0 is written as 0x3FF0000000000000.
        switch (this.variant) {
            case 0:
                ((Unsafe) this.unsafe).putLong(obj, j, Double.doubleToLongBits(d));
                return;
            default:
                ((Unsafe) this.unsafe).putLong(obj, j, Double.doubleToLongBits(d));
                return;
        }
    }

    @Override
    public final void putFloat(Object obj, long j, float f) {
        // floatToIntBits likewise collapses NaNs; for example, 1.0f is written as 0x3F800000.
        switch (this.variant) {
            case 0:
                ((Unsafe) this.unsafe).putInt(obj, j, Float.floatToIntBits(f));
                return;
            default:
                ((Unsafe) this.unsafe).putInt(obj, j, Float.floatToIntBits(f));
                return;
        }
    }
}
