/*
 * The Marvin chooser: a veil over the page with a centred box holding a title and one row per
 * option. The current option takes the focus; OK on a row closes the box and hands its index on;
 * Back or a click on the veil closes without choosing. On closing, focus returns to the view that
 * opened the box and its help callback repaints the help bar. bouton builds the two-line buttons
 * (label above, current value below) that open such a chooser.
 */
package com.quavolix.app.ui.marvin.fiche

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinGabarit
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.Touche

/**
 * Boîte de choix Marvin, posée sur le gabarit de la page.
 */
class ChoixMarvin(private val v: MarvinVues, private val gabarit: MarvinGabarit) {

    /** Une option : son titre, un détail éventuel, et si elle est conseillée. */
    data class Option(val titre: String, val detail: String? = null, val conseille: Boolean = false)

    /** Un bouton de fiche : la case et le texte de sa valeur courante. */
    class Bouton(val vue: LinearLayout, val valeur: TextView)

    private var voile: FrameLayout? = null
    private var origine: View? = null
    private var apresFermeture: (() -> Unit)? = null

    /** Vrai tant que la boîte est montrée. */
    val ouvert: Boolean get() = voile != null

    /**
     * Montre la boîte. choisie reçoit le focus ; surChoisi reçoit l'index choisi, après fermeture.
     */
    fun ouvrir(
        titre: String,
        options: List<Option>,
        choisie: Int,
        origine: View,
        aide: () -> Unit,
        surChoisi: (Int) -> Unit,
    ) {
        fermer()
        this.origine = origine
        apresFermeture = aide
        val liste = LinearLayout(v.activity).apply { orientation = LinearLayout.VERTICAL }
        val lignes = options.mapIndexed { index, option ->
            val nom = v.texte(28, MarvinCouleurs.texte, true).apply {
                text = if (index == choisie) "✓  " + option.titre else option.titre
            }
            val ligne = LinearLayout(v.activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(v.px(28), v.px(14), v.px(28), v.px(14))
                addView(nom)
            }
            val textes = mutableListOf<Pair<TextView, () -> Int>>(nom to { MarvinCouleurs.texte })
            val sous = listOfNotNull(option.detail, if (option.conseille) Tr.t("Conseillé") else null)
            if (sous.isNotEmpty()) {
                val detail = v.texte(20, MarvinCouleurs.texteGris).apply { text = sous.joinToString(" · ") }
                ligne.addView(detail, LinearLayout.LayoutParams(-2, -2).apply { topMargin = v.px(4) })
                textes += detail to { MarvinCouleurs.texteGris }
            }
            v.caseChoix(ligne, 14, { MarvinCouleurs.caseFond }, textes, 1.02f)
            ligne.setOnClickListener {
                fermer()
                surChoisi(index)
            }
            liste.addView(ligne, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(8) })
            ligne
        }
        val boite = LinearLayout(v.activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(v.px(32), v.px(28), v.px(32), v.px(28))
            background = v.fond(MarvinCouleurs.caseHaute, 26, MarvinCouleurs.trait, 2)
            addView(v.texte(34, MarvinCouleurs.texte, true).apply { text = titre })
            addView(ScrollView(v.activity).apply {
                isVerticalScrollBarEnabled = false
                addView(liste)
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(16) })
            isClickable = true
        }
        val nouveau = FrameLayout(v.activity).apply {
            setBackgroundColor(0xB3000000.toInt())
            isClickable = true
            setOnClickListener { handleClick(this@ChoixMarvin, it) }
            addView(boite, FrameLayout.LayoutParams(v.px(720), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply {
                topMargin = v.px(40)
                bottomMargin = v.px(40)
            })
        }
        voile = nouveau
        gabarit.view.addView(nouveau, FrameLayout.LayoutParams(-1, -1))
        gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Choisir")), Aide(Touche.RETOUR, Tr.t("Fermer")))
        val cible = lignes.getOrNull(choisie) ?: lignes.firstOrNull() ?: return
        nouveau.post { focusSiVoile(this, nouveau, cible) }
    }

    /** Ferme la boîte si elle est montrée ; rend vrai dans ce cas. */
    fun fermer(): Boolean {
        val montre = voile ?: return false
        voile = null
        (montre.parent as? ViewGroup)?.removeView(montre)
        origine?.requestFocus()
        origine = null
        apresFermeture?.invoke()
        apresFermeture = null
        return true
    }

    companion object {
        /** Un bouton à deux lignes : le libellé puis la valeur choisie. */
        @JvmStatic
        fun bouton(v: MarvinVues, libelle: String): Bouton {
            val titre = v.texte(18, MarvinCouleurs.texteGris, true).apply { text = libelle }
            val valeur = v.texte(24, MarvinCouleurs.texte, true)
            val vue = LinearLayout(v.activity).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(v.px(22), 0, v.px(22), 0)
                addView(titre)
                addView(valeur)
            }
            v.caseChoix(vue, 14, { MarvinCouleurs.caseHaute }, listOf(valeur to { MarvinCouleurs.texte }, titre to { MarvinCouleurs.texteGris }))
            return Bouton(vue, valeur)
        }

        /** Donne le focus à vue si ce voile est encore celui de la boîte. */
        @JvmStatic
        fun focusSiVoile(choix: ChoixMarvin, voile: FrameLayout, vue: View) {
            if (choix.voile === voile) vue.requestFocus()
        }

        /** Un clic sur le voile ferme la boîte sans choisir. */
        @JvmStatic
        fun handleClick(choix: ChoixMarvin, vue: View) {
            choix.fermer()
        }
    }
}
