/*
 * Proxy selector that sends every URI over a direct connection and ignores connection failures.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    @Override
    public final void connectFailed(URI uri, SocketAddress socketAddress, IOException ioException) {
    }

    @Override
    public final List select(URI uri) {
        // A non-null URI always gets a one-element list holding Proxy.NO_PROXY; a null URI goes to
        // the precondition failure, and null is returned only if that call returns.
        if (uri != null) {
            return CollectionsFactory.listOf(Proxy.NO_PROXY);
        }
        ErreurImpossible.throwIllegalArgument("uri must not be null");
        return null;
    }
}
