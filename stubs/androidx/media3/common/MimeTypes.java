// Stand-in for media3's MimeTypes, which no registry here serves: the type tests the app calls.
package androidx.media3.common;

public final class MimeTypes {
    private MimeTypes() {}

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }
}
