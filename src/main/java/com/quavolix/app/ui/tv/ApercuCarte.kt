/*
 * Builds a fixed vertical card of logo, name, programme, progress bar and prompt once in init,
 * with sizes taken from p.ui; after that, only afficher changes its content. The card remembers
 * the last logo URL so that repeated refreshes of the same channel do not reload the image.
 */
package com.quavolix.app.ui.tv

import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.Viewport

/**
 * Carte d'aperçu d'une chaîne : logo, nom (1–2 lignes), programme + barre de
 * progression, et invite à regarder. Ne prend pas le focus.
 */
class ApercuCarte(private val p: TvPage) : LinearLayout(p.activity) {
    private val logo = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_INSIDE }
    private val nom = TextView(context)
    private val programme = TextView(context)
    /**
     * With max 1000, afficher's progressionInt is read in thousandths of the bar.
     */
    private val progression = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply { max = 1000 }
    private val invite = TextView(context)
    /**
     * The last URL handed to the image loader, compared in afficher.
     */
    private var logoUrl: String? = null

    init {
        val u = p.ui
        orientation = VERTICAL
        gravity = Gravity.CENTER
        setBackgroundColor(Color.rgb(16, 24, 40))
        isFocusable = false
        isClickable = false
        addView(logo, LayoutParams(u.vh(0.14f), u.vh(0.14f)))
        // Common style for the three texts: white, centred, at most two lines, and cut with an
        // ellipsis.
        listOf(nom, programme, invite).forEach { t ->
            t.setTextColor(Color.WHITE)
            t.gravity = Gravity.CENTER
            t.includeFontPadding = false
            t.maxLines = 2
            t.ellipsize = TextUtils.TruncateAt.END
        }
        p.pageText(nom, 0.0175f); nom.setTypeface(nom.typeface, Typeface.BOLD)
        p.pageText(programme, 0.015f)
        p.pageText(invite, 0.0135f); invite.setTypeface(invite.typeface, Typeface.BOLD)
        // Set after the loop, this colour overrides the white for the prompt only.
        invite.setTextColor(Color.rgb(160, 200, 255))
        // Chosen once at construction from Viewport.tablette; afficher never changes it.
        invite.text = Tr.t(if (Viewport.tablette) "Touchez pour regarder" else "OK : regarder")
        addView(nom, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .apply { topMargin = u.vh(0.012f); marginStart = u.vw(0.012f); marginEnd = u.vw(0.012f) })
        addView(programme, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
            .apply { topMargin = u.vh(0.006f); marginStart = u.vw(0.012f); marginEnd = u.vw(0.012f) })
        addView(progression, LayoutParams(u.vw(0.20f), u.vh(0.008f)).apply { topMargin = u.vh(0.008f) })
        addView(invite, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = u.vh(0.014f) })
    }

    fun afficher(nomTxt: String, logoUrl: String?, programmeTxt: String?, progressionInt: Int) {
        nom.text = nomTxt
        programme.text = programmeTxt ?: Tr.t("EPG indisponible")
        progression.progress = progressionInt
        // INVISIBLE rather than GONE keeps the bar's space, so the card layout does not shift when
        // EPG data is missing.
        progression.visibility = if (programmeTxt == null) View.INVISIBLE else View.VISIBLE
        // Reloads only when the URL changes, null included; the old drawable is cleared first so
        // the previous logo is not left in place.
        if (logoUrl != this.logoUrl) {
            this.logoUrl = logoUrl
            logo.setImageDrawable(null)
            p.imageLoader.load(logoUrl, logo)
        }
    }
}
