/*
 * Stand-in: the licence server's HTTP client (also used for the messages server).
 * nouvelAppelImprobable wraps a request in a call (lm1) that makes it over java.net.
 */
package unnamed;

public final class ClientHttp {
    public final long connectTimeoutMs;
    public final boolean followRedirects;

    ClientHttp(long connectTimeoutMs, boolean followRedirects) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.followRedirects = followRedirects;
    }

    public lm1 nouvelAppelImprobable(h7 requete) {
        return new lm1(this, requete);
    }
}
