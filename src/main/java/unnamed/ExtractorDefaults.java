/*
 * The settings the relay hands to every extractor it builds: none beyond the defaults.
 */
package unnamed;

public final class ExtractorDefaults {
    public static final int factory = 0;

    private ExtractorDefaults() {}
}
