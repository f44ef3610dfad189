/*
 * Describes one run of input text assigned to a segment mode, given as a start offset and a
 * character length, plus the index of the encoder used for it. The shared encoding context
 * supplies both the full text and the encoder set, and size and toString read them from there.
 */
package unnamed;

import kotlin.Pair;

public final class EncodedSegment {
    public final NodeContext encoding;
    public final SegmentMode mode;
    public final int start;
    public final int eciIndex;
    public final int length;

    public EncodedSegment(NodeContext encoding, SegmentMode mode, int i, int i2, int i3) {
        this.encoding = encoding;
        this.mode = mode;
        this.start = i;
        this.eciIndex = i2;
        this.length = i3;
    }

    /**
     * For every mode except BYTE, the stored length is the size; BYTE mode encodes the substring
     * with the charset at eciIndex and counts bytes, so one accented character can count as 2 in
     * UTF-8.
     */
    public final int size() {
        SegmentMode mode = this.mode;
        SegmentMode byteMode = SegmentMode.BYTE;
        int i = this.length;
        if (mode != byteMode) {
            return i;
        }
        // The input is a pair holding the full text first and the encoder set second.
        Pair pair = (Pair) this.encoding.input;
        return ((String) pair.getFirst()).substring(this.start, this.start + i).getBytes(((EncoderSet) pair.getSecond()).encoders[this.eciIndex].charset()).length;
    }

    /**
     * ECI segments print their charset's display name; every other mode prints its substring with
     * each character outside space through tilde replaced by a dot, so "a\nb" becomes "a.b".
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        SegmentMode segmentMode = this.mode;
        sb.append(segmentMode);
        sb.append('(');
        Pair pair = (Pair) this.encoding.input;
        if (segmentMode == SegmentMode.ECI) {
            sb.append(((EncoderSet) pair.getSecond()).encoders[this.eciIndex].charset().displayName());
        } else {
            String text = ((String) pair.getFirst()).substring(this.start, this.start + this.length);
            StringBuilder printable = new StringBuilder();
            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) >= ' ' && text.charAt(i) <= '~') {
                    printable.append(text.charAt(i));
                } else {
                    printable.append('.');
                }
            }
            sb.append(printable.toString());
        }
        sb.append(')');
        return sb.toString();
    }
}
