package unnamed;

/** The AV1 sequence header flags that frame headers depend on. */
public final class ObuSequenceConfig {
    public final boolean reducedStillPicture;
    public final boolean frameIdNumbersPresent;
    public final boolean showFrameFlagsPresent;
    public final boolean frameRefsShortSignaling;
    public final boolean decoderModelInfoPresent;
    /** Number of bits of the frame header's order hint. */
    public final int bitCount;

    public ObuSequenceConfig(boolean reducedStillPicture, boolean frameIdNumbersPresent, boolean showFrameFlagsPresent,
            boolean frameRefsShortSignaling, boolean decoderModelInfoPresent, int bitCount) {
        this.reducedStillPicture = reducedStillPicture;
        this.frameIdNumbersPresent = frameIdNumbersPresent;
        this.showFrameFlagsPresent = showFrameFlagsPresent;
        this.frameRefsShortSignaling = frameRefsShortSignaling;
        this.decoderModelInfoPresent = decoderModelInfoPresent;
        this.bitCount = bitCount;
    }
}
