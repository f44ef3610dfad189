/*
 * Message type whose dispatch answers numbered requests. Operation 1 yields the byte 1 and 3
 * builds the schema info from the default instance and a verifier. Operation 4 creates an empty
 * message, 5 returns a builder and 6 returns the shared default instance. Operation 2 and any
 * unlisted number reach the throw at the end. The default instance is created and registered with
 * Input when the class loads.
 */
package unnamed;

public final class ProtoFlagMessage extends Input {
    private static final ProtoFlagMessage defaultInstance;
    private int mode;
    private int presenceBits;

    @Override
    public final Object dispatch(final int operation, final Input info) {
        switch (operation - 1) {
            case 0:
                return Byte.valueOf((byte) 1);

            case 1:
                break;

            case 2: {
                final Object[] objects = {
                        "", "", Verifiers.STATE_VERIFIER
                };
                return new ProtoMessageInfo(
                        ProtoFlagMessage.defaultInstance, "", objects);
            }
            case 3: {
                return new ProtoFlagMessage();
            }
            case 4: {
                return new ProtoInstanceBuilder(
                        ProtoFlagMessage.defaultInstance);
            }
            case 5: {
                return ProtoFlagMessage.defaultInstance;
            }
        }
        throw null;
    }

    static {
        Input.registerDefault(ProtoFlagMessage.class,
                defaultInstance = new ProtoFlagMessage());
    }
}
