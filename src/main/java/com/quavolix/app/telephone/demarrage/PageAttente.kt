/*
 * Builds a waiting screen with a mascot, a title, a horizontal progress bar, a detail line and an
 * optional action button, all stacked in a centred column on the theme background. creerVue
 * assembles the layout once and keeps the title, bar, detail and button in lateinit fields. The
 * public updaters then change only those widgets. Because the fields are assigned only inside
 * creerVue, every updater reads `vue` before touching them, so it may be called before the page is
 * shown.
 */
package com.quavolix.app.telephone.demarrage

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.ui.attente.AttenteMascotte

/**
 * Écran d'attente : la mascotte au-dessus, un titre, une barre de progression, un texte de
 * détail, et un bouton facultatif.
 *
 * On met à jour son état avec [avancement], [titre], [detail] et [bouton].
 *
 * [indicateur] = faux cache la barre au départ.
 */
class PageAttente(
    telephone: CadreTelephone,
    private val texteDepart: String,
    private val indicateur: Boolean = true,
) : PageTelephone(telephone) {

    override fun getBarreBas() = false // pas de barre basse

    private lateinit var titre: TextView
    private lateinit var barre: ProgressBar
    private lateinit var detail: TextView
    private lateinit var bouton: TextView

    override fun creerVue(): View {
        val racine = kit.colonne().apply {
            gravity = Gravity.CENTER
            setPadding(kit.dp(28), 0, kit.dp(28), 0)
            addView(
                AttenteMascotte(kit.context, AttenteMascotte.Mode.COMPACTE),
                LinearLayout.LayoutParams(kit.dp(140), kit.dp(140)),
            )
            titre = kit.texte(texteDepart, 20f, 900, max = 3).apply {
                gravity = Gravity.CENTER
                setPadding(0, kit.dp(20), 0, kit.dp(10))
            }
            addView(titre, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            barre = ProgressBar(kit.context, null, android.R.attr.progressBarStyleHorizontal).apply {
                // A scale of 1000 gives per-mille steps; avancement multiplies its 0..1 fraction
                // by the same 1000.
                max = 1000
                // The bar spins until avancement receives a non-negative fraction.
                isIndeterminate = true
                // Both drawables are tinted so the accent colour stays the same when avancement
                // switches between determinate and indeterminate modes.
                progressDrawable?.setTint(kit.p.accent)
                indeterminateDrawable?.setTint(kit.p.accent)
                // When indicateur is false the bar takes no space; a later avancement call makes
                // it visible again.
                visibility = if (indicateur) View.VISIBLE else View.GONE
            }
            addView(barre, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, kit.dp(8)))
            detail = kit.texte("", 13f, 600, kit.p.discret, max = 4).apply {
                gravity = Gravity.CENTER
                setPadding(0, kit.dp(10), 0, 0)
            }
            addView(detail, kit.lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            // Created with an empty label and a no-op click, and hidden; bouton later supplies the
            // real label and action.
            bouton = kit.bouton("", accent = false) {}.apply {
                visibility = View.GONE
            }
            addView(bouton, kit.lpMarges(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                haut2 = 24,
            ))
        }
        return FrameLayout(kit.context).apply {
            setBackgroundColor(kit.p.fond)
            addView(racine, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    /** Met à jour le titre. */
    fun titre(texte: String) {
        vue // s'assure que la vue existe
        titre.text = texte
    }

    /** Affiche un texte de détail sous la barre. */
    fun detail(texte: String) {
        vue // s'assure que la vue existe
        detail.text = texte
    }

    /** Montre la barre à un avancement donné (0..1) ; une valeur négative la rend indéterminée. */
    fun avancement(fraction: Float) {
        vue // s'assure que la vue existe
        // Reveals the bar even if it was hidden by indicateur or sansAvancement.
        barre.visibility = View.VISIBLE
        if (fraction < 0f) {
            barre.isIndeterminate = true
        } else {
            barre.isIndeterminate = false
            // The value is scaled and then clamped, for example 0.4237 becomes 423 and 1.5 becomes
            // 1500, clamped to 1000.
            barre.progress = (fraction * 1000f).toInt().coerceIn(0, 1000)
        }
    }

    /** Cache la barre (phase sans avancement déterminé). */
    fun sansAvancement() {
        vue // s'assure que la vue existe
        barre.visibility = View.GONE
    }

    /** Affiche (ou cache si [libelle] est null) le bouton d'action. */
    fun bouton(libelle: String?, action: () -> Unit) {
        vue // s'assure que la vue existe
        if (libelle == null) {
            // Hiding leaves the previous click listener attached, but it cannot be reached while
            // the button is gone.
            bouton.visibility = View.GONE
        } else {
            bouton.text = libelle
            bouton.visibility = View.VISIBLE
            // Each call replaces the listener, so only the most recent action runs on a click.
            bouton.setOnClickListener { action() }
        }
    }

    companion object {
        /**
         * Gives callers the translated "Passer" label, ready to pass to bouton.
         */
        fun passer(): String = Tr.t("Passer")
    }
}
