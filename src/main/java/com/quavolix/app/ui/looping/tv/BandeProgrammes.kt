/*
 * Shows the programmes around the live one as four fixed glass blocks, built once and refilled on
 * each call. montrer asks RegleBandeTv.autour to classify the guide around a reference time. It
 * keeps the first AVANT, the first EN_COURS and the first two APRES entries, and routes each to
 * its block. aucun is the fallback when nothing is classified. Every method relies on the block
 * order, where index 1 is always the current programme and the only block with a progress bar.
 */
package com.quavolix.app.ui.looping.tv

import android.content.Context
import android.graphics.Color
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.tv.RegleBandeTv
import java.text.SimpleDateFormat
import java.util.Locale
import unnamed.ThemeColors
/**
 * Les quatre programmes voisins du direct, chacun dans un bloc vitré.
 * Ordre d'affichage : [AVANT][MAINTENANT][APRÈS][ENSUITE]. « Maintenant » porte une
 * bordure d'accent et la barre de progression. Non focalisable.
 *
 * Les blocs sans programme sont masqués.
 */
class BandeProgrammes(
    context: Context,
    private val v: MarvinVues,
) : LinearLayout(context) {

    /**
     * This format is built with the locale in effect at construction and is shared by every block
     * for start times.
     */
    private val format = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val blocs = mutableListOf<Bloc>()

    init {
        orientation = HORIZONTAL
        isFocusable = false
        clipChildren = false
        // Hidden blocks are set to GONE, so the visible ones pack toward the bottom end.
        gravity = Gravity.BOTTOM or Gravity.END
        // Only the blocks after the first get a start margin, which gives the three gaps counted
        // in LARGEUR_TOTALE.
        repeat(4) { i ->
            val mtn = i == 1
            blocs.add(bloc(mtn).also {
                addView(it.racine, LayoutParams(v.px(LARGEUR), v.px(HAUTEUR)).apply {
                    if (i > 0) marginStart = v.px(ECART)
                })
            })
        }
    }

    private fun bloc(maintenant: Boolean): Bloc {
        val accent = StyleLooping.accent(context)
        val racine = FrameLayout(context).apply {
            // The current block gets the accent border; the others get a faint white border at
            // least 1 px wide.
            background = if (maintenant) StyleLooping.fondUni(
                FOND_VITRE,
                v.px(22).toFloat(),
                accent,
                maxOf(2, v.px(4)), // bordure d'au moins 2 px
            ) else StyleLooping.fondUni(FOND_VITRE, v.px(22).toFloat(), Color.argb(60, 255, 255, 255), maxOf(1, v.px(1)))
            setPadding(v.px(18), v.px(14), v.px(18), v.px(14))
            isFocusable = false
        }

        val colonne = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.TOP
        }
        val etiquette = TextView(context).apply {
            typeface = StyleLooping.policeTexteDemi(context)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(18).toFloat())
            letterSpacing = 0.06f
            setTextColor(if (maintenant) Color.WHITE else Color.rgb(200, 200, 208))
            includeFontPadding = false
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
        }
        val titre = TextView(context).apply {
            typeface = StyleLooping.policeTexteDemi(context)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, v.px(25).toFloat())
            setTextColor(Color.WHITE)
            includeFontPadding = false
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            setLineSpacing(0f, 1.05f)
        }
        colonne.addView(etiquette, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        colonne.addView(titre, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            topMargin = v.px(10)
        })
        racine.addView(colonne, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        // Only the current block gets a bar. It is pinned to the bottom inside the block's
        // padding.
        val barre = if (maintenant) BarreLooping(context).also {
            racine.addView(it, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, v.px(7), Gravity.BOTTOM))
        } else null

        return Bloc(racine, etiquette, titre, barre)
    }

    /**
     * @param maintenant l'heure de référence, par défaut l'heure courante.
     */
    fun montrer(programmes: List<TvRepository.EpgProgram>, maintenant: Long = System.currentTimeMillis()) {
        // The number 2 is passed straight to RegleBandeTv.autour together with the start and end
        // accessors.
        val vues = RegleBandeTv.autour(
            programmes, maintenant, { startMillis }, { endMillis }, 2,
        )
        // An empty result switches to the placeholder state. A non-empty result without an
        // EN_COURS entry instead hides the middle block.
        if (vues.isEmpty()) return aucun()
        val avant = vues.firstOrNull { it.second == RegleBandeTv.Place.AVANT }?.first
        val enCours = vues.firstOrNull { it.second == RegleBandeTv.Place.EN_COURS }?.first
        // Only the first two APRES entries are used. getOrNull yields null when fewer exist, which
        // hides ENSUITE, or both later blocks.
        val apresDeux = vues.filter { it.second == RegleBandeTv.Place.APRES }.map { it.first }

        remplir(blocs[0], avant, Tr.t("Avant"))
        remplirMaintenant(blocs[1], enCours, maintenant)
        remplir(blocs[2], apresDeux.getOrNull(0), Tr.t("Après"))
        remplir(blocs[3], apresDeux.getOrNull(1), Tr.t("Ensuite"))
    }

    /** Aucun programme à annoncer : seul le bloc « Maintenant » reste visible. */
    fun aucun() {
        // Every block except index 1 is hidden.
        blocs.forEachIndexed { i, bloc -> bloc.racine.isVisible = i == 1 }
        blocs[1].etiquette.text = Tr.t("Maintenant").uppercase(Tr.locale())
        blocs[1].titre.text = Tr.t("Programme non disponible")
        // The bar hidden here is shown again by the next remplirMaintenant that has a current
        // programme.
        blocs[1].barre?.isVisible = false
    }

    private fun remplir(bloc: Bloc, programme: TvRepository.EpgProgram?, libelle: String) {
        if (programme == null) return masquer(bloc)
        bloc.racine.isVisible = true
        // The label becomes the upper-cased libelle followed by " · " and the start time formatted
        // with the HH:mm pattern. A null start leaves only the upper-cased label.
        bloc.etiquette.text = "${libelle.uppercase(Tr.locale())}${programme.startMillis?.let { " · ${ThemeColors.formatDate(it, format)}" }.orEmpty()}"
        bloc.titre.text = programme.title
    }

    private fun remplirMaintenant(bloc: Bloc, programme: TvRepository.EpgProgram?, maintenant: Long) {
        if (programme == null) return masquer(bloc)
        bloc.racine.isVisible = true
        // A null minute count drops the suffix. Otherwise the count is formatted through Tr.f with
        // the "%1$d min" pattern and appended after " · ".
        val minutes = RegleBandeTv.minutesRestantes(programme.endMillis, maintenant)
        bloc.etiquette.text =
            "${Tr.t("Maintenant").uppercase(Tr.locale())}${minutes?.let { " · " + Tr.f("%1\$d min", it) }.orEmpty()}"
        bloc.titre.text = programme.title
        bloc.barre?.let {
            it.isVisible = true
            // The fraction comes from RegleBandeTv.avancement, using the programme's bounds and
            // the same reference time as the label.
            it.fraction = RegleBandeTv.avancement(programme.startMillis, programme.endMillis, maintenant)
        }
    }

    private fun masquer(bloc: Bloc) { bloc.racine.isVisible = false }

    /**
     * barre is non-null only for the block at index 1.
     */
    class Bloc(val racine: FrameLayout, val etiquette: TextView, val titre: TextView, val barre: BarreLooping?)

    companion object {
        const val LARGEUR = 280
        const val HAUTEUR = 172
        const val ECART = 16
        /**
         * 4 × 280 + 3 × 16 = 1168, in the same unscaled units that are passed to v.px.
         */
        const val LARGEUR_TOTALE = LARGEUR * 4 + ECART * 3

        /**
         * This translucent dark fill is shared by all four blocks.
         */
        private val FOND_VITRE = Color.argb(168, 14, 18, 30)
    }
}
