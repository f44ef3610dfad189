/*
 * Stand-in: the answer of the licence server's client: status code and optional body.
 */
package unnamed;

import java.io.Closeable;

public final class fr1 implements Closeable {
    public final h7 requete;
    private final int code;
    private final hr1 corps;

    public fr1(h7 requete, int code, hr1 corps) {
        this.requete = requete;
        this.code = code;
        this.corps = corps;
    }

    public int getCode() {
        return code;
    }

    public hr1 getCorps() {
        return corps;
    }

    public boolean estReussie() {
        return code >= 200 && code < 300;
    }

    @Override
    public void close() {
    }
}
