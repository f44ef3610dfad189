/*
 * Posted by the floating preview's attach listener: kind 1 hooks the video on once attached, any
 * other kind unhooks it once detached.
 */
package unnamed;

import com.quavolix.app.ui.tv.ApercuFlottant;
import com.quavolix.app.ui.tv.EcouteAttacheApercu;

public final class AttachTask implements Runnable {
    public final EcouteAttacheApercu ecoute;
    public final ApercuFlottant apercu;
    public final byte kind;

    public AttachTask(EcouteAttacheApercu ecoute, ApercuFlottant apercu, byte kind) {
        this.ecoute = ecoute;
        this.apercu = apercu;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            EcouteAttacheApercu.attacher(ecoute, apercu);
        } else {
            EcouteAttacheApercu.detacher(ecoute, apercu);
        }
    }
}
