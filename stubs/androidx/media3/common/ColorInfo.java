// Stand-in for media3's ColorInfo, which no registry here serves: the colour space and bit depth of a
// video track.
package androidx.media3.common;

public final class ColorInfo {
    public final int colorSpace;
    public final int colorRange;
    public final int colorTransfer;
    public final int lumaBitdepth;

    public ColorInfo(int colorSpace, int colorRange, int colorTransfer, int lumaBitdepth) {
        this.colorSpace = colorSpace;
        this.colorRange = colorRange;
        this.colorTransfer = colorTransfer;
        this.lumaBitdepth = lumaBitdepth;
    }
}
