/*
 * The episode zone of the Marvin series page: a season band on top (left and right change season)
 * and a rail of episode cards below (picture, number and title, state, progress, line beneath).
 * Each fill rebuilds its part. Up from a card goes to the band, down leaves the zone through
 * surSortie, and OK on a card hands its position to surOk.
 */
package com.quavolix.app.ui.marvin.fiche

import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.marvin.ImageCase
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.catalogue.RegleEpisodes

/**
 * Saisons et épisodes d'une fiche série.
 */
class EpisodesFiche(private val v: MarvinVues, private val images: RemoteImageLoader) {

    /**
     * Only numero is compared with ouverte, so a season is found by its number, never by its place
     * in the list; vue adds the " · vue" mark to the band.
     */
    data class Saison(val numero: Int, val vue: Boolean)

    /**
     * carteVue reads etat to pick the badge, draws progression as a bottom bar only when it is not
     * null, and joins dessous (dropped when blank) and duree with " · ".
     */
    data class Episode(
        val numero: Int,
        val titre: String,
        val image: String?,
        val etat: RegleEpisodes.Etat,
        val progression: Float?,
        val dessous: String,
        val duree: String?,
    )

    /** Une carte d'épisode, à sa position dans le rail. */
    class CarteEpisode(val position: Int, val vue: LinearLayout) {
        companion object {
            @JvmStatic
            fun onClicCarte(fiche: EpisodesFiche, carte: CarteEpisode, vue: View) {
                // The position is the card's 0-based index in the list given to the last call of
                // episodes.
                fiche.surOk(carte.position)
            }

            @JvmStatic
            fun onToucheCarte(fiche: EpisodesFiche, carte: CarteEpisode, vue: View, code: Int, event: KeyEvent): Boolean {
                // Key-up events are left unhandled, so each action runs once per press.
                if (event.action != KeyEvent.ACTION_DOWN) return false
                return when (code) {
                    // The key counts as handled only if the band takes focus; when saisons left it
                    // GONE, requestFocus fails and the key falls through.
                    KeyEvent.KEYCODE_DPAD_UP -> fiche.bande.requestFocus()
                    // Whether down is consumed is up to the page's surSortie.
                    KeyEvent.KEYCODE_DPAD_DOWN -> fiche.surSortie(1)
                    // Au bout du rail, la touche reste dans le rail.
                    KeyEvent.KEYCODE_DPAD_LEFT -> carte.position == 0
                    // With 5 cards, left on position 0 and right on position 4 return true and are
                    // swallowed; on the other cards they return false so the system moves focus
                    // along the rail.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> carte.position == fiche.cartes.lastIndex
                    else -> false
                }
            }
        }
    }

    /**
     * Until setSurSortie is called this rejects every exit, so up from the band and down from a
     * card are not consumed.
     */
    private var surSortie: (Int) -> Boolean = { false }
    private var surSaison: (Int) -> Unit = {}
    private var surOk: (Int) -> Unit = {}

    /**
     * ouverte holds a season number, not an index into saisons.
     */
    private var saisons: List<Saison> = emptyList()
    private var ouverte = 0
    private var cartes: List<CarteEpisode> = emptyList()
    /**
     * Index of the highlighted card, kept so entree can give it the focus; an out-of-range value
     * falls back to the first card.
     */
    private var surligne = 0

    /** La bande des saisons. */
    val bande = v.texte(28, MarvinCouleurs.texte, true).apply {
        gravity = Gravity.CENTER
        setPadding(v.px(28), 0, v.px(28), 0)
        v.caseChoix(this, 16, { MarvinCouleurs.caseHaute }, listOf(this to { MarvinCouleurs.texte }), 1.03f)
        // Every key on the band goes through handleKey below.
        setOnKeyListener { vue, code, event -> handleKey(this@EpisodesFiche, vue, code, event) }
    }

    private val rail = LinearLayout(v.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        clipChildren = false
        clipToPadding = false
        setPadding(v.px(12), v.px(16), v.px(12), v.px(16))
    }

    /**
     * Shown only by episodes, and only when there are no episodes and the text is not empty.
     */
    private val absence = v.texte(24, MarvinCouleurs.texteGris, lignes = 3)

