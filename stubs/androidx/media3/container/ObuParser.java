// Stand-in for media3's ObuParser, which no registry here serves: only the error raised for an AV1 header
// feature that is not handled.
package androidx.media3.container;

public final class ObuParser {
    private ObuParser() {}

    public static final class NotYetImplementedException extends Exception {}
}
