/*
 * Message holding two ints, a long and a bit field, whose layout passes timestampVerifier.
 * Depending on i - 1, dynamicMethod returns a byte 1, that layout, a fresh instance, a
 * ProtoBuilder or the registered default. The static block creates that default when the class
 * loads.
 */
package unnamed;

public final class ProtoTimestampMessage extends Input {
    private static final ProtoTimestampMessage DEFAULT_INSTANCE;
    private int bitField0;
    private int enumValue;
    private int intValue;
    /**
     * The only long field among these message types.
     */
    private long timestampValue;

    @Override
    public final Object dynamicMethod(int i, Input other) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", ProtoEnumVerifiers.timestampVerifier, "", ""};
                ProtoTimestampMessage protoTimestampMessage = DEFAULT_INSTANCE;
                return new ProtoMessageInfo(protoTimestampMessage, "", objArr);
            case 3:
                return new ProtoTimestampMessage();
            case 4:
                return new ProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // Any unmatched code throws NullPointerException, as throwing null does.
                throw null;
        }
    }

    static {
        ProtoTimestampMessage protoTimestampMessage = new ProtoTimestampMessage();
        DEFAULT_INSTANCE = protoTimestampMessage;
        Input.registerDefaultInstance(ProtoTimestampMessage.class, protoTimestampMessage);
    }
}
