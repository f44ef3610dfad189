/*
 * A message type whose single default instance is created at class load and registered with Input.
 * dynamicMethod returns the byte 1 for request 1, message info for 3, a new empty message for 4, a
 * ProtoBuilder for 5 and the default instance for 6. Any other request, including 2, throws a
 * NullPointerException.
 */
package unnamed;

public final class StatusProtoMessage extends Input {
    private static final StatusProtoMessage DEFAULT_INSTANCE;
    private int flags_;
    private ProtoPayload payload_;
    private int count_;

    static {
        StatusProtoMessage status = new StatusProtoMessage();
        DEFAULT_INSTANCE = status;
        Input.registerDefaultInstance(StatusProtoMessage.class, status);
    }

    @Override
    public final Object dynamicMethod(int method, Input arg) {
        // method - 1 == 1 has no handler and falls through to the throw
        switch (method - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 2:
                // The info array carries Bytes.VERIFIER alongside its string entries and goes to
                // ProtoMessageInfo with the default instance.
                Object[] info = {"", "", Bytes.VERIFIER, ""};
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", info);
            case 3:
                return new StatusProtoMessage();
            case 4:
                return new ProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
