/*
 * Message with four nested parts, two ints, two strings and presence bits, answering dispatch in
 * the same numbered scheme. Operation 1 gives the byte 1 and 3 gives schema info built from the
 * default instance and two verifiers. Operation 4 gives a new message, 5 a SettingsBuilder and 6
 * the default instance. Operation 2 and any unlisted number reach the final throw.
 */
package unnamed;

public final class ProtoSettingsMessage extends Input {

    private static final ProtoSettingsMessage defaultInstance;

    private ConfigPart config;
    private DetailsPart details;
    private OptionsPart options;
    private ExtraPart extra;
    private int version;
    private int flags;
    private String title;
    private String subtitle;
    private int presenceBits;

    public ProtoSettingsMessage() {
        // Both strings are non-null on every new instance, including the registered default.
        this.title = "";
        this.subtitle = "";
    }

    @Override
    public final Object dispatch(final int operation, final Input
            info) {
        switch (operation - 1) {
            case 0:
                return Byte.valueOf((byte) 1);

            case 1:
                break;

            case 2: {
                final Object[] objects = {
                        "", "", "",
                        Bytes.SOURCE_VERIFIER, "", "", "", "", "",
                        Verifiers.MODE_VERIFIER, ""
                };
                return new ProtoMessageInfo(
                        ProtoSettingsMessage.defaultInstance, "", objects);
            }
            case 3: {
                return new ProtoSettingsMessage();
            }
            case 4: {
                return new SettingsBuilder(
                        ProtoSettingsMessage.defaultInstance);
            }
            case 5: {
                return ProtoSettingsMessage.defaultInstance;
            }
        }
        throw null;
    }

    static {
        Input.registerDefault(ProtoSettingsMessage.class,
                defaultInstance = new ProtoSettingsMessage());
    }
}
