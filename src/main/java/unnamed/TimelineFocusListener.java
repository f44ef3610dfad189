/*
 * Hands the replay timeline's focus changes to ReplayTimeline.handleFocusChange.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.replay.ReplayTimeline;

/**
 * Forwards each focus change of the view it is attached to, with that view and its new focus
 * state, to ReplayTimeline.handleFocusChange for the timeline given at construction; the id byte
 * is not read.
 */
public final class TimelineFocusListener implements View.OnFocusChangeListener {
    public final byte id;
    public final ReplayTimeline timeline;

    public TimelineFocusListener(ReplayTimeline timeline, byte id) {
        this.id = id;
        this.timeline = timeline;
    }

    @Override // android.view.View.OnFocusChangeListener
    public final void onFocusChange(View view, boolean hasFocus) {
        ReplayTimeline.handleFocusChange(this.timeline, view, hasFocus);
    }
}
