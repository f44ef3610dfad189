/*
 * Stand-in for the Google Cast MediaInfo (play-services-cast is not served here): the description
 * of a stream sent to a cast device. No cast device is ever found here; it keeps only the stream
 * type (d) that the project reads.
 */
package com.google.android.gms.cast;

public class MediaInfo {
    /** The stream type: 1 buffered, 2 live, -1 none. */
    public final int d;

    public MediaInfo(String contentId, int streamType, String contentType, Object metadata,
                     long durationMs, Object mediaTracks, Object textTrackStyle, String customData,
                     Object adBreaks, Object adBreakClips, String entity, Object vmapAdsRequest,
                     long startAbsoluteTime, String atvEntity, String contentUrl,
                     String hlsSegmentFormat, String hlsVideoSegmentFormat) {
        this.d = streamType;
    }
}
