/*
 * Stand-in: builder of the licence server's HTTP client (ClientHttp). It keeps the settings it is
 * given; the client it builds never reaches the network (see lm1).
 */
package unnamed;

import java.util.concurrent.TimeUnit;

public final class ConstructeurClient {
    long connectTimeoutMs = 10_000L;
    boolean followRedirects = true;

    public ConstructeurClient connectTimeout(long duree, TimeUnit unite) {
        this.connectTimeoutMs = unite.toMillis(duree);
        return this;
    }

    public ConstructeurClient followRedirects(boolean suivre) {
        this.followRedirects = suivre;
        return this;
    }

    public ClientHttp build() {
        return new ClientHttp(connectTimeoutMs, followRedirects);
    }
}
