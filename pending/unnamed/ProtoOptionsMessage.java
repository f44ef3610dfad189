/*
 * Message with an enum-coded int, a plain int and a bit field recording which of them were
 * assigned. The setters fill the fields, and newBuilder starts a ProtoOptionsBuilder from the
 * registered default. dynamicMethod returns a byte 1, the layout with optionsVerifier, a new
 * instance, a builder or the default, depending on i - 1.
 */
package unnamed;

public final class ProtoOptionsMessage extends Input {
    private static final ProtoOptionsMessage DEFAULT_INSTANCE;
    private int bitField0;
    private int enumValue;
    private int intValue;

    @Override
    public final Object dynamicMethod(int i, Input other) {
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objArr = {"", "", ProtoEnumVerifiers.optionsVerifier, ""};
                ProtoOptionsMessage protoOptionsMessage = DEFAULT_INSTANCE;
                return new ProtoMessageInfo(protoOptionsMessage, "", objArr);
            case 3:
                return new ProtoOptionsMessage();
            case 4:
                return new ProtoOptionsBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    public final void setEnumValue(int i) {
        // Stores one less than the argument, so setEnumValue(3) keeps 2, and sets bit 1 of
        // bitField0.
        this.enumValue = i - 1;
        this.bitField0 |= 1;
    }

    public final void setIntValue(int i) {
        // Bit 2 marks the int value as set, independently of bit 1 for the enum value.
        this.bitField0 |= 2;
        this.intValue = i;
    }

    static {
        ProtoOptionsMessage protoOptionsMessage = new ProtoOptionsMessage();
        DEFAULT_INSTANCE = protoOptionsMessage;
        Input.registerDefaultInstance(ProtoOptionsMessage.class, protoOptionsMessage);
    }

    public static ProtoOptionsBuilder newBuilder() {
        // Builders start from DEFAULT_INSTANCE, which the static block creates and registers when
        // the class loads.
        return (ProtoOptionsBuilder) DEFAULT_INSTANCE.createBuilder();
    }
}
