/*
 * One dialog click listener shared by two dialogs. The kind byte set at construction decides how
 * the three untyped fields are cast, and which static handler receives them together with the
 * dialog and the clicked position.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.moteur.MoteurLecture;
import com.quavolix.app.telephone.cadre.CadreTelephone;
import com.quavolix.app.telephone.pages.tv.PanneauxLecteur;
import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.replay.ReplayPageFiltresKt;

import java.util.ArrayList;
import java.util.List;

/** Choices in a list dialog, told apart by their kind; each hands the choice to its owner's entry point. */
public final class ResetGuideClick implements DialogInterface.OnClickListener {
    private final Object first;
    private final Object second;
    private final Object third;
    private final byte kind;

    public ResetGuideClick(Object first, Object second, Object third, byte kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The fields must match the kind. For 5 they are a PisteProposee list, a MoteurLecture and
        // a CadreTelephone; for 7 they are a BoolBox, a ReplayPage and an ArrayList. A mismatch
        // throws ClassCastException only at the click.
        switch (this.kind) {
            case 5:
                PanneauxLecteur.clicSon((List<MoteurLecture.PisteProposee>) this.first, (MoteurLecture) this.second,
                        (CadreTelephone) this.third, dialog, which);
                break;
            case 7:
                ReplayPageFiltresKt.onDefinitionSelected((BoolBox) this.first, (ReplayPage) this.second,
                        (ArrayList) this.third, dialog, which);
                break;
            default:
                // An unknown kind is not caught at construction; it fails only when an item is
                // clicked.
                throw new IllegalStateException("kind " + this.kind);
        }
    }
}
