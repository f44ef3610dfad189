/*
 * Stand-in for the Google Cast MediaInfo (play-services-cast is not served here): the description
 * of a stream sent to a cast device, built field by field with a Builder. It keeps the address
 * (content id and URL), the stream type, the content type, the metadata (title), the duration and
 * the custom data, which the TV's player gives back as a JSON object.
 */
package com.google.android.gms.cast;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfo {
    public final String contentId;
    public final String contentUrl;
    /** The stream type: 1 buffered, 2 live, -1 none. */
    public final int streamType;
    public final String contentType;
    public final MediaMetadata metadata;
    /** The duration in ms, -1 when unknown. */
    public final long streamDuration;
    /** The custom data, as the TV's player gives it back. */
    public final JSONObject customData;

    public MediaInfo(String contentId, int streamType, String contentType, MediaMetadata metadata,
                     long durationMs, Object mediaTracks, Object textTrackStyle, String customData,
                     Object adBreaks, Object adBreakClips, String entity, Object vmapAdsRequest,
                     long startAbsoluteTime, String atvEntity, String contentUrl,
                     String hlsSegmentFormat, String hlsVideoSegmentFormat) {
        this.contentId = contentId;
        this.contentUrl = contentUrl;
        this.streamType = streamType;
        this.contentType = contentType;
        this.metadata = metadata;
        this.streamDuration = durationMs;
        this.customData = json(customData);
    }

    private static JSONObject json(String text) {
        if (text == null) return null;
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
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
