/*
 * The system's name lookup (ServiceLookup.DEFAULT_LOOKUP): every address InetAddress gives for the
 * host. An unknown host goes up unchanged as UnknownHostException, which BoundedDns looks for.
 */
package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import kotlin.collections.ArraysKt;

public final class SystemLookup implements ServiceLookup {
    @Override
    public List lookup(String hostname) {
        try {
            return ArraysKt.toList(InetAddress.getAllByName(hostname));
        } catch (UnknownHostException e) {
            throw SystemLookup.<RuntimeException>rethrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
