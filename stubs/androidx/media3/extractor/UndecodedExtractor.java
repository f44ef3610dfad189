// Part of the stand-in for media3's extractors, which no registry here serves (no class of media3's
// own): what the MP4 and Matroska stand-ins share once a container is recognised. Nothing is decoded:
// the file's bytes go on, as they come, as the samples of one picture track (video/avc), each read a
// key sample of up to 64 KiB, 40 ms after the one before. With no index read, the only seek point is
// the file's start and the duration is unknown.
package androidx.media3.extractor;

import androidx.media3.common.C;
import androidx.media3.common.Format;

import java.io.IOException;

public abstract class UndecodedExtractor implements Extractor {
    private static final int SAMPLE_BYTES = 64 * 1024;
    private static final long SAMPLE_US = 40_000L;

    private ExtractorOutput output;
    private TrackOutput track;
    private long timeUs;

    /** Whether the input starts with these bytes. */
    protected static boolean startsWith(ExtractorInput input, byte[] signature, int at) {
        byte[] head = new byte[at + signature.length];
        for (int done = 0; done < head.length; ) {
            int n = input.read(head, done, head.length - done);
            if (n <= 0) return false;
            done += n;
        }
        for (int i = 0; i < signature.length; i++) {
            if (head[at + i] != signature[i]) return false;
        }
        return true;
    }

    @Override
    public void init(ExtractorOutput output) {
        this.output = output;
    }

    @Override
    public int read(ExtractorInput input, PositionHolder seekPosition) {
        if (track == null) {
            track = output.track(0, C.TRACK_TYPE_VIDEO);
            track.format(new Format.Builder().setSampleMimeType("video/avc").build());
            output.endTracks();
            output.seekMap(new SeekMap() {
                @Override
                public boolean isSeekable() {
                    return true;
                }

                @Override
                public long getDurationUs() {
                    return C.TIME_UNSET;
                }

                @Override
                public SeekPoints getSeekPoints(long timeUs) {
                    return new SeekPoints(new SeekPoint(0L, 0L));
                }
            });
        }
        int n;
        try {
            n = track.sampleData(input, SAMPLE_BYTES, true);
        } catch (IOException e) {
            // Passed on as it is, undeclared, as the MP4 and Matroska stand-ins' callers read them.
            throw UndecodedExtractor.<RuntimeException>passOn(e);
        }
        if (n == -1) return -1;
        track.sampleMetadata(timeUs, 1, n, 0, null);
        timeUs += SAMPLE_US;
        return 0;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T passOn(Throwable e) throws T {
        throw (T) e;
    }

    @Override
    public void seek(long position, long timeUs) {
        this.timeUs = timeUs;
    }

    @Override
    public void release() {
    }
}
