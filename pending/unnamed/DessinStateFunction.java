package unnamed;

import com.quavolix.app.dessin.EtatDessin;
import kotlin.jvm.functions.Function2;

/**
 * Two-argument function that adds a count for a page id through EtatDessin.ajouterCompte, always
 * passing the drawing mode fixed at construction.
 */
public final class DessinStateFunction implements Function2 {
    public final int dessinMode;

    public DessinStateFunction(int i) {
        this.dessinMode = i;
    }

    /**
     * Casts the key to a String page id and the value to an Integer count; other types throw
     * ClassCastException.
     */
    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object key, Object value) {
        String pageId = (String) key;
        Integer num = (Integer) value;
        return EtatDessin.ajouterCompte(this.dessinMode, pageId, num);
    }
}
