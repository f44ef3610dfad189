/*
 * Message type holding a name and a description with a presence bit field; one default instance,
 * registered with Input when the class loads, backs newBuilder and dynamicMethod.
 */
package unnamed;

public final class ConfigMessage2 extends Input {
    private int bitField;
    private String name = "";
    private String description = "";
    private static final ConfigMessage2 DEFAULT_INSTANCE;

    public final void setName(String name) {
        // Calling getClass on a null name throws NullPointerException before any field changes.
        name.getClass();
        this.bitField |= 1;
        this.name = name;
    }

    public static final ConfigMessageBuilder newBuilder() {
        return (ConfigMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    @Override
    public final Object dynamicMethod(int method, Input instance) {
        // The selector is shifted by one: method 1 gives byte 1, 3 the message info, 4 a new
        // instance, 5 a builder over the default, 6 the default itself; any other value, 2
        // included, reaches throw null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objs = new Object[]{"", "", ""};
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objs);
            case 3:
                return new ConfigMessage2();
            case 4:
                return new ConfigMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    static {
        Input.registerDefaultInstance(ConfigMessage2.class, DEFAULT_INSTANCE = new ConfigMessage2());
    }
}
