/*
 * The waiting screen with the TV mascot. COMPACTE shows the mascot alone (in a row or a small
 * box). COMPLETE covers its parent: the mascot, a title and a subtitle, a wall of 3 x 11 places
 * that light up with the progress (coloured and lettered from the names being handled), a
 * counter, and the time left. The time left is never guessed: it comes from the speed measured on
 * the recent progress samples (RegleAttente), or from droiteAutre when the caller sets its own
 * text. terminer fades the screen out, then runs the given action.
 */
package com.quavolix.app.ui.attente

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.scene.MascotteTele

class AttenteMascotte @JvmOverloads constructor(
    context: Context,
    private val mode: Mode,
    private val genre: Genre = Genre.CHAINES,
) : FrameLayout(context) {
    enum class Mode { COMPACTE, COMPLETE }
    enum class Genre { CHAINES, FILMS, SERIES }

    private val ui = UiKit(context)
    private val titreVue = texte(0.034f, Color.WHITE)
    private val sousTitreVue = texte(0.019f, Color.argb(200, 255, 255, 255))
    private val compteurVue = texte(0.022f, Color.WHITE)
    private val droiteVue = texte(0.018f, Color.argb(200, 255, 255, 255))
    private val mur = Mur(context)
    private var releves = emptyList<RegleAttente.Releve>()
    private var fait = 0
    private var total: Int? = null
    private var ensuite: (() -> Unit)? = null

    @set:JvmName("assignTitre")
    var titre: String = Tr.t("Préparation en cours…")
        set(value) { field = value; titreVue.text = value }
    var sousTitreAutre: String? = null
        set(value) { field = value; sousTitreVue.text = value ?: sousTitreParDefaut() }
    var compteurAutre: ((Int, Int?) -> String)? = null
    var droiteAutre: String? = null
        set(value) { field = value; majTextes() }
    @set:JvmName("assignAccent")
    var accent: Int = Color.rgb(37, 99, 235)
        set(value) { field = value; mur.invalidate() }

    fun setTitre(texte: String) { titre = texte }

    fun setAccent(couleur: Int) { accent = couleur }

    init {
        val mascotte = MascotteTele(context)
        if (mode == Mode.COMPACTE) {
            addView(mascotte, LayoutParams(-1, -1, Gravity.CENTER))
        } else {
            setBackgroundColor(Color.argb(235, 9, 12, 22))
            isClickable = true
            titreVue.text = titre
            sousTitreVue.text = sousTitreParDefaut()
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                addView(mascotte, LinearLayout.LayoutParams(ui.vh(0.22f), -2))
                addView(titreVue)
                addView(sousTitreVue)
                addView(mur, LinearLayout.LayoutParams(ui.vw(0.6f), ui.vh(0.2f)).apply { topMargin = ui.vh(0.03f) })
                addView(compteurVue)
                addView(droiteVue)
            }, LayoutParams(-1, -2, Gravity.CENTER))
        }
    }

    /** Names shown on the wall, in the order they are handled. */
    fun noms(noms: List<String>) {
        mur.noms = noms
        mur.invalidate()
    }

    /** [total] null means not known yet: the wall waits, the counter shows the count alone. */
    fun progression(fait: Int, total: Int?) {
        val maintenant = SystemClock.elapsedRealtime()
        this.fait = fait
        this.total = total
        releves = RegleAttente.garder(releves + RegleAttente.Releve(maintenant, fait), maintenant)
        mur.fraction = RegleAttente.fraction(fait, total) ?: 0f
        mur.invalidate()
        majTextes()
    }

    fun terminer(ensuite: () -> Unit) {
        this.ensuite = ensuite
        animate().alpha(0f).setDuration(RegleAttente.FIN_MS).withEndAction { runEnsuite(this) }
    }

    private fun majTextes() {
        if (mode != Mode.COMPLETE) return
        compteurVue.text = compteurAutre?.invoke(fait, total)
            ?: total?.let { Tr.f("%1\$s sur %2\$s", RegleAttente.nombre(fait), RegleAttente.nombre(it)) }
            ?: RegleAttente.nombre(fait)
        val secondes = RegleAttente.secondesRestantes(fait, total, RegleAttente.vitesse(releves))
        droiteVue.text = droiteAutre ?: secondes?.let { Tr.f("encore environ %1\$d s", it) }.orEmpty()
    }

    private fun sousTitreParDefaut(): String = when (genre) {
        Genre.FILMS -> Tr.t("Les films arrivent.")
        Genre.SERIES -> Tr.t("Les séries arrivent.")
        Genre.CHAINES -> Tr.t("Les chaînes arrivent.")
    }

    private fun texte(taille: Float, couleur: Int) = TextView(context).apply {
        setTextColor(couleur)
        ui.textPx(this, taille)
        gravity = Gravity.CENTER
        setPadding(0, ui.vh(0.006f), 0, 0)
    }

    /** The wall: places light up in order with the progress. */
    private inner class Mur(context: Context) : View(context) {
        var noms: List<String> = emptyList()
        var fraction = 0f
        private val plein = Paint(Paint.ANTI_ALIAS_FLAG)
        private val lettres = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        private val case = RectF()

        override fun onDraw(canvas: Canvas) {
            val largeur = width.toFloat() / RegleAttente.PLACES_PAR_RANGEE
            val hauteur = height.toFloat() / RegleAttente.RANGEES
            val allumees = (fraction * RegleAttente.MAX_ELEMENTS).toInt()
            lettres.textSize = hauteur * 0.32f
            for (index in 0 until RegleAttente.MAX_ELEMENTS) {
                val (rangee, place) = RegleAttente.place(index)
                case.set(place * largeur + 3f, rangee * hauteur + 3f, (place + 1) * largeur - 3f, (rangee + 1) * hauteur - 3f)
                val nom = noms.getOrNull(index)
                plein.color = when {
                    index >= allumees -> Color.argb(40, 255, 255, 255)
                    nom != null -> RegleAttente.couleur(nom)
                    else -> accent
                }
                canvas.drawRoundRect(case, 8f, 8f, plein)
                if (index < allumees && nom != null) {
                    canvas.drawText(RegleAttente.initiales(nom), case.centerX(), case.centerY() + lettres.textSize / 3, lettres)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun runEnsuite(mascotte: AttenteMascotte) {
            val action = mascotte.ensuite ?: return
            mascotte.ensuite = null
            action()
        }
    }
}
