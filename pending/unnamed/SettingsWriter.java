/*
 * A remote call that sends a volume value, together with the current volume and mute flag from a
 * DeviceVolumeState, to a device service. It then completes the caller's task with a null result.
 */
package unnamed;

import android.os.Parcel;

public final class SettingsWriter implements ClientCall {
    public final DeviceVolumeState settings;
    public final double value;

    public SettingsWriter(final DeviceVolumeState settings, final double volume) {
        this.settings = settings;
        this.value = volume;
    }

    @Override
    public final void accept(final Object client, final Object task) {
        BundleConsumer completion = (BundleConsumer)task;
        com.google.android.gms.common.internal.a deviceClient = (DeviceClient)client;
        RemoteStub stub = (DeviceService)deviceClient.i();
        double currentVolume = this.settings.currentVolume;
        int muted = this.settings.muted ? 1 : 0;
        ParcelOptions options = MediaUtil.createDefault();
        // The write order is the payload sent with code 7, so any change must match the receiving
        // side: requested value, then current volume, then mute as 1 or 0, then default options.
        Parcel parcel = stub.obtainData();
        parcel.writeDouble(this.value);
        parcel.writeDouble(currentVolume);
        parcel.writeInt(muted);
        ParcelCodec.writeParcelable(parcel, options);
        stub.send(parcel, 7);
        // Completion is set as soon as send returns, without reading any reply.
        completion.setResult(null);
    }
}
