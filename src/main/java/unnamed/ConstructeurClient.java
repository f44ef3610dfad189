/*
 * Stand-in: builder of the licence server's HTTP client (ClientHttp). It keeps the settings it is
 * given (connect timeout, redirects), which each call (lm1) applies.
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
