package unnamed

import android.content.Context
import android.widget.LinearLayout

/** A new LinearLayout in this context, laid out in the given orientation. */
fun Context.createLinearLayout(orientation: Int): LinearLayout = LinearLayout(this).apply { this.orientation = orientation }
