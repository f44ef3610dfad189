/*
 * The Looping menu: the sections lie along a great circle at the bottom of the screen, placed,
 * tilted and faded by RegleArc around the chosen one, which sits in a pill at the centre. Left and
 * right turn the arc, OK runs the chosen section, Down hands the key to the screen. pastille shows
 * the unread count on the Zapéo section, and montrerCeSoir shows or hides the Tonight section.
 */
package com.quavolix.app.ui.looping.menu

import android.app.Activity
import android.text.TextPaint
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.menu.AppMenu
import kotlin.math.abs
import kotlin.math.floor

/**
 * Menu en arc du Looping.
 */
class MenuEnArc(
    activity: Activity,
    private val rubriques: List<Rubrique>,
    private val surBas: (AppMenu.Active) -> Boolean,
) : FrameLayout(activity) {

    /** Une rubrique de l'arc : sa section, son libellé, son icône et son action. */
    class Rubrique(
        val active: AppMenu.Active,
        val libelle: String,
        val icone: AppMenu.Icon?,
        val action: () -> Unit,
    ) {
        /** Une rubrique cachée n'est ni dessinée ni choisie. */
        var montree: Boolean = true
    }

    private val v = MarvinVues(activity)

    /** Les messages non lus, montrés sur la rubrique Zapéo. */
    var nonLus = 0
        private set

    private var choisie = rubriques.indexOfFirst { it.active == AppMenu.Active.HOME }.coerceAtLeast(0)

    private val etiquettes: List<TextView> = rubriques.map { rubrique ->
        TextView(activity).apply {
            text = rubrique.libelle
            typeface = StyleLooping.policeTexteDemi(activity)
            setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, v.px(26).toFloat())
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            maxWidth = v.px(LARGEUR_ETIQUETTE)
        }
    }

    private val pilule = TextView(activity).apply {
        typeface = StyleLooping.policeTitreDemi(activity)
        setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, v.px(28).toFloat())
        gravity = Gravity.CENTER
        includeFontPadding = false
        setPadding(v.px(34), v.px(14), v.px(34), v.px(14))
    }

    init {
        isFocusable = true
        clipChildren = false
        clipToPadding = false
        for (etiquette in etiquettes) addView(etiquette, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(pilule, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        setOnClickListener { handleClick(this, it) }
        setOnKeyListener { _, code, event -> event.action == KeyEvent.ACTION_DOWN && touche(code) }
        setOnFocusChangeListener { _, _ -> rafraichirCouleurs() }
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> placer() }
        rafraichirCouleurs()
    }

    /** L'arc, posé au bas de l'écran, monte jusqu'au haut de la pilule sur sa ligne : il dessine dans ses bornes. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, v.px(RegleArc.LIGNE_DEPUIS_BAS) + pilule.measuredHeight / 2)
    }

    /** Choisit la rubrique de la section, si elle est dans l'arc. */
    fun activer(active: AppMenu.Active) {
        val index = rubriques.indexOfFirst { it.active == active }
        if (index >= 0) {
            choisie = index
            placer()
        }
    }

    /** Montre ou cache l'arc. */
    fun afficher(visible: Boolean) {
        visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun pastille(nombre: Int) {
        nonLus = nombre
        rubriques.forEachIndexed { i, rubrique ->
            if (rubrique.active == AppMenu.Active.NONE) {
                etiquettes[i].text = if (nombre > 0) "${rubrique.libelle} ($nombre)" else rubrique.libelle
            }
        }
        placer()
    }

    fun montrerCeSoir(visible: Boolean) {
        rubriques.filter { it.active == AppMenu.Active.TONIGHT }.forEach { it.montree = visible }
        if (!rubriques[choisie].montree) choisie = voisine(choisie, 1).takeIf { it >= 0 } ?: 0
        placer()
    }

    /** Repeint la pilule et les étiquettes aux couleurs du moment. */
    fun rafraichirCouleurs() {
        pilule.background = if (hasFocus() || isFocused) StyleLooping.degrade(context, v.px(30).toFloat())
        else StyleLooping.fondUni(StyleLooping.caseFond, v.px(30).toFloat(), StyleLooping.caseTrait, v.px(2))
        pilule.setTextColor(if (isFocused) StyleLooping.texteSurDegrade else StyleLooping.texte)
        for (etiquette in etiquettes) etiquette.setTextColor(StyleLooping.texteDoux)
    }

    /** Le centre de la pilule, en coordonnées de fenêtre, dans place[0] et place[1]. */
    fun centrePilule(place: IntArray) {
        pilule.getLocationInWindow(place)
        place[0] += pilule.width / 2
        place[1] += pilule.height / 2
    }

    private fun touche(code: Int): Boolean = when (code) {
        KeyEvent.KEYCODE_DPAD_LEFT -> { tourner(-1); true }
        KeyEvent.KEYCODE_DPAD_RIGHT -> { tourner(1); true }
        KeyEvent.KEYCODE_DPAD_DOWN -> surBas(rubriques[choisie].active)
        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> { rubriques[choisie].action(); true }
        else -> false
    }

    private fun tourner(sens: Int) {
        val suivante = voisine(choisie, sens)
        if (suivante < 0) return
        choisie = suivante
        placer()
    }

    /** La rubrique montrée suivante dans le sens donné, ou -1. */
    private fun voisine(depuis: Int, sens: Int): Int {
        var i = depuis + sens
        while (i in rubriques.indices) {
            if (rubriques[i].montree) return i
            i += sens
        }
        return -1
    }

    /** Pose chaque étiquette sur le cercle selon son écart à la rubrique choisie. */
    private fun placer() {
        if (width == 0 || height == 0) return
        val unite = v.unite
        val hauteur = height / unite
        pilule.text = etiquettes[choisie].text
        pilule.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        pilule.translationX = width / 2f - pilule.measuredWidth / 2f
        pilule.translationY = RegleArc.INSTANCE.ligneY(hauteur, 0f) * unite - pilule.measuredHeight / 2f
        // Les rubriques cachées ne comptent pas dans les écarts.
        val montrees = rubriques.indices.filter { rubriques[it].montree }
        val rangChoisi = montrees.indexOf(choisie)
        rubriques.indices.forEach { i ->
            val etiquette = etiquettes[i]
            val rang = montrees.indexOf(i)
            if (rang < 0) {
                etiquette.visibility = View.INVISIBLE
                return@forEach
            }
            val delta = (rang - rangChoisi).toFloat()
            etiquette.visibility = if (RegleArc.INSTANCE.visible(delta)) View.VISIBLE else View.INVISIBLE
            ajuster(etiquette)
            etiquette.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
            val x = RegleArc.INSTANCE.decalageX(delta)
            etiquette.translationX = width / 2f + x * unite - etiquette.measuredWidth / 2f
            etiquette.translationY = RegleArc.INSTANCE.ligneY(hauteur, x) * unite - etiquette.measuredHeight / 2f
            etiquette.rotation = RegleArc.INSTANCE.inclinaison(x)
            etiquette.alpha = RegleArc.INSTANCE.opacite(delta)
        }
    }

    /**
     * Deux voisines sont à RegleArc.ECART l'une de l'autre : une étiquette plus large que LARGEUR_ETIQUETTE
     * rétrécit pour y tenir, jusqu'à 55 % de sa taille, et l'ellipse ne coupe qu'au-delà.
     */
    private fun ajuster(etiquette: TextView) {
        val base = v.px(26).toFloat()
        val largeur = TextPaint(etiquette.paint).apply { textSize = base }.measureText(etiquette.text.toString())
        val taille = if (largeur <= v.px(LARGEUR_ETIQUETTE)) base
        else maxOf(floor(base * v.px(LARGEUR_ETIQUETTE) / largeur), base * 0.55f)
        if (abs(etiquette.textSize - taille) >= 0.5f) etiquette.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, taille)
    }

    companion object {
        /** La largeur d'une étiquette : l'écart entre deux voisines, moins un blanc. */
        private const val LARGEUR_ETIQUETTE = RegleArc.ECART - 10f

        /** Un toucher sur l'arc lance la rubrique choisie. */
        @JvmStatic
        fun handleClick(arc: MenuEnArc, vue: View) {
            arc.rubriques[arc.choisie].action()
        }
    }
}
