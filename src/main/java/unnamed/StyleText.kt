package unnamed

import android.widget.TextView
import com.quavolix.app.ui.common.UiKit

/**
 * Styles a text of a screen: its size as a fraction of the screen height (through [UiKit.textPx]),
 * its typeface style, and whether the font padding is kept.
 */
fun UiKit.styleText(view: TextView, fraction: Float, style: Int, includeFontPadding: Boolean) {
    textPx(view, fraction)
    view.setTypeface(view.typeface, style)
    view.includeFontPadding = includeFontPadding
}
