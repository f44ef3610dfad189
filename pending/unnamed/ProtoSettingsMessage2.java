/*
 * A message type with one default instance, created and registered through it2.g when the class
 * loads, which i hands out on request.
 */
package unnamed;

public final class ProtoSettingsMessage2 extends it2 {
    private static final ProtoSettingsMessage2 DEFAULT_INSTANCE;
    private int bitField;
    private long lastSeenMs;
    private boolean enabled;
    private long durationMs;
    private boolean active;

    static {
        ProtoSettingsMessage2 protoSettingsMessage2 = new ProtoSettingsMessage2();
        DEFAULT_INSTANCE = protoSettingsMessage2;

        it2.g(ProtoSettingsMessage2.class, protoSettingsMessage2);
    }

    @Override
    public final Object i(int method, it2 arg) {
        // The switch is on method - 1, so request 1 gives byte 1, 3 a bu2 over the default, 4 a
        // new instance, 5 a dq2 over the default and 6 the default; request 2 and any unlisted
        // number reach throw null, a NullPointerException.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new bu2(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new ProtoSettingsMessage2();
            case 4:
                return new dq2(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }
}
