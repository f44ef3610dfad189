/*
 * A message type whose single default instance is created and registered through it2.g when the
 * class loads. i maps a request number to a result: 1 gives byte 1, 3 a bu2 over the default, 4 a
 * new instance, 5 a zh2 over the default, 6 the default itself; 2 and any unlisted number reach
 * throw null, a NullPointerException.
 */
package unnamed;

public final class ProtoInfoMessage extends it2 {
    private static final ProtoInfoMessage DEFAULT_INSTANCE;
    private int bitField;
    private int timeoutMs;
    private int enabled;

    static {
        ProtoInfoMessage protoInfoMessage = new ProtoInfoMessage();
        DEFAULT_INSTANCE = protoInfoMessage;

        it2.g(ProtoInfoMessage.class, protoInfoMessage);
    }

    @Override
    public final Object i(int method, it2 arg) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new bu2(DEFAULT_INSTANCE, "", new Object[]{"", "", xn2.t, ""});
            case 3:
                return new ProtoInfoMessage();
            case 4:
                return new zh2(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
