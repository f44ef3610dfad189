// Stand-in for media3's ExoPlayer, which no registry here serves: the player interface and its builder.
// Builder.build() hands back ExoPlayerImpl, a plain player that renders nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

public interface ExoPlayer extends Player {
    Format getVideoFormat();

    Format getAudioFormat();

    void setVideoFrameMetadataListener(VideoFrameMetadataListener listener);

    void clearVideoFrameMetadataListener(VideoFrameMetadataListener listener);

    void addAnalyticsListener(AnalyticsListener listener);

    void removeAnalyticsListener(AnalyticsListener listener);

    final class Builder {
        private final Context context;
        private DefaultRenderersFactory renderersFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public ExoPlayer build() {
            return new ExoPlayerImpl(context);
        }
    }
}
