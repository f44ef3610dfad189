/*
 * Sends one of three binder transactions to a remote service, chosen by the mode byte fixed at
 * construction. accept takes the client and a consumer and wraps the consumer in a
 * BundleDeliveryCallback whose mode matches its own. It then writes that callback, the stored
 * argument array and default call options into a fresh parcel and transacts it. Mode 0 uses
 * transaction code 5 and mode 1 uses code 6; every other mode value uses code 7 with callback mode
 * 2.
 */
package unnamed;

import android.os.Parcel;

public final class BindingRequestSender implements TaskCall {
    public final byte mode;
    public final ServiceHost service;
    public final String[] args;

    public BindingRequestSender(final ServiceHost service,
                                final String[] args,
                                final byte mode) {
        this.mode = mode;
        this.service = service;
        this.args = args;
    }

    @Override
    public final void accept(final Object java, final Object java2) {
        // The three branches differ only in the callback mode and the transaction code. Keep the
        // write order of callback, then args, then options, because a parcel is read back in the
        // order it was written.
        switch (this.mode) {
            case 0:
                final BundleDeliveryCallback cbi =
                        new BundleDeliveryCallback(this.service,
                                (BundleConsumer) java2);
                final CastServiceProxy proxy =
                        (CastServiceProxy) ((RemoteClient) java).i();
                // Options are built fresh on each call, so no two transactions share one options
                // object.
                final CallOptions callback = MediaUtil.createDefault();
                final Parcel data = ((RemoteProxyBase) proxy).obtainParcel();
                ParcelHelper.writeCallback(data, cbi);
                data.writeStringArray(this.args);
                ParcelHelper.writeOptions(data, callback);
                ((RemoteProxyBase) proxy).transact(data, 5);
                break;

            case 1:
                final BundleDeliveryCallback cbi1 =
                        new BundleDeliveryCallback(this.service,
                                (BundleConsumer) java2, (byte) 1);
                final CastServiceProxy proxy1 =
                        (CastServiceProxy) ((RemoteClient) java).i();
                final CallOptions callback1 = MediaUtil.createDefault();
                final Parcel data1 = ((RemoteProxyBase) proxy1).obtainParcel();
                ParcelHelper.writeCallback(data1, cbi1);
                data1.writeStringArray(this.args);
                ParcelHelper.writeOptions(data1, callback1);
                ((RemoteProxyBase) proxy1).transact(data1, 6);
                break;

            default:
                final BundleDeliveryCallback cbi2 =
                        new BundleDeliveryCallback(this.service,
                                (BundleConsumer) java2, (byte) 2);
                final CastServiceProxy proxy2 =
                        (CastServiceProxy) ((RemoteClient) java).i();
                final CallOptions callback2 = MediaUtil.createDefault();
                final Parcel data2 = ((RemoteProxyBase) proxy2).obtainParcel();
                ParcelHelper.writeCallback(data2, cbi2);
                data2.writeStringArray(this.args);
                ParcelHelper.writeOptions(data2, callback2);
                ((RemoteProxyBase) proxy2).transact(data2, 7);
                break;
        }
    }
}
