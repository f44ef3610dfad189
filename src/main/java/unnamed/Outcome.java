/*
 * Pairs an enabled flag with an optional Throwable cause. The shared DISABLED and ENABLED values
 * carry no cause, and code reading them must handle null when FeatureFlags.USE_SENTINELS is true.
 */
package unnamed;

public final class Outcome {

    public static Outcome DISABLED;
    public static Outcome ENABLED;
    public final boolean enabled;
    public final Throwable cause;

    public Outcome(boolean enabled, Throwable cause) {
        this.enabled = enabled;
        this.cause = cause;
    }

    static {
        // Shared instances are only kept when the flag is off.
        if (FeatureFlags.USE_SENTINELS) {
            DISABLED = null;
            ENABLED = null;
        } else {
            DISABLED = new Outcome(false, null);
            ENABLED = new Outcome(true, null);
        }
    }
}
