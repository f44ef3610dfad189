// Stand-in for media3's ffmpeg extension, which no registry here serves: its decoder error.
package androidx.media3.decoder.ffmpeg;

public final class FfmpegDecoderException extends Exception {
    public FfmpegDecoderException(String message) {
        super(message);
    }
}
