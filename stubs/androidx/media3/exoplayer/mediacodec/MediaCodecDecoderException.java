// Stand-in for media3's MediaCodecDecoderException, which no registry here serves: a decoder failure and
// the decoder that failed.
package androidx.media3.exoplayer.mediacodec;

public class MediaCodecDecoderException extends Exception {
    public final MediaCodecInfo codecInfo;

    public MediaCodecDecoderException(Throwable cause, MediaCodecInfo codecInfo) {
        super("Decoder failed: " + (codecInfo == null ? null : codecInfo.name), cause);
        this.codecInfo = codecInfo;
    }
}
