/*
 * Stand-in: the body of an HTTP request, a text and its media type.
 */
package unnamed;

public final class Corps {
    public final String texte;
    public final TypesMedia type;

    private Corps(String texte, TypesMedia type) {
        this.texte = texte;
        this.type = type;
    }

    public static Corps creer(String texte, TypesMedia type) {
        return new Corps(texte, type);
    }
}
