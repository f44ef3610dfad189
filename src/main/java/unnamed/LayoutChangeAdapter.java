/*
 * Layout listener of a title row with a pencil: each new size limits the title's width again.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

import com.quavolix.app.ui.common.CrayonTitre;

public final class LayoutChangeAdapter implements View.OnLayoutChangeListener {
    public final TextView titre;
    public final int knobSize;
    public final int margePx;

    public LayoutChangeAdapter(TextView titre, int knobSize, int margePx) {
        this.titre = titre;
        this.knobSize = knobSize;
        this.margePx = margePx;
    }

    @Override
    public void onLayoutChange(View vue, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        CrayonTitre.ajusterLargeur(knobSize, margePx, titre, vue, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    }
}
