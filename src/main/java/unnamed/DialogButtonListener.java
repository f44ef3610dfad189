/*
 * Dialog button listener that forwards the dialog and button index to one of four handlers by
 * kind: 0 to PropositionAutreVersion.fermerDialogue, 1 to fermerDialogueAlternatif, 2 to
 * SleepTimer.start(30), the warning's « Continuer », and any other value to SleepTimer.expireNow.
 */
package unnamed;

import android.content.DialogInterface;

import com.quavolix.app.decodeur.PropositionAutreVersion;
import com.quavolix.app.playback.SleepTimer;

public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public final byte kind;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                PropositionAutreVersion.fermerDialogue(dialog, which);
                return;
            case 1:
                PropositionAutreVersion.fermerDialogueAlternatif(dialog, which);
                return;
            case 2:
                SleepTimer.INSTANCE.start(30);
                return;
            default:
                SleepTimer.INSTANCE.expireNow$app();
                return;
        }
    }

    public DialogButtonListener(byte kind) {
        this.kind = kind;
    }
}
