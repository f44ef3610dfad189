/*
 * Stand-in: one call of the licence server's client. The licence server is not reached from this
 * build: executer answers every request with a refusal (HTTP 403, no body).
 */
package unnamed;

public final class lm1 {
    public final ClientHttp client;
    public final h7 requete;

    public lm1(ClientHttp client, h7 requete) {
        this.client = client;
        this.requete = requete;
    }

    public fr1 executer() {
        return new fr1(requete, 403, null);
    }
}
