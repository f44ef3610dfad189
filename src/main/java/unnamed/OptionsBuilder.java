package unnamed;

import java.util.List;

/** Builds the NotificationOptions of Cast from the actions, compact view indices and activity set on it. */
public final class OptionsBuilder {
    public List<String> actions;
    public int[] compatIndices;
    public String activityName;

    public NotificationOptions build() {
        return new NotificationOptions(actions, compatIndices, activityName);
    }
}
