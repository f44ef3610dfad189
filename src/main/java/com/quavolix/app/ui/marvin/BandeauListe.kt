/*
 * Builds a horizontal strip with the current list's name in the middle and its neighbours' names
 * on either side, and handles remote keys for it. listes and index are set by remplir and then
 * changed by the arrow keys or choisirDepuisListe; both go through choisir, which repaints and
 * calls surChoix. nombre replaces only the current list's counter. When surOuvrir is set, the
 * neighbours are hidden, a ▾ is appended, OK calls surOuvrir, and the arrow keys are left
 * unhandled. peindre rebuilds every text from listes, index and surOuvrir, so it must run after
 * each change.
 */
package com.quavolix.app.ui.marvin

import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr

/** Le bandeau « LISTE » : la liste courante au centre, ses voisines de
 * part et d'autre.
 *
 * Sans [surOuvrir], les touches ← → changent de liste et appellent
 * [surChoix] ; avec, OK ouvre le choix de la liste. */
class BandeauListe(
    private val v: MarvinVues,
    private val compact: Boolean = false,
    private val surChoix: (Int) -> Unit,
) {
    /** Une liste et son compteur éventuel. */
    data class Liste(val nom: String, val nombre: Int? = null)

    var listes: List<Liste> = emptyList()
        private set
    /**
     * With an empty listes, index stays 0; peindre uses getOrNull, so the strip then shows blanks.
     */
    var index = 0
        private set

    /** Quand non-nul, OK ouvre le choix de la liste au lieu de défiler. */
    var surOuvrir: (() -> Unit)? = null
        set(valeur) { field = valeur; peindre() }

    private val avant = v.texte(if (compact) 20 else 24, MarvinCouleurs.texteGris)
    private val apres = v.texte(if (compact) 20 else 24, MarvinCouleurs.texteGris).apply {
        gravity = Gravity.END
    }
    private val etiquette = v.texte(15, MarvinCouleurs.texteGris, true).apply {
        text = Tr.t("LISTE")
        letterSpacing = 0.12f
        gravity = Gravity.CENTER
    }
    private val nom = v.texte(if (compact) 26 else 28, MarvinCouleurs.texte, true).apply {
        gravity = Gravity.CENTER
    }
    /**
     * Width weights are 1 : 1.8 : 1 (1 : 2.6 : 1 when compact), so the centre block gets the
     * widest share.
     */
    val view: LinearLayout = LinearLayout(v.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(v.px(if (compact) 18 else 24), 0, v.px(if (compact) 18 else 24), 0)
        addView(avant, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Bloc central : l'étiquette au-dessus du nom.
        addView(LinearLayout(v.activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(etiquette)
            addView(nom)
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, if (compact) 2.6f else 1.8f))
        addView(apres, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }.also {
        // Les légendes colorent le nom et les voisines selon le focus ;
        // l'étiquette suit à part.
        v.caseChoix(it, 16,
            textes = listOf(
                nom to { MarvinCouleurs.texte },
                avant to { MarvinCouleurs.texteGris },
                apres to { MarvinCouleurs.texteGris },
            ),
            agrandissement = 1.02f) { pris ->
            etiquette.setTextColor(
                if (pris) MarvinCouleurs.choixTexteDoux else MarvinCouleurs.texteGris
            )
        }
        // A click does nothing unless surOuvrir is set.
        it.setOnClickListener { surOuvrir?.invoke() }
        // Only ACTION_DOWN is handled, so each press acts once.
        it.setOnKeyListener { _, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN) false
            else when {
                // In this mode the arrow keys return false, so focus can move away from the strip.
                surOuvrir != null -> when (code) {
                    KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                        surOuvrir?.invoke(); true
                    }
                    else -> false
                }
                // At either end the arrow key is still consumed, so focus does not leave sideways.
                code == KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (index > 0) choisir(index - 1, notifier = true)
                    true
                }
                code == KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (index < listes.size - 1) choisir(index + 1, notifier = true)
                    true
                }
                else -> false
            }
        }
    }

    fun remplir(listes: List<Liste>, position: Int) {
        this.listes = listes
        // Clamped into range: 3 lists with position 7 give index 2, and an empty list gives 0.
        index = position.coerceIn(0, (listes.size - 1).coerceAtLeast(0))
        peindre()
    }

    fun choisirDepuisListe(position: Int) {
        // Out-of-range or unchanged positions are ignored, so surChoix never fires for them.
        if (position in listes.indices && position != index) choisir(position, notifier = true)
    }

    /**
     * Replays the focus listener installed by caseChoix to repaint the focus colours; returns null
     * when no listener is set.
     */
    fun dessinerChoisi(focus: Boolean): Unit? =
        view.onFocusChangeListener?.onFocusChange(view, focus)

    /** Met à jour le compteur de la liste courante et repeint le bandeau. */
    fun nombre(valeur: Int?) {
        // Does nothing when there is no current list.
        val courante = listes.getOrNull(index) ?: return
        // Builds a new list, so the list passed to remplir is left untouched.
        listes = listes.toMutableList().also { it[index] = courante.copy(nombre = valeur) }
        peindre()
    }

    private fun choisir(valeur: Int, notifier: Boolean) {
        index = valeur
        peindre()
        // surChoix runs after the repaint, so the strip already shows the new choice when it is
        // called.
        if (notifier) surChoix(valeur)
    }

    private fun peindre() {
        val page = listes.getOrNull(index)
        val lecture = surOuvrir != null
        nom.text = (page?.let {
            // The counter goes into the name only when not compact: Liste("Films", 12) shows
            // "Films · 12", while compact shows "Films" with "LISTE · 12" above it.
            if (it.nombre != null && !compact) "${it.nom} · ${it.nombre}" else it.nom
        } ?: "") + if (lecture) "  ▾" else ""
        if (compact) etiquette.text = Tr.t("LISTE") + (page?.nombre?.let { " · $it" } ?: "")
        // At either end getOrNull returns null, so that side shows nothing.
        avant.text = if (lecture) "" else listes.getOrNull(index - 1)?.nom?.let { "‹  $it" } ?: ""
        apres.text = if (lecture) "" else listes.getOrNull(index + 1)?.nom?.let { "$it  ›" } ?: ""
        avant.visibility = if (lecture) View.GONE else View.VISIBLE
        // The right neighbour always follows the left one's visibility.
        apres.visibility = avant.visibility
    }
}
