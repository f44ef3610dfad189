// Stand-in for media3's DecoderReuseEvaluation, which no registry here serves: whether a decoder is kept
// across a format change.
package androidx.media3.exoplayer;

public final class DecoderReuseEvaluation {
    public final String decoderName;
    public final int result;

    public DecoderReuseEvaluation(String decoderName, int result) {
        this.decoderName = decoderName;
        this.result = result;
    }
}
