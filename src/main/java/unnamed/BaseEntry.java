package unnamed;

import java.util.Objects;

/** The caller of a media session: its package, process id and user id; equal when all three are. */
public class BaseEntry {
    public final String packageName;
    public final int pid;
    public final int uid;

    public BaseEntry(String packageName, int pid, int uid) {
        this.packageName = packageName;
        this.pid = pid;
        this.uid = uid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BaseEntry)) {
            return false;
        }
        BaseEntry other = (BaseEntry) obj;
        return pid == other.pid && uid == other.uid && Objects.equals(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, pid, uid);
    }
}
