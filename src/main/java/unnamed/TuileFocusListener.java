package unnamed;

import android.view.View;

import com.quavolix.app.ui.looping.accueil.BandeAccueil;
import com.quavolix.app.ui.looping.accueil.TuileAccueil;

/** Tells the home band when one of its tiles gains or loses the focus. */
public final class TuileFocusListener implements View.OnFocusChangeListener {
    private final TuileAccueil tuile;
    private final BandeAccueil bande;

    public TuileFocusListener(TuileAccueil tuile, BandeAccueil bande, byte kind) {
        this.tuile = tuile;
        this.bande = bande;
    }

    @Override
    public void onFocusChange(View view, boolean focus) {
        BandeAccueil.surFocusTuile(tuile, bande, view, focus);
    }
}
