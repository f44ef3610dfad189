/*
 * Back on the UI thread after the guide check: opens the first guide choice, or goes on.
 */
package unnamed;

import com.quavolix.app.MainActivity;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.hote.ChoixGuidesDemarrageKt;

import kotlin.jvm.functions.Function0;

public final class GuideChoiceTask implements Runnable {
    public final boolean ouvrir;
    public final MainActivity activity;
    public final Function0 ensuite;
    public final ConnectionProfile profil;

    public GuideChoiceTask(boolean ouvrir, MainActivity activity, Function0 ensuite, ConnectionProfile profil) {
        this.ouvrir = ouvrir;
        this.activity = activity;
        this.ensuite = ensuite;
        this.profil = profil;
    }

    @Override
    public void run() {
        ChoixGuidesDemarrageKt.afficherChoixGuides(activity, profil, ensuite, ouvrir);
    }
}
