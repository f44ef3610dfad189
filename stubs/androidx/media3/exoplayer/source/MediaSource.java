// Stand-in for media3's MediaSource, which no registry here serves: only the id of a media period and
// the factory type of media sources.
package androidx.media3.exoplayer.source;

public interface MediaSource {
    final class MediaPeriodId {
        public final Object periodUid;

        public MediaPeriodId(Object periodUid) {
            this.periodUid = periodUid;
        }
    }

    interface Factory {
    }
}
