/*
 * Shows a modal pick list over the parent: ouvrir builds a dimmed full-size overlay holding a
 * fixed-width card with a title and a scrolling column of rows, and touche moves or confirms the
 * highlighted row from remote keys. The overlay, scroll view, rows, highlighted index and callback
 * form one shared state that fermer resets together, so ouverte only has to check the overlay.
 * peindre repaints after every move, and valider closes before calling back with the chosen index.
 */
package com.quavolix.app.ui.marvin.tv

import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues

/**
 * La liste déroulante « Choisir une liste » : un voile posé sur le parent,
 * avec une carte qui porte un titre et des rangées qui défilent.
 *
 *  - NAVIGATION télécommande : ↑/↓ sur les rangées, OK ou Entrée pour
 *    confirmer, Retour pour fermer.
 *  - Un clic sur une rangée la valide ; un clic sur le voile ferme la liste.
 */
class ListeDeroulanteTv(

    private val vues: MarvinVues,

    private val parent: FrameLayout,

) {

    /**
     * Non-null exactly while the list is shown; it is the view removed from parent on close.
     */
    private var voile: FrameLayout? = null

    private var defile: ScrollView? = null

    private var lignes: List<TextView> = emptyList()

    /**
     * Highlighted row index, moved by the arrow keys and read by peindre and valider.
     */
    private var choisie = 0

    private var surChoix: ((Int) -> Unit)? = null

    val ouverte: Boolean get() = voile != null

    /** Ouvre la liste calée sur [choisie] (bornée aux rangées existantes).
     *  [surChoix] reçoit l’index validé ; fermer seul ne l’appelle jamais. */
    fun ouvrir(
        labels: List<String>,
        choisie: Int,
        titre: String = Tr.t("Choisir une liste"),
        surChoix: (Int) -> Unit,
    ) {
        // Drops any list already shown, so two overlays never stack and an earlier callback is
        // discarded.
        fermer()

        // With no labels nothing is built and the list stays closed.
        if (labels.isEmpty()) return

        this.surChoix = surChoix

        // Clamps the start row, e.g. choisie 7 with 3 labels gives 2 and -1 gives 0.
        val choix = choisie.coerceIn(0, labels.size - 1)

        this.choisie = choix

        val colonne = LinearLayout(vues.activity).apply {

            orientation = LinearLayout.VERTICAL

            setPadding(vues.px(8), vues.px(8), vues.px(8), vues.px(8))

        }

        val labelsTexte = labels.map { label ->

            vues.texte(30, MarvinCouleurs.texte, true).apply {

                text = label

                setPadding(vues.px(28), vues.px(16), vues.px(28), vues.px(16))

                colonne.addView(

                    this,

                    LinearLayout.LayoutParams(

                        ViewGroup.LayoutParams.MATCH_PARENT,

                        ViewGroup.LayoutParams.WRAP_CONTENT

                    ).apply { topMargin = vues.px(6) }

                )

            }

        }

        lignes = labelsTexte

        val scroll = ScrollView(vues.activity).apply {

            isVerticalScrollBarEnabled = false

            addView(colonne)

        }

        defile = scroll

        val carte = LinearLayout(vues.activity).apply {

            orientation = LinearLayout.VERTICAL

            // A clickable card takes clicks on its own area, so they do not reach the overlay's
            // close listener.
            isClickable = true

            background = vues.fond(MarvinCouleurs.caseFond, 26, MarvinCouleurs.trait, 2)

            setPadding(vues.px(36), vues.px(32), vues.px(36), vues.px(32))

            addView(vues.texte(36, MarvinCouleurs.texte, true).apply { text = titre })

            addView(

                scroll,

                LinearLayout.LayoutParams(

                    ViewGroup.LayoutParams.MATCH_PARENT,

                    ViewGroup.LayoutParams.WRAP_CONTENT

                ).apply { topMargin = vues.px(20) }

            )

        }

        val fond = FrameLayout(vues.activity).apply {

            setBackgroundColor(Color.argb(170, 0, 0, 0))

            isClickable = true

            // A click outside the card closes without calling surChoix.
            setOnClickListener { fermer() }

            addView(

                carte,

                FrameLayout.LayoutParams(

                    vues.px(700),

                    ViewGroup.LayoutParams.WRAP_CONTENT,

                    Gravity.CENTER

                ).apply {

                    topMargin = vues.px(60)

                    bottomMargin = vues.px(60)

                }

            )

        }

        // A click confirms that row directly, whatever row is highlighted.
        labelsTexte.forEachIndexed { i, ligne -> ligne.setOnClickListener { valider(i) } }

        voile = fond

        // Added last, so the overlay is drawn above the parent's other children.
        parent.addView(fond, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        peindre()

    }

    /** Retour ferme ; ↑/↓ déplacent le choix ; OK/Entrée valident. */
    fun touche(keyCode: Int) {

        when (keyCode) {

            KeyEvent.KEYCODE_BACK -> fermer()

            KeyEvent.KEYCODE_DPAD_UP -> {

                // Stops at the first row instead of wrapping.
                choisie = (choisie - 1).coerceAtLeast(0)

                peindre()

            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {

                // Stops at the last row, e.g. with 3 rows index 2 stays 2.
                choisie = (choisie + 1).coerceAtMost(lignes.lastIndex)

                peindre()

            }

            KeyEvent.KEYCODE_DPAD_CENTER,

            KeyEvent.KEYCODE_ENTER,

            KeyEvent.KEYCODE_NUMPAD_ENTER -> valider(choisie)

        }

    }

    fun fermer() {

        // Closing when nothing is open just clears the already empty state.
        voile?.let(parent::removeView)

        voile = null

        defile = null

        lignes = emptyList()

        surChoix = null

    }

    private fun valider(index: Int) {

        // The callback is taken before fermer clears it, then runs after the overlay is gone, so
        // it may reopen the list.
        val action = surChoix

        fermer()

        action?.invoke(index)

    }

    /** Seule la rangée choisie prend le fond de choix ; elle défile pour se
     *  caler au tiers haut de la vue. */
    private fun peindre() {

        lignes.forEachIndexed { i, ligne ->

            val est = i == choisie

            ligne.background = if (est) vues.fond(MarvinCouleurs.choixFond, 16) else null

            ligne.setTextColor(if (est) MarvinCouleurs.choixTexte else MarvinCouleurs.texte)

        }

        // With no rows there is nothing to scroll to.
        val ligne = lignes.getOrNull(choisie) ?: return

        defile?.let { scroll ->

            ligne.post {

                // Posted so the row and scroll view are laid out before top and height are read;
                // top 600 with height 900 scrolls to 300, top 100 gives -200, clamped to 0.
                scroll.smoothScrollTo(0, (ligne.top - scroll.height / 3).coerceAtLeast(0))

            }

            if (ligne.visibility != View.VISIBLE) ligne.visibility = View.VISIBLE

        }

    }

}
