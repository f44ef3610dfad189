/*
 * Message combining an int list, an object list of TimedEntry items, a timestamp and several ints.
 * dispatch follows the same numbered scheme. Operation 3 builds schema info from the default
 * instance, several verifiers and the TimedEntry class, and operation 5 returns a ProtoBuilder.
 * The default instance is registered with Input when the class loads.
 */
package unnamed;

public final class ProtoTimedMessage extends Input {

    private static final ProtoTimedMessage defaultInstance;

    private IntListField entries;
    private int code;
    private int kind;
    private ObjectListField items;
    private long timestamp;
    private int index;
    private int presenceBits;

    public ProtoTimedMessage() {
        // Both lists start as the shared EMPTY stores rather than null.
        this.entries = IntListStore.EMPTY;
        this.items = ObjectListStore.EMPTY;
    }

    @Override
    public final Object dispatch(final int operation, final Input info) {
        switch (operation - 1) {
            case 0:
                return Byte.valueOf((byte) 1);

            case 1:
                break;

            case 2: {
                final Object[] objects = {"", "", Verifiers.STATUS_VERIFIER, "", SharedSupport.CODE_VERIFIER, "", Bytes.LEVEL_VERIFIER, "", SharedSupport.KIND_VERIFIER, "", TimedEntry.class, ""};
                return new ProtoMessageInfo(ProtoTimedMessage.defaultInstance, "", objects);
            }
            case 3: {
                return new ProtoTimedMessage();
            }
            case 4: {
                return new ProtoBuilder(ProtoTimedMessage.defaultInstance);
            }
            case 5: {
                return ProtoTimedMessage.defaultInstance;
            }
        }
        throw null;
    }

    static {
        Input.registerDefault(ProtoTimedMessage.class, defaultInstance = new ProtoTimedMessage());
    }
}
