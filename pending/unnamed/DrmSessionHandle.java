/*
 * Interface to a DRM session: its error, crypto object, state, whether a MIME type needs a secure
 * decoder, listener registration, open status and scheme UUID.
 */
package unnamed;

import androidx.media3.exoplayer.drm.DrmSession;

import java.util.UUID;

public interface DrmSessionHandle {
    DrmSession.DrmSessionException getError();

    DrmCryptoObject getCryptoObject();

    int getState();

    boolean requiresSecureDecoder(String mimeType);

    void addListener(DrmEventListener listener);

    void removeListener(DrmEventListener listener);

    boolean isOpen();

    UUID getSchemeUuid();
}
