/*
 * Stand-in: the body of an answer of the licence server's client.
 */
package unnamed;

public final class hr1 {
    private final String texte;

    public hr1(String texte) {
        this.texte = texte;
    }

    public String texte() {
        return texte;
    }
}
