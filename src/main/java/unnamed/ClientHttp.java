/*
 * Stand-in: the licence server's HTTP client. nouvelAppelImprobable wraps a request in a call
 * (lm1) whose execution always answers as a refusing server would, without any network access.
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
