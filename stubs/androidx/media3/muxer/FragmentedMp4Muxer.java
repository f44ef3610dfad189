// Stand-in for media3's FragmentedMp4Muxer, which no registry here serves: a plain fragmented MP4
// writer that encodes nothing and describes no codec. The first sample brings the header out: ftyp,
// then moov with one trak per track added (its id, a timescale of 1 000 000 so that times stay in µs,
// and its handler, vide or soun) and mvex. Samples are held until a key sample of the first track
// starts a new fragment; a fragment goes out as moof (mfhd, then for each track a traf: tfhd, tfdt with
// its first time, trun with each sample's duration, size, flags and the data offset) followed by mdat
// with the samples' bytes. A sample lasts until the next one of its track; the last one held lasts
// as long as the one before it. close writes the fragment still held.
package androidx.media3.muxer;

import androidx.media3.common.Format;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class FragmentedMp4Muxer {
    /** Picture sample types the muxer takes. */
    public static final Set<String> imageMimes = new HashSet<>(Arrays.asList("video/avc", "video/hevc", "video/av01"));

    private static final int TIMESCALE = 1_000_000;

    private final WritableByteChannel output;
    private final List<Format> tracks = new ArrayList<>();
    private final List<List<Sample>> held = new ArrayList<>();
    private final List<Long> lastDurations = new ArrayList<>();
    private boolean headerWritten;
    private int sequence;

    public FragmentedMp4Muxer(WritableByteChannel output) {
        this.output = output;
    }

    public int addTrack(Format format) {
        tracks.add(format);
        held.add(new ArrayList<>());
        lastDurations.add(0L);
        return tracks.size() - 1;
    }

    public void writeSample(int trackId, ByteBuffer data, BufferInfo info) throws MuxerException {
        if (!headerWritten) {
            write(header());
            headerWritten = true;
        }
        if (trackId == 0 && (info.flags & 1) != 0 && !held.get(0).isEmpty()) fragment(info.presentationTimeUs);
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        held.get(trackId).add(new Sample(bytes, info.presentationTimeUs, (info.flags & 1) != 0));
    }

    public void close() throws MuxerException {
        for (List<Sample> samples : held) {
            if (!samples.isEmpty()) {
                fragment(-1L);
                return;
            }
        }
    }

    private byte[] header() throws MuxerException {
        Boxes moov = new Boxes();
        moov.box("mvhd", new Boxes().i32(0).i32(0).i32(0).i32(1000).i32(0).i32(0x00010000).i16(0x0100)
            .zeros(10).matrix().zeros(24).i32(tracks.size() + 1));
        Boxes mvex = new Boxes();
        for (int t = 0; t < tracks.size(); t++) {
            String mime = tracks.get(t).sampleMimeType;
            boolean picture = mime != null && mime.startsWith("video/");
            Boxes mdia = new Boxes()
                .box("mdhd", new Boxes().i32(0).i32(0).i32(0).i32(TIMESCALE).i32(0).i16(0x55C4).i16(0))
                .box("hdlr", new Boxes().i32(0).i32(0).text(picture ? "vide" : "soun").zeros(12).text("stand-in").zeros(1));
            moov.box("trak", new Boxes()
                .box("tkhd", new Boxes().i32(3).i32(0).i32(0).i32(t + 1).i32(0).i32(0).zeros(8).i16(0).i16(0)
                    .i16(picture ? 0 : 0x0100).i16(0).matrix().i32(0).i32(0))
                .box("mdia", mdia));
            mvex.box("trex", new Boxes().i32(0).i32(t + 1).i32(1).i32(0).i32(0).i32(0));
        }
        moov.box("mvex", mvex);
        return new Boxes()
            .box("ftyp", new Boxes().text("isom").i32(0x200).text("isom").text("iso6").text("mp41"))
            .box("moov", moov).bytes();
    }

    /** Writes the samples held as one fragment; nextTimeUs, the time of the first track's next sample, or -1. */
    private void fragment(long nextTimeUs) throws MuxerException {
        sequence++;
        byte[] moof = moof(0, nextTimeUs);
        moof = moof(moof.length + 8, nextTimeUs);
        Boxes mdat = new Boxes();
        for (List<Sample> samples : held) {
            for (Sample s : samples) mdat.raw(s.bytes);
        }
        byte[] fragment = new Boxes().raw(moof).box("mdat", mdat).bytes();
        for (int t = 0; t < held.size(); t++) {
            List<Sample> samples = held.get(t);
            if (!samples.isEmpty()) lastDurations.set(t, duration(t, samples.size() - 1, nextTimeUs));
            samples.clear();
        }
        write(fragment);
    }

    /** The moof of the samples held, their data starting dataOffset bytes after its first byte. */
    private byte[] moof(int dataOffset, long nextTimeUs) throws MuxerException {
        Boxes moof = new Boxes().box("mfhd", new Boxes().i32(0).i32(sequence));
        int offset = dataOffset;
        for (int t = 0; t < held.size(); t++) {
            List<Sample> samples = held.get(t);
            if (samples.isEmpty()) continue;
            Boxes trun = new Boxes().i32(0x000701).i32(samples.size()).i32(offset);
            for (int k = 0; k < samples.size(); k++) {
                Sample s = samples.get(k);
                trun.i32((int) duration(t, k, nextTimeUs)).i32(s.bytes.length).i32(s.key ? 0x02000000 : 0x01010000);
                offset += s.bytes.length;
            }
            moof.box("traf", new Boxes()
                .box("tfhd", new Boxes().i32(0x020000).i32(t + 1))
                .box("tfdt", new Boxes().i32(0x01000000).i64(samples.get(0).timeUs))
                .box("trun", trun));
        }
        return new Boxes().box("moof", moof).bytes();
    }

    private long duration(int track, int k, long nextTimeUs) {
        List<Sample> samples = held.get(track);
        if (k + 1 < samples.size()) return samples.get(k + 1).timeUs - samples.get(k).timeUs;
        if (track == 0 && nextTimeUs >= 0) return nextTimeUs - samples.get(k).timeUs;
        return k > 0 ? samples.get(k).timeUs - samples.get(k - 1).timeUs : lastDurations.get(track);
    }

    private void write(byte[] bytes) throws MuxerException {
        try {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) output.write(buffer);
        } catch (IOException | RuntimeException e) {
            throw new MuxerException("cannot write the fragmented MP4", e);
        }
    }

    private static final class Sample {
        final byte[] bytes;
        final long timeUs;
        final boolean key;

        Sample(byte[] bytes, long timeUs, boolean key) {
            this.bytes = bytes;
            this.timeUs = timeUs;
            this.key = key;
        }
    }

    /** Big-endian fields and boxes (size, type, content). */
    private static final class Boxes {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        Boxes i16(int v) throws MuxerException {
            try { out.writeShort(v); } catch (IOException e) { throw new MuxerException("box", e); }
            return this;
        }

        Boxes i32(int v) throws MuxerException {
            try { out.writeInt(v); } catch (IOException e) { throw new MuxerException("box", e); }
            return this;
        }

        Boxes i64(long v) throws MuxerException {
            try { out.writeLong(v); } catch (IOException e) { throw new MuxerException("box", e); }
            return this;
        }

        Boxes zeros(int n) {
            bytes.write(new byte[n], 0, n);
            return this;
        }

        Boxes text(String s) {
            return raw(s.getBytes(StandardCharsets.US_ASCII));
        }

        Boxes raw(byte[] b) {
            bytes.write(b, 0, b.length);
            return this;
        }

        /** The unity matrix of mvhd and tkhd. */
        Boxes matrix() throws MuxerException {
            return i32(0x00010000).i32(0).i32(0).i32(0).i32(0x00010000).i32(0).i32(0).i32(0).i32(0x40000000);
        }

        Boxes box(String type, Boxes content) throws MuxerException {
            byte[] c = content.bytes();
            return i32(8 + c.length).text(type).raw(c);
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }
    }
}
