/*
 * Small static checks and stream helpers. The stream calls hand straight on to the Kotlin standard
 * library. The checks throw at once, as IllegalStateException or NullPointerException, when their
 * condition fails; otherwise they return nothing, or the checked reference.
 */
package unnamed;

import android.os.Looper;

import java.io.Closeable;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

/** Stream helpers of the Kotlin standard library (closing after use, copying) and the checks of the cast calls. */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * When cause is non-null, a failure while closing is added to cause as a suppressed exception
     * rather than replacing it.
     */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        CloseableKt.closeFinally(closeable, cause);
    }

    /**
     * Returns the number of bytes copied and leaves both streams open.
     */
    public static long copyTo(InputStream in, OutputStream out, int bufferSize) {
        return ByteStreamsKt.copyTo(in, out, bufferSize);
    }

    public static void checkMainThread() {
        // On a thread without a looper, myLooper gives null, which never equals the main looper,
        // so this throws there too.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Must be called from the main thread.");
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException("null reference");
        }
        return reference;
    }

    /**
     * The message is turned into text only on failure; a null message gives "null".
     */
    public static void checkState(Object message, boolean expression) {
        if (!expression) {
            throw new IllegalStateException(String.valueOf(message));
        }
    }

    /**
     * Always throws; it never returns normally.
     */
    public static void signalerNul(String message) {
        throw new NullPointerException(message);
    }
}
