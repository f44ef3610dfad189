// Stand-in for media3's MetadataRetriever, which no registry here serves: reads the track groups of a
// media item. The stand-in reads no container: the groups it promises fail at once.
package androidx.media3.exoplayer;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.TrackGroupArray;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

public final class MetadataRetriever implements AutoCloseable {
    public MetadataRetriever(Builder builder) {
    }

    public Future<TrackGroupArray> retrieveTrackGroups() {
        CompletableFuture<TrackGroupArray> groupes = new CompletableFuture<>();
        groupes.completeExceptionally(new UnsupportedOperationException("stand-in: no track reader"));
        return groupes;
    }

    @Override
    public void close() {
    }

    public static final class Builder {
        public Builder(MediaItem mediaItem, MediaSource.Factory mediaSourceFactory) {
        }
    }
}
