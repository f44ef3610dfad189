/*
 * An immutable holder whose six fields are set once by the constructor, with no checks, so null
 * values are stored as given.
 */
package unnamed;

/** Cast media options: the media intent receiver, the expanded controller, the image hint provider, the notification, and the remote control switches. */
public final class MediaOptions {
    public final String mediaIntentReceiverClassName;
    public final String expandedControllerActivityClassName;
    /**
     * Typed as Object, so any value is stored without a type check.
     */
    public final Object imagePicker;
    /**
     * Held by reference; its compatIndices array stays mutable, so a change to it shows through
     * here.
     */
    public final NotificationOptions notificationOptions;
    public final boolean disableRemoteControlNotification;
    /**
     * Stored next to disableRemoteControlNotification; the constructor does not check the two
     * flags against each other.
     */
    public final boolean mediaSessionEnabled;

    public MediaOptions(String mediaIntentReceiverClassName, String expandedControllerActivityClassName, Object imagePicker,
                        NotificationOptions notificationOptions, boolean disableRemoteControlNotification, boolean mediaSessionEnabled) {
        this.mediaIntentReceiverClassName = mediaIntentReceiverClassName;
        this.expandedControllerActivityClassName = expandedControllerActivityClassName;
        this.imagePicker = imagePicker;
        this.notificationOptions = notificationOptions;
        this.disableRemoteControlNotification = disableRemoteControlNotification;
        this.mediaSessionEnabled = mediaSessionEnabled;
    }
}
