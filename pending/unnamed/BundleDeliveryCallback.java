/*
 * Adapts a BundleConsumer to a bundle callback: deliver hands the received Bundle, unchanged, to
 * the consumer. The mode byte is stored, but every branch makes the same accept call. Only the
 * two-argument constructor, which sets mode 0, rejects a null service; neither constructor stores
 * the service.
 */
package unnamed;

import android.os.Bundle;

import java.util.Objects;

public final class BundleDeliveryCallback extends BundleCallbackStub {
    public final byte mode;
    public final BundleConsumer callback;

    public BundleDeliveryCallback(final ServiceHost service,
                                  final BundleConsumer callback) {
        super((byte) 0);
        this.mode = 0;
        this.callback = callback;
        Objects.requireNonNull(service);
    }

    public BundleDeliveryCallback(final ServiceHost service,
                                  final BundleConsumer callback,
                                  final byte mode) {
        super((byte) 0);
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void deliver(final Bundle bundle) {
        switch (this.mode) {
            case 0:
                this.callback.accept(bundle);
                break;

            case 1:
                this.callback.accept(bundle);
                break;

            default:
                this.callback.accept(bundle);
                break;
        }
    }
}
