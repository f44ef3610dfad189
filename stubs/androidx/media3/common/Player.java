// Stand-in for media3's Player interface, which no registry here serves: the states, the calls and the
// listener that the app uses.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(PlaybackException error) {}

        default void onPlayerErrorChanged(PlaybackException error) {}

        default void onMediaItemTransition(MediaItem mediaItem, int reason) {}

        default void onRenderedFirstFrame() {}
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    int getPlaybackState();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    boolean isPlaying();

    long getCurrentPosition();

    long getBufferedPosition();

    long getDuration();

    void seekTo(long positionMs);

    void setMediaItem(MediaItem mediaItem);

    void prepare();

    void play();

    void pause();

    void stop();

    void release();
}
