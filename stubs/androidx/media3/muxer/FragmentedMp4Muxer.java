// Stand-in for media3's FragmentedMp4Muxer, which no registry here serves: no fragmented MP4 writer is
// built into this program, so tracks are only counted and writing a sample fails with MuxerException.
package androidx.media3.muxer;

import androidx.media3.common.Format;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class FragmentedMp4Muxer {
    /** Picture sample types the muxer takes. */
    public static final Set<String> imageMimes = new HashSet<>(Arrays.asList("video/avc", "video/hevc", "video/av01"));

    private int pistes;

    public FragmentedMp4Muxer(WritableByteChannel output) {}

    public int addTrack(Format format) {
        return pistes++;
    }

    public void writeSample(int trackId, ByteBuffer data, BufferInfo info) throws MuxerException {
        throw new MuxerException("no fragmented MP4 writer in this build", null);
    }

    public void close() throws MuxerException {}
}
