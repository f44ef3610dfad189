// Stand-in for media3's TrackSelectionParameters, which no registry here serves: the track selection constraints. No member is read.
package androidx.media3.common;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT_WITHOUT_CONTEXT = new TrackSelectionParameters();
}
