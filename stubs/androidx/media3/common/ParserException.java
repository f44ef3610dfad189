// Stand-in for media3's ParserException, which no registry here serves: a malformed or unsupported stream.
package androidx.media3.common;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
