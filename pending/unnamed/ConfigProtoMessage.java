/*
 * A message type whose single default instance is created when the class loads and registered with
 * Input under this class. dynamicMethod answers a numbered request: 1 returns the byte 1, 3 builds
 * message info around the default instance, 4 returns a new empty message, 5 a
 * ProtoInstanceBuilder and 6 the default instance. Any other number, including 2, throws a
 * NullPointerException.
 */
package unnamed;

public final class ConfigProtoMessage extends Input {
    private static final ConfigProtoMessage DEFAULT_INSTANCE;
    private int flags_;
    private ProtoStorage optionalField_;
    private ProtoList fieldList_;
    private ProtoList fieldListCopy_;

    static {
        ConfigProtoMessage config = new ConfigProtoMessage();
        DEFAULT_INSTANCE = config;
        Input.registerDefaultInstance(ConfigProtoMessage.class, config);
    }

    @Override
    public final Object dynamicMethod(int method, Input arg) {
        // method - 1 == 1 has no handler and falls through to the throw
        switch (method - 1) {
            case 0:
                return Byte.valueOf((byte) 1);
            case 2:
                Object[] info = {"", "", MessageState.class, "", ProtoEnumMarker.class, ""};
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", info);
            case 3:
                return new ConfigProtoMessage();
            case 4:
                return new ProtoInstanceBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    {
        // Both list fields start as the same EMPTY list object, so a newly built message never
        // holds null lists.
        ProtoList mutableList = EmptyProtoLists.EMPTY;
        this.fieldList_ = mutableList;
        this.fieldListCopy_ = mutableList;
    }
}
