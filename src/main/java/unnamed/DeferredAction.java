/*
 * Holds the captured arguments of one of two deferred calls and runs it when invoked, returning
 * Unit.INSTANCE either way. Kind 0 passes a MainActivity, profile, session name, screen and flag
 * to ConnexionKt.openLocalProfileOrBootstrap; kind 1 passes a TvOrganizationPage, flag, list,
 * FamilleSansPays and row to TvOrganizationLignesKt.appliquerFamille.
 */
package unnamed;

import com.quavolix.app.MainActivity;
import com.quavolix.app.connection.ConnectionProfile;
import com.quavolix.app.hote.ConnexionKt;
import com.quavolix.app.paysfamilles.FamilleSansPays;
import com.quavolix.app.ui.settings.TvOrganizationLignesKt;
import com.quavolix.app.ui.settings.TvOrganizationPage;

import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DeferredAction implements Function0 {
    public final byte kind;
    public final Object activity;
    public final Object sessionName;
    public final Object profile;
    public final Object screen;
    public final boolean autoConnect;

    /**
     * Reuses fields named for the kind 0 call: the page goes in activity, the list in profile, the
     * FamilleSansPays in sessionName, the row in screen and checked in autoConnect; invoke casts
     * them back in that arrangement.
     */
    public DeferredAction(TvOrganizationPage tvOrganizationPage, boolean checked, List list, FamilleSansPays familleSansPays, TvOrganizationPage.Row row) {
        this.kind = (byte) 1;
        this.activity = tvOrganizationPage;
        this.profile = list;
        this.sessionName = familleSansPays;
        this.screen = row;
        this.autoConnect = checked;
    }

    public DeferredAction(MainActivity mainActivity, ConnectionProfile localProfile, String sessionName, MainActivity.Screen screen, boolean autoConnect) {
        this.kind = (byte) 0;
        this.activity = mainActivity;
        this.profile = localProfile;
        this.sessionName = sessionName;
        this.screen = screen;
        this.autoConnect = autoConnect;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                ConnexionKt.openLocalProfileOrBootstrap((MainActivity) this.activity, (ConnectionProfile) this.profile, (String) this.sessionName, (MainActivity.Screen) this.screen, null, this.autoConnect);
                return Unit.INSTANCE;
            default:
                TvOrganizationLignesKt.appliquerFamille((TvOrganizationPage) this.activity, this.autoConnect, (List) this.profile, (FamilleSansPays) this.sessionName, (TvOrganizationPage.Row) this.screen);
                return Unit.INSTANCE;
        }
    }
}
