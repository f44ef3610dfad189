/*
 * A named Play services feature with its old and current version and whether it is on by default
 * (MediaUtil.DEFAULT_SETTINGS).
 */
package unnamed;

public final class FeatureDescriptor {
    public final String name;
    public final int oldVersion;
    public final long version;
    public final boolean enabledByDefault;

    public FeatureDescriptor(String name, int oldVersion, long version, boolean enabledByDefault) {
        this.name = name;
        this.oldVersion = oldVersion;
        this.version = version;
        this.enabledByDefault = enabledByDefault;
    }
}
