package unnamed;

import java.util.List;

/** Options of the Cast media notification: its actions, those shown in the compact view, and the activity it opens. */
public final class NotificationOptions {
    public final List<String> actions;
    public final int[] compatIndices;
    public final String activityName;

    public NotificationOptions(List<String> actions, int[] compatIndices, String activityName) {
        this.actions = actions;
        this.compatIndices = compatIndices;
        this.activityName = activityName;
    }
}
