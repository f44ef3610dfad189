/*
 * Message type with two bit fields, a nested ProtoPayload and a label initialised to a non-null
 * string; its default instance is built and registered with Input at class load.
 */
package unnamed;

public final class SettingsProto extends Input {
    private static final SettingsProto DEFAULT_INSTANCE;
    private int bitField0;
    private int bitField1;
    private ProtoPayload nestedMessage;
    private String label = "";

    static {
        SettingsProto instance = new SettingsProto();
        DEFAULT_INSTANCE = instance;
        Input.registerDefaultInstance(SettingsProto.class, instance);
    }

    @Override
    public final Object dynamicMethod(int methodId, Input other) {
        // Ids 1, 3, 4, 5 and 6 map to cases 0 and 2 to 5; any other id, 2 included, throws.
        switch (methodId - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", new Object[] {"", "", "", ProtoFieldNames.SETTINGS_ENTRY, ""});
            case 3:
                return new SettingsProto();
            case 4:
                return new ProtoBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
