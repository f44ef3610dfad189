/*
 * The detail panel at the right of an open settings section: the title and text of the row in
 * focus, then either its choices (one focusable line each, OK runs it) or views built by the row
 * itself. ligne is the row the panel was filled for; entrer moves focus into the panel.
 */
package com.quavolix.app.ui.settings

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView

class PanneauDetail(private val page: SettingsPage) {

    /** Un choix du panneau : son titre, un détail à droite, et s'il est actif. */
    class Choix(
        val titre: String,
        val detail: String? = null,
        val actif: Boolean = false,
        val action: () -> Unit,
    )

    private val ui get() = page.ui
    private val colonne = LinearLayout(page.activity).apply { orientation = LinearLayout.VERTICAL }
    private val titre = page.label("", 0.03f, true, Pal.TEXT)
    private val texte = page.label("", 0.019f, color = Pal.MUTED).apply { setLineSpacing(0f, 1.2f) }
    private val contenu = LinearLayout(page.activity).apply { orientation = LinearLayout.VERTICAL }
    private var focusables: List<View> = emptyList()

    /** La ligne pour laquelle le panneau est rempli, ou null s'il ne montre qu'une description. */
    var ligne: View? = null
        private set

    val vue: View = ScrollView(page.activity).apply {
        isFocusable = false
        isVerticalScrollBarEnabled = false
        isFillViewport = true
        colonne.addView(titre)
        colonne.addView(texte, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.012f) })
        colonne.addView(contenu, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.02f) })
        colonne.setPadding(ui.vw(0.016f), ui.vh(0.02f), ui.vw(0.016f), ui.vh(0.02f))
        colonne.background = Pal.card(ui, false)
        addView(colonne)
    }

    /** Remplit le panneau pour [ligne] : titre, texte, puis ses choix ou le contenu qu'elle construit. */
    fun montrer(
        ligne: View?,
        titre: String,
        texte: String?,
        choix: List<Choix> = emptyList(),
        construire: ((LinearLayout) -> List<View>)? = null,
    ) {
        this.ligne = ligne
        this.titre.text = titre
        this.texte.text = texte.orEmpty()
        this.texte.visibility = if (texte.isNullOrEmpty()) View.GONE else View.VISIBLE
        contenu.removeAllViews()
        val vues = choix.map { vueChoix(it) }
        vues.forEach { contenu.addView(it, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.008f) }) }
        focusables = vues + (construire?.invoke(contenu) ?: emptyList())
        focusables.forEach { vue ->
            if (vue.id == View.NO_ID) vue.id = View.generateViewId()
            vue.nextFocusLeftId = ligne?.id ?: vue.id
        }
        page.cartes.relier(focusables)
    }

    /** Donne le focus au premier élément du panneau ; faux s'il n'en a aucun. */
    fun entrer(): Boolean = focusables.firstOrNull()?.requestFocus() == true

    /** Vrai si [vue] est dans le panneau. */
    fun contient(vue: View?): Boolean {
        var v = vue
        while (v != null) {
            if (v === this.vue) return true
            v = v.parent as? View
        }
        return false
    }

    private fun vueChoix(choix: Choix): View {
        val detail = choix.detail?.let { page.label(it, 0.018f, true, if (choix.actif) ui.highlightTextColor() else Pal.CMUTED) }
        return LinearLayout(page.activity).apply {
            orientation = LinearLayout.HORIZONTAL
            isFocusable = true
            isFocusableInTouchMode = false
            isClickable = true
            setPadding(ui.vw(0.012f), ui.vh(0.014f), ui.vw(0.012f), ui.vh(0.014f))
            background = Pal.card(ui, false)
            addView(page.label(choix.titre, 0.02f, true, Pal.CTEXT).apply {
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
            }, LinearLayout.LayoutParams(0, -2, 1f))
            detail?.let { addView(it) }
            setOnFocusChangeListener { v, focus ->
                v.background = Pal.card(ui, focus)
                detail?.setTextColor(if (focus && !page.toon) Color.WHITE else if (choix.actif) ui.highlightTextColor() else Pal.CMUTED)
            }
            setOnClickListener { if (!page.released) choix.action() }
            setOnKeyListener { _, code, event ->
                if (event.action != KeyEvent.ACTION_DOWN || code != KeyEvent.KEYCODE_DPAD_LEFT) return@setOnKeyListener false
                (ligne ?: page.rows.firstOrNull())?.requestFocus()
                true
            }
        }
    }
}
