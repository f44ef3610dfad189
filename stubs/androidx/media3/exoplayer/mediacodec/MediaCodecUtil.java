// Stand-in for media3's MediaCodecUtil, which no registry here serves: lists the device's decoders for a
// MIME type through android.media.MediaCodecList.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import java.util.ArrayList;
import java.util.List;

public final class MediaCodecUtil {
    public static final class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    private MediaCodecUtil() {}

    public static List<MediaCodecInfo> getDecoderInfos(String mimeType, boolean secure, boolean tunneling)
            throws DecoderQueryException {
        List<MediaCodecInfo> infos = new ArrayList<>();
        try {
            for (android.media.MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (codec.isEncoder()) continue;
                for (String type : codec.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) continue;
                    if (secure && !codec.getCapabilitiesForType(type).isFeatureSupported("secure-playback")) continue;
                    if (tunneling && !codec.getCapabilitiesForType(type).isFeatureSupported("tunneled-playback")) continue;
                    infos.add(new MediaCodecInfo(codec.getName(), type, codec.isHardwareAccelerated(), codec.isSoftwareOnly()));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return infos;
    }
}
