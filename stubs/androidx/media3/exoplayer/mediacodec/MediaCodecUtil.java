// Stand-in for media3's MediaCodecUtil, which no registry here serves: lists the device's decoders for a
// MIME type through android.media.MediaCodecList, and reads a format's codec profile.
package androidx.media3.exoplayer.mediacodec;

import android.media.MediaCodecList;
import android.util.Pair;
import androidx.media3.common.Format;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MediaCodecUtil {
    public static final class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query underlying media codecs", cause);
        }
    }

    /** Decoder lists already read, by type; this stand-in reads them each time and leaves it empty. */
    public static final HashMap<Object, Object> decoderInfosCache = new HashMap<>();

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
                    infos.add(new MediaCodecInfo(codec.getName(), type, codec.isHardwareAccelerated(), codec.isSoftwareOnly(),
                            codec.getCapabilitiesForType(type)));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return infos;
    }

    /**
     * The codec profile and level of a format, read from its codecs string (avc1.PPCCLL, hvc1.P...);
     * null when they are not known. Only the profile is read here; the level is left at 0.
     */
    public static Pair<Integer, Integer> getCodecProfileAndLevel(Format format) {
        String codecs = format.codecs;
        if (codecs == null) return null;
        String[] parts = codecs.split("\\.");
        try {
            if ((parts[0].equals("avc1") || parts[0].equals("avc3")) && parts.length > 1 && parts[1].length() >= 2) {
                int profileIdc = Integer.parseInt(parts[1].substring(0, 2), 16);
                switch (profileIdc) {
                    case 66: return Pair.create(android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline, 0);
                    case 77: return Pair.create(android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileMain, 0);
                    case 100: return Pair.create(android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh, 0);
                    case 110: return Pair.create(android.media.MediaCodecInfo.CodecProfileLevel.AVCProfileHigh10, 0);
                    default: return null;
                }
            }
            if ((parts[0].equals("hvc1") || parts[0].equals("hev1")) && parts.length > 1) {
                String profile = parts[1].replaceAll("^[A-C]", "");
                if (profile.equals("1")) return Pair.create(android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain, 0);
                if (profile.equals("2")) return Pair.create(android.media.MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10, 0);
                return null;
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }
}
