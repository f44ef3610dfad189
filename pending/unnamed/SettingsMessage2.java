/*
 * Settings message with a nested ConfigMessage2 and many scalar fields; each setter shown sets one
 * presence bit in bitField along with the value. Builders come from the default instance
 * registered at class load, and mergeFrom layers a prototype onto a fresh builder.
 */
package unnamed;

public final class SettingsMessage2 extends Input {
    private int bitField;
    private ConfigMessage2 nested;
    private boolean enabled;
    private long timestamp;
    private int ttl;
    private int flags;
    private int priority;
    private int retries;
    private int maxSize;
    private Strategy strategy;
    private int depth;
    private int limit;
    private boolean verbose;
    private int mode;
    private int level;
    private boolean active;
    private static final SettingsMessage2 DEFAULT_INSTANCE;

    public final void setNested(ConfigMessage2 nested) {
        this.nested = nested;
        // Presence bits used here: nested 1, enabled 2, timestamp 4, retries 64, maxSize 128,
        // limit 1024, verbose 2048, mode 4096, level 8192, active 16384. A null nested still sets
        // bit 1.
        this.bitField |= 1;
    }

    public final void setEnabled(boolean enabled) {
        this.bitField |= 2;
        this.enabled = enabled;
    }

    public final void setTimestamp(long timestamp) {
        this.bitField |= 4;
        this.timestamp = timestamp;
    }

    public final void setRetries(int retries) {
        this.bitField |= 64;
        this.retries = retries;
    }

    public final void setMaxSize(int maxSize) {
        this.bitField |= 128;
        this.maxSize = maxSize;
    }

    public final void setLimit(int limit) {
        this.bitField |= 1024;
        this.limit = limit;
    }

    public final void setVerbose(boolean verbose) {
        this.bitField |= 2048;
        this.verbose = verbose;
    }

    /**
     * Marks mode present while storing 0, so the reset is still recorded in bitField.
     */
    public final void resetMode() {
        this.bitField |= 4096;
        this.mode = 0;
    }

    public final void resetLevel() {
        this.bitField |= 8192;
        // level is set to 101, not 0, and bit 8192 marks it present.
        this.level = 101;
    }

    public final void setActive(boolean active) {
        this.bitField |= 16384;
        this.active = active;
    }

    public static final SettingsMessageBuilder newBuilder() {
        return (SettingsMessageBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static final SettingsMessageBuilder mergeFrom(SettingsMessage2 prototype) {
        MessageBuilder builder = DEFAULT_INSTANCE.createBuilder();
        Input defaultInstance = builder.instance;
        // A prototype equal to the builder's instance is skipped, and the builder is returned
        // unmerged.
        if (!defaultInstance.equals(prototype)) {
            if (!builder.value.isImmutable()) {
                // copy the current value into a fresh instance before merging into it
                Input copy = (Input) defaultInstance.dynamicMethod(4, null);
                Input current = builder.value;
                SchemaRegistry.INSTANCE.schemaFor(copy.getClass()).mergeFrom(copy, current);
                builder.value = copy;
            }
            Input value = builder.value;
            // The schema looked up for the value's class merges the prototype's fields into it.
            SchemaRegistry.INSTANCE.schemaFor(value.getClass()).mergeFrom(value, prototype);
        }

        return (SettingsMessageBuilder) builder;
    }

    public static final SettingsMessage2 getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    @Override
    public final Object dynamicMethod(int method, Input instance) {
        // Method 3 returns info whose entry array carries verifier objects among its entries, 4 a
        // new message, 5 a builder, 6 the default instance; other values throw.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                Object[] objs = new Object[]{"", "", "", "", "", "", ValueVerifiers.FLAGS, "", PriorityVerifiers.PRIORITY, "", "", "", "",
                        ValueVerifiers.DEPTH, "", "", "", "", ""};
                return new ProtoMessageInfo(DEFAULT_INSTANCE, "", objs);
            case 3:
                return new SettingsMessage2();
            case 4:
                return new SettingsMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                throw null;
        }
    }

    static {
        Input.registerDefaultInstance(SettingsMessage2.class, DEFAULT_INSTANCE = new SettingsMessage2());
    }
}
