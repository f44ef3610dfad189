/*
 * Value object that copies five settings out of a ConfigSnapshotBuilder and compares them field by
 * field. options and retryPolicy may be null and are compared and hashed null-safely. source and
 * timeout are dereferenced directly, so they must be non-null for equals and hashCode to work.
 */
package unnamed;

import java.util.Objects;

public final class ConfigSnapshot {
    public final Format2 source;
    public final int priority;
    public final SnapshotOptions options;
    public final TimeoutSpec timeout;
    public final RetryPolicy retryPolicy;

    public ConfigSnapshot(ConfigSnapshotBuilder builder) {
        // The builder's fields are cast here, so a builder holding a value of the wrong type fails
        // with ClassCastException.
        source = (Format2) builder.source;
        priority = builder.priority;
        options = (SnapshotOptions) builder.options;
        timeout = (TimeoutSpec) builder.timeout;
        retryPolicy = (RetryPolicy) builder.retryPolicy;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ConfigSnapshot)) {
            return false;
        }
        ConfigSnapshot configSnapshot = (ConfigSnapshot) obj;
        return priority == configSnapshot.priority && source.equals(configSnapshot.source) && Objects.equals(options, configSnapshot.options) && timeout.equals(configSnapshot.timeout) && Objects.equals(retryPolicy, configSnapshot.retryPolicy);
    }

    @Override
    public final int hashCode() {
        // Hash terms follow the same field order as equals: source, priority, options, timeout,
        // retryPolicy.
        int hashCode = (source.hashCode() * 31) + this.priority;
        SnapshotOptions currentOptions = this.options;
        int hashCode2 = (hashCode * 31) + (currentOptions == null ? 0 : currentOptions.hashCode());
        TimeoutSpec currentTimeout = this.timeout;
        // This is the same multiply-by-31 chain in a different order: ((h2 * 31) + timeout hash) *
        // 31, which leaves the last step for the retry policy term.
        int hashCode3 = (currentTimeout.hashCode() + (hashCode2 * 31)) * 31;
        RetryPolicy currentRetryPolicy = this.retryPolicy;
        return hashCode3 + (currentRetryPolicy != null ? currentRetryPolicy.hashCode() : 0);
    }
}
