/*
 * Declares another message type on the Input base, its string, numeric, boolean and list fields
 * kept private and described only through the descriptor that dynamicMethod returns. The shared
 * default instance is built and registered in the static block before any request is served.
 */
package unnamed;

public final class StreamStateMessage extends Input {
    private static final StreamStateMessage DEFAULT_INSTANCE;
    private String description_ = "";
    private int bitField0_;
    private int priority_;
    private long startTimeMs_;
    private long updatedAtMs_;
    private long endTimeMs_;
    private ProtoList tags_ = EmptyProtoLists.EMPTY;
    private long activatedAtMs_;
    private String title_ = "";
    private boolean active_;

    static {
        DEFAULT_INSTANCE = new StreamStateMessage();
        Input.registerDefaultInstance(StreamStateMessage.class, DEFAULT_INSTANCE);
    }

    @Override
    public final Object dynamicMethod(int method, Input arg) {
        // Since the switch is on method - 1, request 3 yields the descriptor, 4 a new instance, 5
        // a wrapper over the default and 6 the default itself.
        switch (method - 1) {
            case 0: {
                return (byte) 1;
            }
            case 2: {
                return new MessageInfo(StreamStateMessage.DEFAULT_INSTANCE, "", new Object[] {"", "", "", "", "", TagMessage.class, "", "", "", "", ""});
            }
            case 3: {
                return new StreamStateMessage();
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
