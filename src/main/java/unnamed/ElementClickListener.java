/*
 * Ties a home band and one of its elements to a click listener, so a tile click calls
 * BandeAccueil.surClicElement with both.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.looping.accueil.BandeAccueil;
import com.quavolix.app.ui.looping.accueil.RegleAccueilLooping;

/** Opens the element of a home band tile that is clicked. */
public final class ElementClickListener implements View.OnClickListener {
    private final BandeAccueil bande;
    private final RegleAccueilLooping.Element element;

    public ElementClickListener(BandeAccueil bande, RegleAccueilLooping.Element element, byte kind) {
        this.bande = bande;
        this.element = element;
    }

    @Override
    public void onClick(View view) {
        // The view passed on is the clicked view.
        BandeAccueil.surClicElement(bande, element, view);
    }
}
