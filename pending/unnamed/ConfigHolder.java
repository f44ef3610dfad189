/*
 * A ConfigBase bound to a ConfigSource, with one shared ConfigDefaults instance exposed as
 * DEFAULT.
 */
package unnamed;

public final class ConfigHolder extends ConfigBase {
    public static final ConfigDefaults DEFAULT = new ConfigDefaults();

    public ConfigHolder(ConfigSource configSource) {
        super(configSource);
    }
}
