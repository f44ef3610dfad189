/*
 * A message type with numeric, string and nested-message fields, built around one default instance
 * registered with Input at class load. dynamicMethod maps operation codes to that instance, to new
 * instances, to a ProtoInstanceBuilder or to a ProtoMessageInfo.
 */
package unnamed;

public final class ProtoSettings extends Input {
    private static final ProtoSettings DEFAULT_INSTANCE;
    private int bitField0;
    private int code;
    private int level;
    private long lastSeen;
    private long stamp;
    private int limit;
    private int offset;
    private int retries;
    private int timeout;
    private ProtoFlagMessage flags;
    private ProtoRecord record;
    private ProtoStatusMessage status;
    private int version;
    private String name = "";
    private ProtoExtra extra;

    static {
        ProtoSettings protoSettings = new ProtoSettings();
        DEFAULT_INSTANCE = protoSettings;
        Input.registerDefaultInstance(ProtoSettings.class, protoSettings);
    }

    public ProtoSettings() {
    }

    @Override
    public final Object dynamicMethod(int op, Input arg) {
        byte b;
        // The code mapping matches ProtoPreferences: op 1 yields the byte 1, op 4 a new object, op
        // 5 a builder and op 6 the default instance. Op 2 and unknown codes throw.
        switch (op - 1) {
            case 0:
                b = 1;
                return b;
            case 1:
            default:
                throw null;
            case 2:
                // The op 3 table holds fifteen string entries followed by Bytes.SETTINGS_VALUE.
                Object[] objArr = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", Bytes.SETTINGS_VALUE};
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objArr);
            case 3:
                return new ProtoSettings();
            case 4:
                return new ProtoInstanceBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
