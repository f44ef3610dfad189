/*
 * Combines a package name and two integers into an entry and hands equality and hashing to that
 * entry, so two keys are equal exactly when their entries are. On API 28 and above the constructor
 * builds a ValueEntry and also registers the same values with PackageRegistry; on older versions
 * it builds a plain BaseEntry.
 */
package unnamed;

import android.os.Build;
import android.text.TextUtils;

public final class PackageKey {
    /**
     * Left null by the no-argument constructor, in which case equals and hashCode throw
     * NullPointerException.
     */
    public BaseEntry entry;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PackageKey)) {
            return false;
        }
        return this.entry.equals(((PackageKey) obj).entry);
    }

    @Override
    public final int hashCode() {
        return this.entry.hashCode();
    }

    public PackageKey(String packageName, int i, int i2) {
        BaseEntry baseEntry;
        // A null or empty name is rejected before any entry is built or registered; the throw
        // after each reject call stops construction even if that call returns.
        if (packageName == null) {
            Exhausted.reject("package shouldn't be null");
            throw null;
        }
        if (TextUtils.isEmpty(packageName)) {
            ErreurImpossible.throwIllegalArgument("packageName should be nonempty");
            throw null;
        }
        if (Build.VERSION.SDK_INT >= 28) {
            baseEntry = new ValueEntry(packageName, i, i2);
            PackageRegistry.register(i, i2, packageName);
        } else {
            baseEntry = new BaseEntry(packageName, i, i2);
        }
        this.entry = baseEntry;
    }

    public PackageKey() {}
}
