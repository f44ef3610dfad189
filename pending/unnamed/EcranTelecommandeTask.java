/*
 * Defers one of nine static callbacks on EcranTelecommande until invoke is called. The constructor
 * stores the screen and a byte id, and invoke switches on that id, passes the screen to the chosen
 * callback and returns its result unchanged.
 */
package unnamed;

import com.quavolix.app.cast.EcranTelecommande;
import kotlin.jvm.functions.Function0;

// Runs one of the remote control screen's callbacks, chosen by id.
public final class EcranTelecommandeTask implements Function0 {
    /**
     * Chooses the callback, and cannot change because it is final. Ids 0 to 7 map one to one to
     * remoteActionLambda0 to remoteActionLambda7.
     */
    public final byte id;
    public final EcranTelecommande telecommande;

    public EcranTelecommandeTask(EcranTelecommande telecommande, byte id) {
        this.id = id;
        this.telecommande = telecommande;
    }

    @Override // kotlin.jvm.functions.Function0
    public final Object invoke() {
        byte b = this.id;
        EcranTelecommande telecommande = this.telecommande;
        switch (b) {
            case 0:
                return EcranTelecommande.remoteActionLambda0(telecommande);
            case 1:
                return EcranTelecommande.remoteActionLambda1(telecommande);
            case 2:
                return EcranTelecommande.remoteActionLambda2(telecommande);
            case 3:
                return EcranTelecommande.remoteActionLambda3(telecommande);
            case 4:
                return EcranTelecommande.remoteActionLambda4(telecommande);
            case 5:
                return EcranTelecommande.remoteActionLambda5(telecommande);
            case 6:
                return EcranTelecommande.remoteActionLambda6(telecommande);
            case 7:
                return EcranTelecommande.remoteActionLambda7(telecommande);
            // Any id outside 0 to 7, for example 8 or -1, runs remoteActionLambda8.
            default:
                return EcranTelecommande.remoteActionLambda8(telecommande);
        }
    }
}
