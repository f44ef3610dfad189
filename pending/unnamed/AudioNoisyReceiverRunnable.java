/*
 * Registers or unregisters the holder's NoisyAudioReceiver on its Context as a Runnable, chosen by
 * the kind byte. Registration listens for AUDIO_BECOMING_NOISY, the broadcast sent when audio
 * output is about to switch to the speaker.
 */
package unnamed;

import android.content.Context;
import android.content.IntentFilter;

public final class AudioNoisyReceiverRunnable implements Runnable {
    public final byte kind;
    public final NoisyReceiverHolder holder;

    public AudioNoisyReceiverRunnable(NoisyReceiverHolder holder, byte kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((Context) this.holder.context).registerReceiver((NoisyAudioReceiver) this.holder.receiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
                break;
            // Any nonzero kind unregisters. Android throws IllegalArgumentException for a receiver
            // that is not registered, so a kind-0 run must come first.
            default:
                ((Context) this.holder.context).unregisterReceiver((NoisyAudioReceiver) this.holder.receiver);
                break;
        }
    }
}