    val view: LinearLayout = LinearLayout(v.activity).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
        addView(bande, LinearLayout.LayoutParams(-2, v.px(66)))
        addView(absence, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(16) })
        addView(HorizontalScrollView(v.activity).apply {
            isHorizontalScrollBarEnabled = false
            clipChildren = false
            clipToPadding = false
            addView(rail)
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(8) })
    }

    fun setSurSortie(rappel: (Int) -> Boolean) { surSortie = rappel }

    fun setSurSaison(rappel: (Int) -> Unit) { surSaison = rappel }

    fun setSurOk(rappel: (Int) -> Unit) { surOk = rappel }

    /** L'entrée de la zone : l'épisode surligné, sinon la bande. */
    fun entree(): View? = cartes.getOrNull(surligne)?.vue ?: cartes.firstOrNull()?.vue ?: bande

    fun saisons(saisons: List<Saison>, ouverte: Int) {
        this.saisons = saisons
        this.ouverte = ouverte
        val saison = saisons.firstOrNull { it.numero == ouverte }
        bande.visibility = if (saisons.isEmpty()) View.GONE else View.VISIBLE
        // Arrows mark the ends: with seasons 1, 2, 3 and season 1 open the band reads "Saison 1
        // ›"; with season 2 open it gets both arrows. A number missing from the list also gets
        // both.
        val avant = if (saisons.firstOrNull()?.numero != ouverte) "‹   " else ""
        val apres = if (saisons.lastOrNull()?.numero != ouverte) "   ›" else ""
        // The season label is built from ouverte even when no season matches it, in which case
        // there is no "vue" mark.
        val nom = Tr.f("Saison %1\$d", ouverte) + if (saison?.vue == true) " · " + Tr.t("vue") else ""
        bande.text = avant + nom + apres
    }

    fun episodes(episodes: List<Episode>, surligne: Int, absentes: String?) {
        this.surligne = surligne
        // Each fill throws away the old cards, so listeners and positions always match the current
        // list.
        rail.removeAllViews()
        absence.text = absentes.orEmpty()
        absence.visibility = if (episodes.isEmpty() && !absentes.isNullOrEmpty()) View.VISIBLE else View.GONE
        cartes = episodes.mapIndexed { position, episode ->
            val carte = CarteEpisode(position, carteVue(episode, position == surligne))
            carte.vue.setOnClickListener(EpisodeClickListener(carte, this))
            carte.vue.setOnKeyListener(EpisodeKeyListener(carte, this))
            rail.addView(carte.vue, LinearLayout.LayoutParams(v.px(340), -2).apply { if (position > 0) marginStart = v.px(20) })
            carte
        }
    }

    private fun carteVue(episode: Episode, cible: Boolean): LinearLayout {
        val image = ImageCase(v, images, true).apply { montrer(episode.image, episode.titre) }
        val cadre = FrameLayout(v.activity).apply {
            addView(image.vue, FrameLayout.LayoutParams(-1, -1))
            val marque = when (episode.etat) {
                RegleEpisodes.Etat.VU -> Tr.t("Vu")
                RegleEpisodes.Etat.EN_COURS -> Tr.t("En cours")
                RegleEpisodes.Etat.NOUVEAU -> Tr.t("Nouveau")
                // An unwatched episode is marked only on the card chosen as the target, so the
                // rail does not fill with "À voir" badges.
                RegleEpisodes.Etat.A_VOIR -> if (cible) Tr.t("À voir") else null
            }
            if (marque != null) {
                addView(v.badgeSurImage(marque), FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply {
                    setMargins(v.px(8), v.px(8), 0, 0)
                })
            }
            episode.progression?.let {
                addView(v.barre(it, Color.WHITE, Color.argb(90, 255, 255, 255)),
                    FrameLayout.LayoutParams(-1, v.px(6), Gravity.BOTTOM))
            }
        }
        val titre = v.texte(22, MarvinCouleurs.texte, true, 2).apply { text = episode.titre }
        val dessous = v.texte(19, MarvinCouleurs.texteGris).apply {
            // A blank dessous and a null duree are both dropped, so no lone " · " is left.
            text = listOfNotNull(episode.dessous.takeIf { it.isNotBlank() }, episode.duree).joinToString(" · ")
        }
        return LinearLayout(v.activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(v.px(10), v.px(10), v.px(10), v.px(12))
            addView(cadre, LinearLayout.LayoutParams(-1, v.px(180)))
            addView(titre, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(10) })
            addView(dessous, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(4) })
            v.caseChoix(this, 16, { MarvinCouleurs.caseFond },
                listOf(titre to { MarvinCouleurs.texte }, dessous to { MarvinCouleurs.texteGris }), 1.05f)
        }
    }

    companion object {
        /** Touches de la bande : ← → changent de saison, ↓ va aux épisodes, ↑ sort de la zone. */
        @JvmStatic
        fun handleKey(fiche: EpisodesFiche, vue: View, code: Int, event: KeyEvent): Boolean {
            if (event.action != KeyEvent.ACTION_DOWN) return false
            // If ouverte is not in the list, index is -1: left looks up -2 and does nothing, right
            // finds index 0 and opens the first season.
            val index = fiche.saisons.indexOfFirst { it.numero == fiche.ouverte }
            return when (code) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Only surSaison is called; the band text changes when saisons is called
                    // again.
                    fiche.saisons.getOrNull(index - 1)?.let { fiche.surSaison(it.numero) }
                    // The arrows are consumed even at the first or last season, so focus never
                    // slides off the band sideways.
                    true
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    fiche.saisons.getOrNull(index + 1)?.let { fiche.surSaison(it.numero) }
                    true
                }
                // && binds before ||: with cards, a successful focus on entree ends it; with no
                // cards, or if the focus fails, the key goes to surSortie(1).
                KeyEvent.KEYCODE_DPAD_DOWN -> fiche.cartes.isNotEmpty() && fiche.entree()?.requestFocus() == true || fiche.surSortie(1)
                // Up always leaves the zone upward; the band has nothing above it.
                KeyEvent.KEYCODE_DPAD_UP -> fiche.surSortie(-1)
                else -> false
            }
        }
    }
}
