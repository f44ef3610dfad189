/*
 * USE_SENTINELS: whether each cancellation outcome is made with its own cause instead of the
 * shared Outcome.DISABLED and ENABLED, set by the system property
 * "guava.concurrent.generate_cancellation_cause" (off by default).
 */
package unnamed;

public final class FeatureFlags {
    public static final boolean USE_SENTINELS = Boolean.getBoolean("guava.concurrent.generate_cancellation_cause");

    private FeatureFlags() {
    }
}
