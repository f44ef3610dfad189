/*
 * Exposes Notification.Builder.setShowWhen as a static call that returns the builder, so calls can
 * keep chaining.
 */
package unnamed;

import android.app.Notification;

public abstract class NotificationBuilderUtils extends Object {
    /**
     * Show the notification timestamp
     *
     * @param showWhen whether to show time
     * @return the same Builder
     */
    public static Notification.Builder withShowWhen(Notification.Builder builder, boolean showWhen) {
        return builder.setShowWhen(showWhen);
    }
}
