/*
 * Request subtype that passes its integer to RequestBase and keeps the callback in a final field.
 */
package unnamed;

public final class DelayedRequest extends RequestBase {
    public final RequestCallback callback;

    public DelayedRequest(int i, RequestCallback requestCallback) {
        super(i);
        this.callback = requestCallback;
    }
}
