/*
 * Posted by the floating preview's attach listener: kind 1 hooks the video on once attached, any
 * other kind unhooks it once detached.
 */
package unnamed;

import com.quavolix.app.ui.tv.ApercuFlottant;
import com.quavolix.app.ui.tv.ApercuFlottant$installer$1;

public final class AttachTask implements Runnable {
    public final ApercuFlottant$installer$1 ecoute;
    public final ApercuFlottant apercu;
    public final byte kind;

    public AttachTask(ApercuFlottant$installer$1 ecoute, ApercuFlottant apercu, byte kind) {
        this.ecoute = ecoute;
        this.apercu = apercu;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 1) {
            ApercuFlottant$installer$1.attacher(ecoute, apercu);
        } else {
            ApercuFlottant$installer$1.detacher(ecoute, apercu);
        }
    }
}
