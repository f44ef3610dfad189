/*
 * The ID3 frame filters of MediaUtil.peekMetadata: PRIMARY when ID3 metadata is off, SECONDARY for
 * the alternate reading.
 */
package unnamed;

public final class FrameFilters {
    public static final FrameFilter PRIMARY = new FrameFilter() {
    };
    public static final FrameFilter SECONDARY = new FrameFilter() {
    };

    private FrameFilters() {
    }
}
