package unnamed;

import java.nio.ByteBuffer;

/** One AV1 open bitstream unit: its type and its payload. */
public final class ObuInput {
    public final int type;
    public final ByteBuffer buffer;

    public ObuInput(int type, ByteBuffer buffer) {
        this.type = type;
        this.buffer = buffer;
    }
}
