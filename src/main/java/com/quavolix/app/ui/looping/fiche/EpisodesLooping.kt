/*
 * The Looping episode zone: a line of season chips, a ring of episode pictures (AnneauAffiches)
 * and, under the ring, the line of the centred episode. The chosen season chip is the band the
 * focus enters by; OK on a chip opens its season, OK on the ring hands the centred position to
 * surOk.
 */
package com.quavolix.app.ui.looping.fiche

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.fiche.EpisodeFiche
import com.quavolix.app.fiche.SaisonFiche
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.looping.AnneauAffiches
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinVues

/**
 * Saisons et anneau des épisodes d'une fiche série Looping.
 *
 * @param reflets reflets sous les vignettes latérales (coupés sur les petites box).
 */
class EpisodesLooping(private val v: MarvinVues, private val images: RemoteImageLoader, reflets: Boolean) {

    var surSaison: (Int) -> Unit = {}
    var surOk: (Int) -> Unit = {}

    private var episodes: List<EpisodeFiche> = emptyList()
    private var puces: List<TextView> = emptyList()
    private var ouverte = 0

    /** La ligne des saisons. */
    val ligneSaisons = LinearLayout(v.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipChildren = false
        clipToPadding = false
    }

    private val adaptateur = object : AnneauAffiches.Adaptateur {
        override val nombre: Int get() = episodes.size
        override fun creer(): View = FrameLayout(v.activity).apply {
            background = StyleLooping.fondUni(StyleLooping.caseFond, v.px(16).toFloat())
            clipToOutline = true
            addView(ImageView(v.activity).apply { scaleType = ImageView.ScaleType.CENTER_CROP }, FrameLayout.LayoutParams(-1, -1))
            addView(texteLooping(v, 26, Color.WHITE, demi = true, lignes = 2).apply {
                setShadowLayer(v.px(6).toFloat(), 0f, 0f, Color.BLACK)
                setPadding(v.px(16), 0, v.px(16), v.px(14))
            }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        }
        override fun lier(vue: View, rang: Int) {
            val episode = episodes.getOrNull(rang) ?: return
            val cadre = vue as FrameLayout
            images.load(episode.image, cadre.getChildAt(0) as ImageView)
            (cadre.getChildAt(1) as TextView).text = "${episode.numero}. ${episode.titre}"
        }
        override fun delier(vue: View) {
            ((vue as FrameLayout).getChildAt(0) as ImageView).setImageDrawable(null)
        }
    }

    /** L'anneau des épisodes. */
    val anneau = AnneauAffiches(v.activity, v, LARGEUR, HAUTEUR, adaptateur, reflets, 16, true).apply {
        surOk = { position -> this@EpisodesLooping.surOk(position) }
        surChoix = { position -> montrerLigne(position) }
    }

    /** La ligne de l'épisode centré, sous l'anneau. */
    val sousAnneau = texteLooping(v, 24, StyleLooping.texteDoux).apply { gravity = Gravity.CENTER }

    /** La puce de la saison ouverte, par où le focus entre dans la ligne. */
    val bande: View? get() = puces.getOrNull(saisonsIndex()) ?: puces.firstOrNull()

    private var numeros: List<Int> = emptyList()

    /** L'entrée de l'anneau : l'anneau lui-même, s'il a des épisodes. */
    fun entree(): View? = anneau.takeIf { episodes.isNotEmpty() }

    fun saisons(saisons: List<SaisonFiche>, ouverte: Int) {
        this.ouverte = ouverte
        numeros = saisons.map { it.numero }
        ligneSaisons.removeAllViews()
        puces = saisons.mapIndexed { index, saison ->
            texteLooping(v, 24, StyleLooping.texte, demi = true).apply {
                text = saison.nom.ifBlank { Tr.f("Saison %1\$d", saison.numero) }
                gravity = Gravity.CENTER
                setPadding(v.px(22), v.px(10), v.px(22), v.px(10))
                isFocusable = true
                isClickable = true
                peindrePuce(this, saison.numero == ouverte, false)
                setOnFocusChangeListener { _, choisi -> peindrePuce(this, saison.numero == this@EpisodesLooping.ouverte, choisi) }
                setOnClickListener { surSaison(saison.numero) }
                ligneSaisons.addView(this, LinearLayout.LayoutParams(-2, -2).apply { if (index > 0) marginStart = v.px(12) })
            }
        }
    }

    fun episodes(episodes: List<EpisodeFiche>, cible: Int, vide: String) {
        this.episodes = episodes
        anneau.recharger(cible)
        if (episodes.isEmpty()) sousAnneau.text = vide else montrerLigne(anneau.choisi)
    }

    private fun montrerLigne(position: Int) {
        sousAnneau.text = episodes.getOrNull(position)?.ligne.orEmpty()
    }

    private fun saisonsIndex(): Int = numeros.indexOf(ouverte)

    private fun peindrePuce(puce: TextView, ouverte: Boolean, choisie: Boolean) {
        val accent = StyleLooping.accent(v.activity)
        puce.background = when {
            choisie -> StyleLooping.degrade(v.activity, v.px(24).toFloat())
            else -> StyleLooping.fondUni(StyleLooping.caseFond, v.px(24).toFloat(), if (ouverte) accent else StyleLooping.caseTrait, v.px(2))
        }
        puce.setTextColor(if (choisie) StyleLooping.texteSurDegrade else StyleLooping.texte)
    }

    private companion object {
        const val LARGEUR = 480
        const val HAUTEUR = 270
    }
}
