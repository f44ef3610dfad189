/*
 * Hands each value on to the wrapped callback, unchanged, and returns what it returns. The kind
 * byte tells which caller built it (9: the phone entry of SaisieTelephone).
 */
package unnamed;

public final class CallbackAdapter implements ActionCallback {
    public final ActionCallback callback;
    public final byte kind;

    public CallbackAdapter(ActionCallback callback, byte kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        return callback.invoke(value);
    }
}
