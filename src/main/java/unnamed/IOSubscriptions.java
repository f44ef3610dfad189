/*
 * Closes a resource after a block, keeping the block's failure as the main one, through the Kotlin
 * standard library.
 */
package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

public final class IOSubscriptions {
    private IOSubscriptions() {
    }

    public static void closeWithSuppressed(Closeable resource, Throwable cause) {
        CloseableKt.closeFinally(resource, cause);
    }
}
