/*
 * Passes each Choreographer frame timestamp, in nanoseconds, unchanged to EtatDessin.onFrame; the
 * class keeps no state of its own.
 */
package unnamed;

import android.view.Choreographer;

import com.quavolix.app.dessin.EtatDessin;

public final class EtatDessinFrameCallback implements Choreographer.FrameCallback {
    @Override // android.view.Choreographer.FrameCallback
    public final void doFrame(long frameTimeNanos) {
        EtatDessin.onFrame(frameTimeNanos);
    }
}
