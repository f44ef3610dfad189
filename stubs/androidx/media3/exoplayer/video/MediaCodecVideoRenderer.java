// Stand-in for media3's MediaCodecVideoRenderer, which no registry here serves: built from its builder,
// it decides when a late frame is dropped, and lists the decoders a selector gives for a video format.
package androidx.media3.exoplayer.video;

import android.content.Context;
import androidx.media3.common.Format;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecRenderer;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import java.util.Collections;
import java.util.List;

public class MediaCodecVideoRenderer extends MediaCodecRenderer {
    public static final class Builder {
        final Context context;
        MediaCodecSelector mediaCodecSelector = MediaCodecSelector.DEFAULT;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaCodecSelector(MediaCodecSelector mediaCodecSelector) {
            this.mediaCodecSelector = mediaCodecSelector;
            return this;
        }
    }

    protected final Context context;
    protected final MediaCodecSelector mediaCodecSelector;

    public MediaCodecVideoRenderer(Builder builder) {
        context = builder.context;
        mediaCodecSelector = builder.mediaCodecSelector;
    }

    /** A frame more than 30 ms late is dropped, unless it is the last one. */
    public boolean shouldDropOutputBuffer(long earlyUs, long elapsedRealtimeUs, boolean isLastBuffer) {
        return earlyUs < -30_000 && !isLastBuffer;
    }

    public static List<MediaCodecInfo> getDecoderInfos(MediaCodecSelector mediaCodecSelector, Format format,
            boolean requiresSecureDecoder, boolean requiresTunnelingDecoder) throws MediaCodecUtil.DecoderQueryException {
        if (format.sampleMimeType == null) return Collections.emptyList();
        return mediaCodecSelector.getDecoderInfos(format.sampleMimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    }
}
