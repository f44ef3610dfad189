/*
 * Poster image of a tile: reports through surImageIndisponible whether its image is unavailable
 * (true when the loader gives up on it, false once an image is shown).
 */
package com.quavolix.app.ui.common

import android.content.Context
import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.quavolix.app.tv.ImageEchec

class AfficheImage(context: Context) : ImageView(context), ImageEchec {
    // Nullable: ImageView's constructor may set a drawable before this field exists.
    var surImageIndisponible: ((Boolean) -> Unit)? = null

    override fun imageIndisponible() {
        surImageIndisponible?.invoke(true)
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        if (drawable != null) surImageIndisponible?.invoke(false)
    }
}
