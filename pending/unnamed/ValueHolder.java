/*
 * Exposes a payload object together with its WindowData.
 */
package unnamed;

public interface ValueHolder {
    Object getPayload();

    WindowData getWindow();
}
