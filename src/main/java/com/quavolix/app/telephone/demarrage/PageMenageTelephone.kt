/*
 * Shows a cleaning-progress screen: an animated scene above a title, a detail line, and a
 * determinate bar paired with a percentage label. Colours are fixed when the page is built, from
 * whether the kit palette is dark. creerVue builds the layout and starts the "menage" waiting
 * music, and liberer stops it, so the two must stay paired. The back action is swallowed. Callers
 * push progress through avancer and end with terminer; both read `vue` first because the widgets
 * they change are assigned only in creerVue.
 */
package com.quavolix.app.telephone.demarrage

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.son.MusiqueAttente
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.ui.menage.SceneMenageVue

/**
 * Écran « Je fais le ménage » : la scène animée au-dessus d'un titre, d'un détail et d'une
 * ligne de progression déterminée (barre + pourcentage).
 *
 * Les couleurs suivent le thème (`clair` ↔ `!sombre`), et la musique d'attente du ménage démarre
 * à la création de la vue et s'arrête à la libération.
 */
class PageMenageTelephone(telephone: CadreTelephone) : PageTelephone(telephone) {

    override fun getBarreBas() = false // pas de barre basse

    // Couleurs selon le thème.
    private val clair = !kit.p.sombre
    private val fond = if (clair) Color.rgb(244, 246, 251) else Color.rgb(14, 17, 32)
    private val texte = if (clair) Color.rgb(20, 26, 42) else Color.rgb(238, 241, 248)
    private val secondaire = if (clair) Color.rgb(91, 100, 120) else Color.rgb(169, 178, 200)

    private lateinit var scene: SceneMenageVue
    private lateinit var titre: TextView
    private lateinit var detail: TextView
    private lateinit var ligneBarre: LinearLayout
    private lateinit var barre: ProgressBar
    private lateinit var pourcent: TextView

    override fun creerVue(): View {
        // Scène animée.
        scene = SceneMenageVue(kit.context, clair)

        val corps = kit.colonne().apply {
            gravity = Gravity.CENTER
            setPadding(kit.dp(24), 0, kit.dp(24), 0)

            // Scène au format 16:9, sur la largeur disponible.
            val largeurFenetre = kit.context.resources.displayMetrics.widthPixels - kit.dp(48)
            addView(scene, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, largeurFenetre * 9 / 16))

            // Titre + détail, centrés.
            titre = kit.texte(Tr.t("Je fais le ménage…"), 22f, 900, texte, max = 2).apply {
                gravity = Gravity.CENTER
                setPadding(0, kit.dp(18), 0, kit.dp(6))
            }
            addView(titre, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            detail = kit.texte(Tr.t("Préparation…"), 14f, 700, secondaire, max = 3).apply {
                gravity = Gravity.CENTER
            }
            addView(detail, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

            // Ligne de progression : barre horizontale + pourcentage, cachée au départ.
            ligneBarre = kit.rangee().apply {
                visibility = View.GONE
                // The bar is assigned inside the row's apply block, so it exists as soon as the
                // row does.
                barre = ProgressBar(kit.context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    max = 100
                    isIndeterminate = false
                    progressDrawable?.setTint(kit.p.accent)
                }
                // A width of zero with weight 1 lets the bar fill whatever the fixed 52 dp
                // percentage label leaves free.
                addView(barre, kit.lp(0, kit.dp(8), 1f))
                pourcent = kit.texte("", 13f, 800, texte).apply {
                    gravity = Gravity.END
                }
                addView(pourcent, kit.lpMarges(
                    kit.dp(52), ViewGroup.LayoutParams.WRAP_CONTENT, gauche = 12))
            }
            addView(ligneBarre, kit.lpMarges(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, haut2 = 18))
        }

        // Started on view creation; the same "menage" key is used by liberer to stop it.
        MusiqueAttente.demarrer(kit.context, "menage") // musique d'attente du ménage

        return FrameLayout(kit.context).apply {
            setBackgroundColor(fond)
            // Keeps the display awake while this view is attached, so the long cleaning step stays
            // visible.
            keepScreenOn = true // évite la mise en veille
            addView(corps, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /** Consomme le retour : le ménage ne se quitte pas par retour. */
    override fun retour() = true

    override fun liberer() {
        // Stops the music started in creerVue, using the same key.
        MusiqueAttente.arreter("menage")
    }

    /**
     * Pousse l'état courant : [texte] sous le titre ; [pourcentage] alimente la barre (`null` cache
     * la ligne de progression).
     */
    fun avancer(texte: String, pourcentage: Int?) {
        vue // s'assure que la vue existe
        detail.text = texte
        if (pourcentage == null) {
            // A null percentage hides the bar and the percentage label together, leaving only the
            // text.
            ligneBarre.visibility = View.GONE
        } else {
            ligneBarre.visibility = View.VISIBLE
            // Only the bar value is clamped to 0..100; the label below formats the percentage as
            // received.
            barre.progress = pourcentage.coerceIn(0, 100)
            pourcent.text = Tr.f("%1\$d %%", pourcentage)
        }
    }

    /** Fin du ménage : la scène passe à l'état fini, titre « Ménage terminé », barre cachée. */
    fun terminer(texte: String) {
        vue // s'assure que la vue existe
        val fini = Tr.t("Ménage terminé")
        scene.fini = true
        titre.text = fini
        // When the caller's text is the translated "Ménage terminé" already shown as the title,
        // the detail is blanked so the phrase does not appear twice.
        detail.text = if (texte == fini) "" else texte
        // The finished state has no progress row, whatever avancer last showed.
        ligneBarre.visibility = View.GONE
    }
}
