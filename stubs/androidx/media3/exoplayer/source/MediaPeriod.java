// Stand-in for media3's MediaPeriod, which no registry here serves: one period of a media source
// (none of its members is called here).
package androidx.media3.exoplayer.source;

public interface MediaPeriod {
}
