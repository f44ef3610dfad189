/*
 * The finished poster tile of the Calyne grid: a rounded poster with a rating badge at the bottom
 * and a "seen" badge at the top, the title and meta lines in the sheet's text colours, and on focus
 * an accent ring with a light zoom (a thicker ring while the title plays). Also gives the grid's
 * title, meta and background colours.
 */
package com.quavolix.app.ui.calyne.grille

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.calyne.fiche.RegleFicheCalyne
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit
import java.util.Locale

/**
 * Affiche soignée de la grille Calyne.
 */
object AfficheCalyne {

    fun texteTitre(): Int = RegleFicheCalyne.INSTANCE.texte(AppTheme.dark)

    fun texteMeta(): Int = RegleFicheCalyne.INSTANCE.texteDiscret(AppTheme.dark)

    fun couleurFond(): Int = RegleFicheCalyne.INSTANCE.fond(AppTheme.dark)

    /** Met en forme la tuile : l'affiche arrondie, le titre et la ligne d'infos. */
    fun preparer(ui: UiKit, root: LinearLayout, frame: FrameLayout, title: TextView, meta: TextView?) {
        val rayon = ui.dp(10f).toFloat()
        frame.outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(v: View, outline: android.graphics.Outline) =
                outline.setRoundRect(0, 0, v.width, v.height, rayon)
        }
        frame.clipToOutline = true
        root.clipChildren = false
        title.setTextColor(texteTitre())
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        title.maxLines = 1
        meta?.setTextColor(texteMeta())
    }

    /** Pose sur l'affiche le badge de note (en bas) et le badge « vu » (en haut), cachés au départ. */
    fun badges(context: Context, ui: UiKit, frame: FrameLayout): Pair<TextView, TextView> {
        fun badge(gravite: Int) = TextView(context).apply {
            visibility = View.GONE
            maxLines = 1
            includeFontPadding = false
            setTextColor(Color.WHITE)
            ui.textPx(this, 0.0135f)
            setPadding(ui.dp(6f), ui.dp(2f), ui.dp(6f), ui.dp(2f))
            background = ui.roundedBackground(Color.argb(190, 0, 0, 0), 8f, Color.TRANSPARENT, 0)
            frame.addView(this, FrameLayout.LayoutParams(-2, -2, gravite).apply {
                setMargins(ui.dp(6f), ui.dp(6f), ui.dp(6f), ui.dp(6f))
            })
        }
        return Pair(badge(Gravity.BOTTOM or Gravity.START), badge(Gravity.TOP or Gravity.END))
    }

    /** La note lue dans meta, et « Vu » pour un titre regardé. */
    fun montrerBadges(note: TextView, vu: TextView, meta: String, watched: Boolean, locale: Locale) {
        val texteNote = RegleAfficheCalyne.INSTANCE.note(meta, locale)
        note.text = texteNote.orEmpty()
        note.visibility = if (texteNote == null) View.GONE else View.VISIBLE
        vu.text = Tr.t("Vu")
        vu.visibility = if (watched) View.VISIBLE else View.GONE
    }

    /** Le focus : anneau d'accent et léger zoom ; l'anneau s'épaissit pendant la lecture. */
    fun peindre(ui: UiKit, root: LinearLayout, frame: FrameLayout, title: TextView, focused: Boolean, playing: Boolean) {
        frame.foreground = when {
            playing -> ui.roundedBackground(Color.TRANSPARENT, 10f, ui.highlightColor(), 4)
            focused -> ui.roundedBackground(Color.TRANSPARENT, 10f, ui.highlightColor(), 2)
            else -> null
        }
        title.setTextColor(if (focused || playing) ui.highlightColor() else texteTitre())
        val echelle = if (focused) 1.05f else 1f
        if (root.scaleX != echelle) root.animate().scaleX(echelle).scaleY(echelle).setDuration(140).start()
        root.elevation = if (focused) ui.dp(8f).toFloat() else 0f
    }
}
