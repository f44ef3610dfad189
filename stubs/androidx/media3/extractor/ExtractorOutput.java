// Stand-in for media3's ExtractorOutput, which no registry here serves: what an extractor reports its
// tracks, the end of the track list and its seek map to.
package androidx.media3.extractor;

public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
