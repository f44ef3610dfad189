/*
 * Sets a Bundle as a Notification.Builder's extras and returns the builder that setExtras gives
 * back, so calls can be chained.
 */
package unnamed;

import android.app.Notification;
import android.os.Bundle;

public abstract class NotificationExtras {
    public static Notification.Builder applyExtras(Notification.Builder builder, Bundle bundle) {
        return builder.setExtras(bundle);
    }
}
