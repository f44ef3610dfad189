/*
 * Message type whose default instance is created and registered with Input when the class loads.
 * dynamicMethod answers requests by number, returning the byte 1, message info, a new instance, a
 * builder around the default, or the default itself, and throws for any other number.
 */
package unnamed;

public final class ProtoRecord extends Input {
    private static final ProtoRecord DEFAULT_INSTANCE;
    private int bitField0;
    private int valueInt;

    static {
        ProtoRecord instance = new ProtoRecord();
        DEFAULT_INSTANCE = instance;
        Input.registerDefaultInstance(ProtoRecord.class, instance);
    }

    @Override
    public final Object dynamicMethod(int methodId, Input other) {
        switch (methodId - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", new Object[] {"", "", ProtoFieldNames.RECORD_ENTRY});
            case 3:
                return new ProtoRecord();
            case 4:
                return new ProtoInstanceBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
