// Stand-in for media3's NalUnitUtil, which no registry here serves: reads an H.264 sequence parameter
// set (profile, level, size, scan, picture order and reordering).
package androidx.media3.container;

public final class NalUnitUtil {
    private NalUnitUtil() {}

    public static final class SpsData {
        public final int profileIdc;
        public final int levelIdc;
        public final int width;
        public final int height;
        public final boolean frameMbsOnly;
        public final int picOrderCountType;
        public final int maxNumReorderFrames;

        public SpsData(int profileIdc, int levelIdc, int width, int height, boolean frameMbsOnly,
                int picOrderCountType, int maxNumReorderFrames) {
            this.profileIdc = profileIdc;
            this.levelIdc = levelIdc;
            this.width = width;
            this.height = height;
            this.frameMbsOnly = frameMbsOnly;
            this.picOrderCountType = picOrderCountType;
            this.maxNumReorderFrames = maxNumReorderFrames;
        }
    }

    /** Parses the SPS NAL unit in data[offset, limit), its header byte first. */
    public static SpsData parseSpsNalUnit(byte[] data, int offset, int limit) {
        Bits b = new Bits(unescape(data, offset + 1, limit));
        int profileIdc = b.bits(8);
        b.bits(8); // constraint flags
        int levelIdc = b.bits(8);
        b.ue(); // seq_parameter_set_id
        int chromaFormatIdc = 1;
        boolean separateColourPlane = false;
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138) {
            chromaFormatIdc = b.ue();
            if (chromaFormatIdc == 3) separateColourPlane = b.bit();
            b.ue(); // bit_depth_luma_minus8
            b.ue(); // bit_depth_chroma_minus8
            b.bit(); // qpprime_y_zero_transform_bypass_flag
            if (b.bit()) { // seq_scaling_matrix_present_flag
                for (int i = 0; i < (chromaFormatIdc != 3 ? 8 : 12); i++) {
                    if (b.bit()) skipScalingList(b, i < 6 ? 16 : 64);
                }
            }
        }
        b.ue(); // log2_max_frame_num_minus4
        int picOrderCountType = b.ue();
        if (picOrderCountType == 0) {
            b.ue();
        } else if (picOrderCountType == 1) {
            b.bit();
            b.se();
            b.se();
            int cycle = b.ue();
            for (int i = 0; i < cycle; i++) b.se();
        }
        int maxNumRefFrames = b.ue();
        b.bit(); // gaps_in_frame_num_value_allowed_flag
        int widthInMbs = b.ue() + 1;
        int heightInMapUnits = b.ue() + 1;
        boolean frameMbsOnly = b.bit();
        int frameHeightInMbs = (2 - (frameMbsOnly ? 1 : 0)) * heightInMapUnits;
        if (!frameMbsOnly) b.bit(); // mb_adaptive_frame_field_flag
        b.bit(); // direct_8x8_inference_flag
        int width = widthInMbs * 16;
        int height = frameHeightInMbs * 16;
        // Parsing ends after the cropping window. The VUI that may follow is never read, so
        // nothing here gives the pixel aspect ratio, which media3's parser takes from the VUI.
        if (b.bit()) { // frame_cropping_flag
            int left = b.ue(), right = b.ue(), top = b.ue(), bottom = b.ue();
            int arrayType = separateColourPlane ? 0 : chromaFormatIdc;
            int cropX = arrayType == 0 ? 1 : (arrayType == 3 ? 1 : 2);
            int cropY = (arrayType == 0 ? 1 : (arrayType == 1 ? 2 : 1)) * (2 - (frameMbsOnly ? 1 : 0));
            width -= (left + right) * cropX;
            height -= (top + bottom) * cropY;
        }
        // Without VUI bitstream restrictions, the stream may reorder as many frames as it references.
        return new SpsData(profileIdc, levelIdc, width, height, frameMbsOnly, picOrderCountType, maxNumRefFrames);
    }

    private static void skipScalingList(Bits b, int size) {
        int last = 8, next = 8;
        for (int j = 0; j < size; j++) {
            if (next != 0) next = (last + b.se() + 256) % 256;
            last = next == 0 ? last : next;
        }
    }

    /** Removes the emulation prevention bytes (00 00 03). */
    private static byte[] unescape(byte[] data, int offset, int limit) {
        byte[] out = new byte[Math.max(0, limit - offset)];
        int n = 0, zeros = 0;
        for (int i = offset; i < limit; i++) {
            if (zeros >= 2 && data[i] == 3) {
                zeros = 0;
                continue;
            }
            zeros = data[i] == 0 ? zeros + 1 : 0;
            out[n++] = data[i];
        }
        return java.util.Arrays.copyOf(out, n);
    }

    private static final class Bits {
        private final byte[] data;
        private int position;

        Bits(byte[] data) {
            this.data = data;
        }

        boolean bit() {
            if (position >= data.length * 8) throw new IllegalStateException("SPS too short");
            boolean set = ((data[position >> 3] >> (7 - (position & 7))) & 1) == 1;
            position++;
            return set;
        }

        int bits(int n) {
            int value = 0;
            for (int i = 0; i < n; i++) value = (value << 1) | (bit() ? 1 : 0);
            return value;
        }

        int ue() {
            int zeros = 0;
            while (!bit()) zeros++;
            return (1 << zeros) - 1 + (zeros > 0 ? bits(zeros) : 0);
        }

        int se() {
            int code = ue();
            return (code & 1) == 1 ? (code + 1) / 2 : -(code / 2);
        }
    }
}
