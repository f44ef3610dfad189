/*
 * Defines a message type whose private fields are described to the Input base through
 * dynamicMethod, which answers numbered requests. The default instance is created and registered
 * once, in the static block, as the class initializes.
 */
package unnamed;

public final class SettingsMessage extends Input {
    private static final SettingsMessage DEFAULT_INSTANCE;
    private int primaryCount_;
    private int bitField0_;
    private ProtoList names_ = EmptyProtoLists.EMPTY;
    private boolean flag_;
    private int revision_;
    /**
     * Field initializers run in order, so aliases_ starts as the same empty list already assigned
     * to names_.
     */
    private ProtoList aliases_ = names_;
    private String label_ = "";
    private boolean waitAcknowledged_;

    static {
        DEFAULT_INSTANCE = new SettingsMessage();
        Input.registerDefaultInstance(SettingsMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method, Input arg) {
        // Requests 1, 3, 4, 5 and 6 are answered; any other number, 2 included, reaches throw
        // null, which throws NullPointerException.
        switch (method - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                return new MessageInfo(SettingsMessage.DEFAULT_INSTANCE, "", new Object[] {"", "", FieldVerifier.INSTANCE, "", "", EnumVerifiers.SETTINGS_VALUE, "", "", EntryMessage.class, "", EntryMessage.class, ""});
            }
            case 3: {
                return new SettingsMessage();
            }
            case 4: {
                return new InputWrapper(DEFAULT_INSTANCE);
            }
            case 5: {
                return DEFAULT_INSTANCE;
            }
        }
        throw null;
    }
}
