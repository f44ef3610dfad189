/*
 * Records, for a comma-separated Format line, which column holds layer, start, end, style and
 * text, plus the total column count. parseFormatLine is where the line is checked; the constructor
 * stores the indices as given.
 */
package unnamed;

import androidx.media3.common.util.Assertions;

import android.text.TextUtils;

public final class SubtitleFormat {
    public final int end;
    public final int fieldCount;
    public final int layer;
    public final int start;
    public final int style;
    public final int text;

    public SubtitleFormat(int i, int i2, int i3, int i4, int i5, int i6) {
        this.layer = i;
        this.start = i2;
        this.end = i3;
        this.style = i4;
        this.text = i5;
        this.fieldCount = i6;
    }

    /**
     * The 7 characters of "Format:" are cut off, then each name is trimmed and lowercased, so "
     * Layer, Start, End, Style, Text" gives 0, 1, 2, 3, 4 with fieldCount 5. Unknown names are
     * skipped but still counted, and a repeated name keeps its last index. A missing layer or
     * style stays -1, while a missing start, end or text makes the method return null.
     */
    public static SubtitleFormat parseFormatLine(String str) {
        Assertions.checkArgument(str.startsWith("Format:"));
        String[] fields = TextUtils.split(str.substring(7), ",");
        int i = -1;
        int i2 = -1;
        int i3 = -1;
        int i4 = -1;
        int i5 = -1;
        for (int i6 = 0; i6 < fields.length; i6++) {
            String lowerAscii = MediaUtil.toLowerAscii(fields[i6].trim());
            lowerAscii.getClass();
            switch (lowerAscii) {
                case "layer":
                    i = i6;
                    break;
                case "start":
                    i2 = i6;
                    break;
                case "end":
                    i3 = i6;
                    break;
                case "style":
                    i4 = i6;
                    break;
                case "text":
                    i5 = i6;
                    break;
            }
        }
        if (i2 == -1 || i3 == -1 || i5 == -1) {
            return null;
        }
        return new SubtitleFormat(i, i2, i3, i4, i5, fields.length);
    }
}
