/*
 * Records in the boxes array each tick of the « Ce soir » genres dialog. The kind is the caller's
 * tag for this listener.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.telephone.reglages.PageGuideTv;

public final class GenreCheckListener implements DialogInterface.OnMultiChoiceClickListener {
    private final boolean[] coches;

    public GenreCheckListener(boolean[] coches, byte kind) {
        this.coches = coches;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        PageGuideTv.cocherGenre(coches, dialog, which, isChecked);
    }
}
