/*
 * Reacts to the broadcast sent when audio output is about to become noisy by posting a task, built
 * with this receiver, to the stored handler, instead of acting on the receiving thread. The holder
 * and callback are kept as fields alongside the handler.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class NoisyAudioReceiver extends BroadcastReceiver {
    public final NoisyReceiverHolder holder;
    public final TaskHandler handler;
    public final NoisyCallback callback;

    public NoisyAudioReceiver(NoisyReceiverHolder noisyReceiverHolder, TaskHandler handler, NoisyCallback callback) {
        this.holder = noisyReceiverHolder;
        this.handler = handler;
        this.callback = callback;
    }

    @Override // android.content.BroadcastReceiver
    public final void onReceive(Context context, Intent intent) {
        // Any other action, or an intent with no action, returns at once without posting anything.
        if (!"android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
            return;
        }
        TaggedRunnable task = new TaggedRunnable(this, (byte) 5);
        this.handler.post(task);
    }
}
