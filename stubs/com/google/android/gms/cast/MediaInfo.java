/*
 * Stand-in for the Google Cast MediaInfo (play-services-cast is not served here): the description
 * of a stream sent to a cast device, built field by field with a Builder. No cast device is ever
 * found here; it keeps the stream type (d) and the custom data the TV sends back (C, none here) that
 * the project reads.
 */
package com.google.android.gms.cast;

import org.json.JSONObject;

public class MediaInfo {
    /** The stream type: 1 buffered, 2 live, -1 none. */
    public final int d;
    /** The custom data, as the TV's player gives it back. */
    public final JSONObject C = null;

    public MediaInfo(String contentId, int streamType, String contentType, Object metadata,
                     long durationMs, Object mediaTracks, Object textTrackStyle, String customData,
                     Object adBreaks, Object adBreakClips, String entity, Object vmapAdsRequest,
                     long startAbsoluteTime, String atvEntity, String contentUrl,
                     String hlsSegmentFormat, String hlsVideoSegmentFormat) {
        this.d = streamType;
    }

    /** The parts of a MediaInfo, set one by one. */
    public static class Builder {
        public String contentId;
        public String contentUrl;
        public int streamType = -1;
        public String contentType;
        public String hlsSegmentFormat;
        public String hlsVideoSegmentFormat;
        public Object metadata;
        public String customData;

        public Builder(String contentId) {
            this.contentId = contentId;
        }
    }
}
