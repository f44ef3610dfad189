/*
 * Message type with three int fields and a presence bit field, whose single default instance is
 * created and registered in the static initializer.
 */
package unnamed;

public final class CounterMessage extends Input {
    private int bitField;
    private int total;
    private int count;
    private int limit;
    private static final CounterMessage DEFAULT_INSTANCE;

    @Override
    public final Object dynamicMethod(final int method, final Input instance) {
        // Same shifted selector: method 3 describes the four-entry info array, 4 builds a
        // CounterMessage, 5 a ProtoInstanceBuilder over the default; unmatched values, 2 included,
        // throw.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new ProtoMessageInfo(
                        DEFAULT_INSTANCE,
                        "",
                        new Object[]{"", "", "", ""
                        }
                );
            case 3:
                return new CounterMessage();
            case 4:
                return new ProtoInstanceBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    static {
        registerDefaultInstance(CounterMessage.class, DEFAULT_INSTANCE = new CounterMessage());
    }
}
