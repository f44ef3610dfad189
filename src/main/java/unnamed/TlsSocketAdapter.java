package unnamed;

import java.io.IOException;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Declares how to check whether an SSLSocket is supported, configure it with a hostname and
 * protocol list, and read its selected protocol.
 */
public interface TlsSocketAdapter {
   boolean isSupported(SSLSocket socket);

   String getSelectedProtocol(SSLSocket socket) throws NoSuchMethodException;

   boolean isAvailable();

   void configure(SSLSocket socket, String hostname, List protocols) throws IOException, NoSuchMethodException;
}
