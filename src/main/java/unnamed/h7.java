/*
 * Stand-in: an HTTP request built by StatusUpdateTask (address, headers, method and body).
 */
package unnamed;

import java.util.Map;

public final class h7 {
    public final String url;
    public final Map<String, String> entetes;
    public final String methode;
    public final Corps corps;

    h7(String url, Map<String, String> entetes, String methode, Corps corps) {
        this.url = url;
        this.entetes = entetes;
        this.methode = methode;
        this.corps = corps;
    }
}
