/*
 * Passes every layout change to Kit.applyProgressionWidth with the stored scale and target view
 * first, followed by the view that reported the change and its new and old bounds.
 */
package unnamed;

import android.view.View;

import com.quavolix.app.telephone.cadre.Kit;

/* Forwards layout changes to Kit.applyProgressionWidth with the stored scale and target view. */
public final class LayoutChangeForwarder implements View.OnLayoutChangeListener {

	public final View target;
	public final float scale;

	public LayoutChangeForwarder(View view, float f) {
		this.scale = f;
		this.target = view;
	}

	@Override
	public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		Kit.applyProgressionWidth(this.scale, this.target, view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
	}
}
