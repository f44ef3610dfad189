// Stand-in for media3's ObuParser, which no registry here serves: only the error raised for an AV1 header
// feature that is not handled.
package androidx.media3.container;

public final class ObuParser {
    private ObuParser() {}

    public static final class NotYetImplementedException extends Exception {}

    /** One unit of an AV1 stream: its type and a view of its payload. */
    public static final class Obu {
        public final int type;
        public final java.nio.ByteBuffer payload;

        public Obu(int type, java.nio.ByteBuffer payload) {
            this.type = type;
            this.payload = payload;
        }
    }
}
