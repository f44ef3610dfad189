// Stand-in for media3's AudioAttributes, which no registry here serves: the audio attributes of what plays. No member is read.
package androidx.media3.common;

public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();
}
