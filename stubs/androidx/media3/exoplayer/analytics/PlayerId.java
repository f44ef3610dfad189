// Stand-in for media3's PlayerId, which no registry here serves: identifies one player instance.
package androidx.media3.exoplayer.analytics;

public final class PlayerId {
    public static final PlayerId UNSET = new PlayerId("");

    public final String name;

    public PlayerId(String name) {
        this.name = name;
    }
}
