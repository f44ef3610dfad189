// Stand-in for media3's FLV TagPayloadReader, which no registry here serves: a reader of one kind
// of FLV tag, built over the output its samples go to.
package androidx.media3.extractor.flv;

public abstract class TagPayloadReader {
    protected final Object output;

    protected TagPayloadReader(Object output) {
        this.output = output;
    }
}
