/*
 * Stand-in for the Google Cast MediaLoadRequestData (play-services-cast is not served here): what a
 * load asks of the TV: the media, whether to play at once, the start position and the rate.
 */
package com.google.android.gms.cast;

public final class MediaLoadRequestData {
    public final MediaInfo mediaInfo;
    public final Boolean autoplay;
    public final long currentTime;
    public final double playbackRate;

    public MediaLoadRequestData(MediaInfo mediaInfo, Object queueData, Boolean autoplay, long currentTime,
                                double playbackRate, Object activeTrackIds, Object customData,
                                Object credentials, Object credentialsType, Object atvCredentials,
                                Object atvCredentialsType, long requestId) {
        this.mediaInfo = mediaInfo;
        this.autoplay = autoplay;
        this.currentTime = currentTime;
        this.playbackRate = playbackRate;
    }
}
