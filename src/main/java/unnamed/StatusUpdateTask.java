/*
 * Stand-in: builder of an HTTP request (h7) for the licence server's client.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builder whose setters each return this so calls can chain; status bundles the current values
 * into an h7. The method starts as GET with no body.
 */
public final class StatusUpdateTask {
    private String url;
    /**
     * LinkedHashMap keeps headers in the order they were added; setting a name again replaces its
     * value and keeps its first position.
     */
    private final Map<String, String> entetes = new LinkedHashMap<>();
    private String methode = "GET";
    private Corps corps;

    public StatusUpdateTask url(String url) {
        this.url = url;
        return this;
    }

    public StatusUpdateTask header(String nom, String valeur) {
        entetes.put(nom, valeur);
        return this;
    }

    public StatusUpdateTask method(String methode, Corps corps) {
        this.methode = methode;
        this.corps = corps;
        return this;
    }

    public h7 status() {
        return new h7(url, entetes, methode, corps);
    }
}
