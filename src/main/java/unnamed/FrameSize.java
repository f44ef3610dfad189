/*
 * Immutable triple of width, height and pixel ratio with value equality. The two-argument
 * constructor fixes the ratio at 1.0, so DEFAULT is 0 by 0 at ratio 1.0.
 */
package unnamed;

public final class FrameSize {
    public static final FrameSize DEFAULT = new FrameSize(0, 0);
    public final int height;
    public final float pixelRatio;
    public final int width;
    static {
        FieldKeys.of(0);
        FieldKeys.of(1);
        FieldKeys.of(3);
    }

    public FrameSize(int width, int height) {
        this(width, height, 1.0f);
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj instanceof FrameSize) {
            FrameSize frameSize = (FrameSize) obj;
            // Floats are compared with ==, so a size whose ratio is NaN equals another only
            // through the identity check above.
            if (this.width == frameSize.width && this.height == frameSize.height && this.pixelRatio == frameSize.pixelRatio) {
                return true;
            }
        }
        return false;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // For 2 by 3 at ratio 1.0: (217 + 2) * 31 = 6789, plus 3 gives 6792, times 31 gives
        // 210552, and adding the raw bits of 1.0f, 1065353216, gives 1065563768.
        return Float.floatToRawIntBits(this.pixelRatio) + ((((217 + this.width) * 31) + this.height) * 31);
    }

    public FrameSize(int width, int height, float pixelRatio) {
        this.width = width;
        this.height = height;
        this.pixelRatio = pixelRatio;
    }
}
