/*
 * Lazily builds and caches a platform VolumeProvider for a media session owner. The provider is
 * built from the control type, the maximum and current volume and, on API 30 and later, the
 * control id.
 */
package unnamed;

import android.media.VolumeProvider;
import android.os.Build;

public final class VolumeProviderHolder {
    public final MediaSessionOwner owner;
    public VolumeProvider provider;
    public final int volumeControl;
    public final int maxVolume;
    /**
     * This is the only mutable setting. Its value is passed into the provider when the provider is
     * first built, so a later change here does not reach an existing provider.
     */
    public int currentVolume;
    public final String controlId;

    public VolumeProviderHolder(MediaSessionOwner owner, int volumeControl, int maxVolume, int currentVolume, String controlId) {
        this.owner = owner;
        this.volumeControl = volumeControl;
        this.maxVolume = maxVolume;
        this.currentVolume = currentVolume;
        this.controlId = controlId;
    }

    public final VolumeProvider getVolumeProvider() {
        VolumeProvider volumeProvider = this.provider;
        // The provider is built on the first call, and later calls return the same instance for as
        // long as the provider field stays set.
        if (volumeProvider == null) {
            // API 30 added the control id to VolumeProvider
            VolumeProvider created = Build.VERSION.SDK_INT >= 30 ? new VolumeProviderApi30(this, this.volumeControl, this.maxVolume, this.currentVolume, this.controlId) : new VolumeProviderLegacy(this, this.volumeControl, this.maxVolume, this.currentVolume);
            this.provider = created;
            return created;
        }
        return volumeProvider;
    }
}
