/*
 * Stand-in: a media type such as "application/json", as given.
 */
package unnamed;

public final class TypesMedia {
    public final String valeur;

    private TypesMedia(String valeur) {
        this.valeur = valeur;
    }

    public static TypesMedia creer(String valeur) {
        return new TypesMedia(valeur);
    }
}
