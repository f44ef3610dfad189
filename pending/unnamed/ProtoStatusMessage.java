/*
 * Message with two int fields and a bit field that exposes its default instance, a
 * ProtoInstanceBuilder and its field layout through dynamicMethod. Its layout array carries no
 * verifier, unlike the flag, option and timestamp messages. The static block registers the default
 * instance when the class loads.
 */
package unnamed;

public final class ProtoStatusMessage extends Input {
    private static final ProtoStatusMessage DEFAULT_INSTANCE;
    private int bitField0;
    private int statusValue;
    private int detailValue;

    @Override
    public final Object dynamicMethod(int i, Input other) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", ""};
                ProtoStatusMessage protoStatusMessage = DEFAULT_INSTANCE;
                return new ProtoMessageInfo(protoStatusMessage, "", objArr);
            case 3:
                return new ProtoStatusMessage();
            case 4:
                return new ProtoInstanceBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // Codes with no case, such as i of 2, throw NullPointerException.
                throw null;
        }
    }

    static {
        ProtoStatusMessage protoStatusMessage = new ProtoStatusMessage();
        DEFAULT_INSTANCE = protoStatusMessage;
        Input.registerDefaultInstance(ProtoStatusMessage.class, protoStatusMessage);
    }
}
