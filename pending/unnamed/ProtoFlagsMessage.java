/*
 * Message type with four int fields whose framework hooks are served by dynamicMethod. The switch
 * on i - 1 returns a byte 1, the field layout with its flags verifier, a new instance, a
 * ProtoFlagsBuilder or the shared default instance. The static block creates and registers that
 * default when the class loads.
 */
package unnamed;

public final class ProtoFlagsMessage extends Input {
    private static final ProtoFlagsMessage DEFAULT_INSTANCE;
    private int bitField0;
    private int enumValue;
    private int firstIntValue;
    private int secondIntValue;

    @Override
    public final Object dynamicMethod(int i, Input other) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", FlagEnumVerifiers.flagsVerifier, "", ""};
                ProtoFlagsMessage protoFlagsMessage = DEFAULT_INSTANCE;
                return new ProtoMessageInfo(protoFlagsMessage, "", objArr);
            case 3:
                return new ProtoFlagsMessage();
            case 4:
                return new ProtoFlagsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                // Any other code throws NullPointerException, since throwing null throws one.
                throw null;
        }
    }

    static {
        ProtoFlagsMessage protoFlagsMessage = new ProtoFlagsMessage();
        DEFAULT_INSTANCE = protoFlagsMessage;
        Input.registerDefaultInstance(ProtoFlagsMessage.class, protoFlagsMessage);
    }
}
