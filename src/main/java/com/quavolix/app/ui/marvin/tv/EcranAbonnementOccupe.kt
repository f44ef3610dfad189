/*
 * The busy-subscription screen of the Marvin TV page: a veil over the picture with the reason the
 * channel does not play and two buttons, Home and "How to do", chosen with left/right and run with
 * OK. "How to do" opens an explanation that OK or Back closes. montrer puts up a response decided
 * by RegleAbonnementOccupe; cacher takes the screen down.
 */
package com.quavolix.app.ui.marvin.tv

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.playback.TexteRefus
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues

/**
 * Écran « abonnement occupé » de la page TV Marvin.
 *
 * @param accueil la sortie vers l'accueil.
 */
class EcranAbonnementOccupe(
    private val v: MarvinVues,
    cleFournisseur: String,
    private val accueil: () -> Unit,
) {
    private var bouton = RegleAbonnementOccupe.boutonDeDepart()

    /** Vrai tant que l'écran est montré. */
    var visible = false
        private set

    /** Vrai tant que l'explication est ouverte par-dessus. */
    var explicationOuverte = false
        private set

    private val raison = v.texte(34, MarvinCouleurs.texte, true, 4).apply { gravity = Gravity.CENTER }

    private val explication = v.texte(26, MarvinCouleurs.texteDoux, lignes = 8).apply {
        gravity = Gravity.CENTER
        visibility = View.GONE
        setPadding(v.px(40), v.px(32), v.px(40), v.px(32))
        background = v.fond(MarvinCouleurs.caseHaute, 26, MarvinCouleurs.trait, 2)
    }

    private val boutons: Map<RegleAbonnementOccupe.Bouton, TextView> = RegleAbonnementOccupe.BOUTONS.associateWith { b ->
        v.texte(26, MarvinCouleurs.texte, true).apply {
            text = when (b) {
                RegleAbonnementOccupe.Bouton.ACCUEIL -> Tr.t("Accueil")
                RegleAbonnementOccupe.Bouton.COMMENT_FAIRE -> Tr.t("Comment faire ?")
            }
            gravity = Gravity.CENTER
            setPadding(v.px(32), 0, v.px(32), 0)
            setOnClickListener { bouton = b; activer() }
        }
    }

    val view: FrameLayout = FrameLayout(v.activity).apply {
        setBackgroundColor(0xE6000000.toInt())
        visibility = View.GONE
        isClickable = true
        setOnClickListener { handleClick(this@EcranAbonnementOccupe, it) }
        addView(LinearLayout(v.activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            addView(raison, LinearLayout.LayoutParams(v.px(1100), -2))
            addView(LinearLayout(v.activity).apply {
                orientation = LinearLayout.HORIZONTAL
                for ((index, vue) in boutons.values.withIndex()) {
                    addView(vue, LinearLayout.LayoutParams(-2, v.px(72)).apply { if (index > 0) marginStart = v.px(24) })
                }
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = v.px(40) })
        }, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
        addView(explication, FrameLayout.LayoutParams(v.px(1200), -2, Gravity.CENTER))
    }

    /** Montre la réponse ; RIEN cache l'écran. */
    fun montrer(reponse: RegleAbonnementOccupe.Reponse, code: Int?) {
        val texte = when (reponse) {
            RegleAbonnementOccupe.Reponse.RIEN -> return cacher()
            RegleAbonnementOccupe.Reponse.AUTRE_ECRAN ->
                Tr.t("Votre abonnement est déjà utilisé sur un autre écran.")
            RegleAbonnementOccupe.Reponse.AUTRE_LECTURE_PEUT_ETRE -> TexteRefus.autreLecture()
            RegleAbonnementOccupe.Reponse.ANCIENNE_CONNEXION -> TexteRefus.connexionDAvant()
            RegleAbonnementOccupe.Reponse.DEMANDER_COMPTE ->
                Tr.t("Le fournisseur refuse cette chaîne : vérifiez votre abonnement auprès de lui.")
            RegleAbonnementOccupe.Reponse.CHAINE_SEULE ->
                code?.let { Tr.f("Cette chaîne ne se lit pas en ce moment (code %1\$d).", it) }
                    ?: Tr.t("Cette chaîne ne se lit pas en ce moment.")
        }
        raison.text = texte
        bouton = RegleAbonnementOccupe.boutonDeDepart()
        visible = true
        view.visibility = View.VISIBLE
        peindre()
    }

    fun cacher() {
        fermerExplication()
        visible = false
        view.visibility = View.GONE
    }

    /** Choisit le bouton voisin, à gauche (-1) ou à droite (+1). */
    fun voisin(sens: Int) {
        val liste = RegleAbonnementOccupe.BOUTONS
        bouton = liste[(liste.indexOf(bouton) + sens).coerceIn(0, liste.lastIndex)]
        peindre()
    }

    fun activer() {
        when (bouton) {
            RegleAbonnementOccupe.Bouton.ACCUEIL -> accueil()
            RegleAbonnementOccupe.Bouton.COMMENT_FAIRE -> {
                explication.text = Tr.t(
                    "Une seule lecture à la fois est permise par l’abonnement. Fermez l’application ou la box qui l’utilise ailleurs, attendez une minute, puis choisissez la chaîne à nouveau.",
                )
                explication.visibility = View.VISIBLE
                explicationOuverte = true
            }
        }
    }

    fun fermerExplication() {
        explication.visibility = View.GONE
        explicationOuverte = false
    }

    /** La page s'arrête : l'écran disparaît. */
    fun arreter() = cacher()

    private fun peindre() {
        for ((b, vue) in boutons) {
            val choisi = b == bouton
            vue.background = v.fond(if (choisi) MarvinCouleurs.choixFond else MarvinCouleurs.caseHaute, 20)
            vue.setTextColor(if (choisi) MarvinCouleurs.choixTexte else MarvinCouleurs.texte)
        }
    }

    companion object {
        /** Un toucher sur le voile ferme l'explication ouverte, sinon ne fait rien. */
        @JvmStatic
        fun handleClick(ecran: EcranAbonnementOccupe, vue: View) {
            if (ecran.explicationOuverte) ecran.fermerExplication()
        }
    }
}
