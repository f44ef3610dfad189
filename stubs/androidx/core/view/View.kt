// Stand-in for the androidx.core.view View extensions (androidx.core is not served here):
// the visibility properties the project reads and sets.
package androidx.core.view

import android.view.View

/** True when the view is VISIBLE; setting it gives VISIBLE or GONE. */
inline var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    set(value) {
        visibility = if (value) View.VISIBLE else View.GONE
    }

/** True when the view is INVISIBLE; setting it gives INVISIBLE or VISIBLE. */
inline var View.isInvisible: Boolean
    get() = visibility == View.INVISIBLE
    set(value) {
        visibility = if (value) View.INVISIBLE else View.VISIBLE
    }

/** True when the view is GONE; setting it gives GONE or VISIBLE. */
inline var View.isGone: Boolean
    get() = visibility == View.GONE
    set(value) {
        visibility = if (value) View.GONE else View.VISIBLE
    }
