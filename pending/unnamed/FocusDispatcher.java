/*
 * Hands each focus change, together with the stored listener and page, to one of two page helpers
 * picked by kind.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.ui.replay.ReplayPage;
import com.quavolix.app.ui.replay.ReplayPageColonnesKt;

// Forwards focus changes to one of the replay page handlers, chosen by kind.
public final class FocusDispatcher implements View.OnFocusChangeListener {
	public final byte kind;

	public final View.OnFocusChangeListener listener;

	public final ReplayPage page;

	@Override
	public final void onFocusChange(View view, boolean hasFocus) {
		// Kind 0 goes to the detail handler; every other kind value, not only 1, goes to the
		// button handler.
		switch (this.kind) {
			case 0:
				ReplayPageColonnesKt.onDetailFocusChange(this.listener, page, view, hasFocus);
				return;
			default:
				ReplayPageColonnesKt.onButtonFocusChange(this.listener, page, view, hasFocus);
				return;
		}
	}

	public FocusDispatcher(View.OnFocusChangeListener onFocusChangeListener, ReplayPage replayPageColonnes, byte kind) {
		this.kind = kind;
		this.listener = onFocusChangeListener;
		this.page = replayPageColonnes;
	}
}
