/*
 * Forwards audio focus changes to one of two static handlers, chosen by the mode byte fixed at
 * construction: mode 0 goes to LectureVoix and any other value goes to MusiqueAttente.
 */
package unnamed;

import android.media.AudioManager;

import com.quavolix.app.confort.LectureVoix;
import com.quavolix.app.son.MusiqueAttente;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final byte mode;

    public AudioFocusListener(byte i) {
        this.mode = i;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        switch (this.mode) {
            case 0:
                LectureVoix.onAudioFocusChange(i);
                return;
            default:
                MusiqueAttente.onAudioFocusChange(i);
                return;
        }
    }
}
