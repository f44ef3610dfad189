// Stand-in for media3's ffmpeg extension, which no registry here serves: no native library is loaded,
// so it is never available and supports no format.
package androidx.media3.decoder.ffmpeg;

public final class FfmpegLibrary {
    private FfmpegLibrary() {}

    public static boolean isAvailable() {
        return false;
    }

    public static boolean supportsFormat(String mimeType) {
        return false;
    }
}
