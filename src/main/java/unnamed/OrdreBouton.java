/*
 * Test on a cast button: true once it has left the screen (no parent), so the page forgets it.
 * Kind 11 is for the TV page's buttons, any other kind for the Marvin skin's.
 */
package unnamed;

import com.quavolix.app.cast.BoutonCast;
import com.quavolix.app.ui.tv.TvPageEnvoiKt;

import kotlin.jvm.functions.Function1;

public final class OrdreBouton implements Function1 {
    public final byte kind;

    public OrdreBouton(byte kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke(Object bouton) {
        return kind == 11 ? TvPageEnvoiKt.boutonDetache((BoutonCast) bouton) : TvPageEnvoiKt.boutonMarvinDetache((BoutonCast) bouton);
    }
}
