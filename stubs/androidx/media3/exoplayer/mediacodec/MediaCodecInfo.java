// Stand-in for media3's MediaCodecInfo, which no registry here serves: a decoder's name, type and
// capabilities, whether it runs in hardware or in software only, and whether it takes a format.
package androidx.media3.exoplayer.mediacodec;

import android.content.Context;
import android.media.MediaCodecList;
import androidx.media3.common.Format;

public final class MediaCodecInfo {
    public final String name;
    public final String mimeType;
    public final boolean hardwareAccelerated;
    public final boolean softwareOnly;
    public final android.media.MediaCodecInfo.CodecCapabilities capabilities;

    public MediaCodecInfo(String name, String mimeType, boolean hardwareAccelerated, boolean softwareOnly,
            android.media.MediaCodecInfo.CodecCapabilities capabilities) {
        this.name = name;
        this.mimeType = mimeType;
        this.hardwareAccelerated = hardwareAccelerated;
        this.softwareOnly = softwareOnly;
        this.capabilities = capabilities;
    }

    /** Whether this decoder takes the format's type and, when known, its picture size. */
    public boolean supportsFormat(Context context, Format format) {
        if (format.sampleMimeType == null || !format.sampleMimeType.equalsIgnoreCase(mimeType)) return false;
        for (android.media.MediaCodecInfo codec : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
            if (!codec.getName().equals(name)) continue;
            android.media.MediaCodecInfo.VideoCapabilities video = codec.getCapabilitiesForType(mimeType).getVideoCapabilities();
            return video == null || format.width <= 0 || format.height <= 0 || video.isSizeSupported(format.width, format.height);
        }
        return false;
    }
}
