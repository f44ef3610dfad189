/*
 * A tap in the phone player's subtitle list: row 0 turns subtitles off, the others pick the track
 * at that row less one. The kind is the caller's tag for this listener.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.moteur.MoteurLecture;
import com.quavolix.app.telephone.pages.tv.PanneauxLecteur;

import java.util.List;

public final class ChoisirCodeCallback implements DialogInterface.OnClickListener {
    private final MoteurLecture lecteur;
    private final List<MoteurLecture.PisteProposee> pistes;

    public ChoisirCodeCallback(MoteurLecture lecteur, List<MoteurLecture.PisteProposee> pistes, byte kind) {
        this.lecteur = lecteur;
        this.pistes = pistes;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PanneauxLecteur.clicSousTitres(lecteur, pistes, dialog, which);
    }
}
