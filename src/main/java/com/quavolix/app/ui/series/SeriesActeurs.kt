/*
 * Builds and maintains the actor row of a series page through functions that all work on one
 * shared SeriesPage. dessinerActeurs is the entry point: it redraws the photo banner only when its
 * text changes, then passes up to ten people to renderActors. renderActors either refreshes photos
 * in place through RangeeActeursVue or rebuilds every card and puts focus back on the same index.
 * The page holds the shared state (firstActorCard, photosDessinees and the actorsRow children),
 * and clearActors resets all three and hides the section.
 */
package com.quavolix.app.ui.series

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.fiche.EtatFicheSerie
import com.quavolix.app.fiche.PersonneFiche
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.ui.calyne.fiche.HabillageFicheCalyne
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Glass
import com.quavolix.app.ui.common.RangeeActeursVue
import com.quavolix.app.ui.common.SilhouetteActeur
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.TopCropImageView

/** Les portraits d'acteurs : leur rangée, leur clic et leur navigation. */

/** La première carte d'acteur est-elle affichée et focusable ? */
internal fun actorsReachable(page: SeriesPage): Boolean =
    page.firstActorCard?.let { it.isShown && it.isFocusable } == true

internal fun clearActors(page: SeriesPage) {
    page.firstActorCard = null
    page.actorsRow.removeAllViews()
    // Les photos se cachent avec les acteurs.
    page.photosDessinees = null
    page.photosActeurs.cacher()
    setActorsSectionVisible(page, false)
}

/** Dessine le bandeau de photos et les dix premières personnes de la série. */
internal fun dessinerActeurs(page: SeriesPage, serie: EtatFicheSerie) {
    dessinerPhotos(page, serie.photos)
    // take(10) returns the whole list when there are fewer people; an empty list makes
    // renderActors hide the section.
    renderActors(page, serie.personnes.take(10))
}

/** Le bandeau de photos n'est redessiné qu'au changement réel de son texte. */
private fun dessinerPhotos(page: SeriesPage, photos: String) {
    // The first call after clearActors always passes this check because the memo is then null.
    if (photos == page.photosDessinees) return
    page.photosDessinees = photos
    when {
        photos.isEmpty() -> page.photosActeurs.cacher()
        // Text equal to TextesFiche.photos(null) is shown with enCours; any other non-empty text
        // is shown with fini.
        photos == TextesFiche.photos(null) ->
            page.photosActeurs.enCours(photos)
        else -> page.photosActeurs.fini(photos)
    }
}

/** Au retour, relit les données de la série si la page est encore active. */
internal fun relireActeursAuRetour(page: SeriesPage) {
    // A released page does nothing, and relire runs only once the series has a state.
    if (page.released) return
    if (page.etatSerie() != null) page.donneesSerie.relire()
}

/** Dessine la rangée d'acteurs : si seules les photos changent, la rangée existante
 *  est gardée ; sinon elle est reconstruite en conservant le focus. */
internal fun renderActors(page: SeriesPage, actors: List<PersonneFiche>) {
    // A true result means majPhotos updated the existing cards, loading images through the page
    // loader, so the rebuild below is skipped.
    if (RangeeActeursVue.majPhotos(page.actorsRow, actors.map { Pair(it.nom, it.photo) }) { url, into ->
            page.imageLoader.load(url, into)
        }
    ) return

    // The focused index must be read before removeAllViews, because afterwards the row has no
    // children to inspect.
    val keepActorIndex = RangeeActeursVue.indexFocus(page.actorsRow)
    page.actorsRow.removeAllViews()
    // Until card 0 is rebuilt, actorsReachable reports false.
    page.firstActorCard = null
    if (actors.isEmpty()) {
        setActorsSectionVisible(page, false)
        return
    }
    setActorsSectionVisible(page, true)

    actors.forEachIndexed { index, actor ->
        val card = LinearLayout(page.activity).apply {
            id = View.generateViewId(); tag = actor.nom; contentDescription = actor.nom
            orientation = LinearLayout.VERTICAL; gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL; isFocusable = true
            // With touch-mode focus off, a tap clicks the card directly instead of first giving it
            // focus.
            isFocusableInTouchMode = false
            setPadding(page.ui.vw(0.004f), page.ui.vh(0.003f), page.ui.vw(0.004f), page.ui.vh(0.003f))
            background = ColorDrawable(Color.TRANSPARENT)
            setOnFocusChangeListener { carte, gagne ->
                carte.background = if (gagne) {
                    if (page.toon) Glass.toonFocus(page.ui, Toon.CREME2, 14f, page.ui.highlightColor(), 2, 2, 0)
                    else page.ui.roundedBackground(page.ui.highlightSoftColor(), 14f, page.ui.highlightColor(), 2)
                } else {
                    ColorDrawable(Color.TRANSPARENT)
                }
                // Scale is reset on both gain and loss, so a card never stays enlarged.
                carte.scaleX = 1f
                carte.scaleY = 1f
            }
            // D-pad : ↑ vers les boutons d'info (ou le favori), ↓ vers les saisons ou
            // l'épisode courant, ← depuis la première carte vers le poster d'origine.
            setOnKeyListener { _, code, event ->
                if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (code) {
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        (page.modernInfoButton ?: page.modernSeasonButton ?: page.favoriteButton)
                            .requestFocus()
                        // Focus goes to the first non-null of the three buttons, and the key is
                        // always consumed.
                        true
                    }
                    // The key counts as consumed only if the season selector or the current
                    // episode actually took focus.
                    KeyEvent.KEYCODE_DPAD_DOWN ->
                        if (page.seasonSelect.isEnabled) page.seasonSelect.requestFocus()
                        else SeriesEpisodesKt.focusCurrentModernEpisode(page)
                    // Only card 0 tries the poster; on other cards the short-circuit skips the
                    // call and returns false, so the default focus search moves to the previous
                    // card.
                    KeyEvent.KEYCODE_DPAD_LEFT ->
                        index == 0 && page.returnFocusToSeriesOriginPoster()
                    else -> false
                }
            }
        }

        val photoContainer = FrameLayout(page.activity).apply {
            background = SilhouetteActeur(
                if (page.toon) Toon.CREME2 else AppTheme.fill(Color.rgb(229, 234, 242)),
                if (page.toon) Toon.ENCRE_DOUCE and 0x55FFFFFF else
                    AppTheme.fill(Color.rgb(205, 213, 226)),
                page.ui.dp(8f).toFloat(), null, 0
            ); clipToOutline = true
        }

        // Initiales des deux premiers mots du nom, couvertes par la photo si elle arrive.
        val initials = TextView(page.activity).apply {
            // For example "  ab  cd ef " is split on runs of whitespace into ab, cd, ef and gives
            // "AC". A blank name splits to one empty word, which mapNotNull drops, leaving no
            // initials.
            text = actor.nom.trim().split(Regex("\\s+")).take(2)
                .mapNotNull { it.firstOrNull()?.uppercaseChar() }.joinToString("")
            setTextColor(if (page.toon) Toon.ENCRE_DOUCE else
                AppTheme.ink(Color.rgb(86, 100, 123)))
            page.seriesText(this, 0.016f); setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            gravity = Gravity.CENTER
        }
        val portrait = TopCropImageView(page.activity).apply { setBackgroundColor(Color.TRANSPARENT) }
        photoContainer.addView(initials, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))
        // The portrait is added second so it draws over the initials, and its transparent
        // background lets them show until an image loads.
        photoContainer.addView(portrait, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT))

        val label = TextView(page.activity).apply {
            text = actor.nom; setTextColor(if (page.toon) Toon.ENCRE else Glass.TEXT)
            page.seriesText(this, 0.0116f); setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false; maxLines = 2; gravity = Gravity.CENTER
            setPadding(0, page.ui.vh(0.003f), 0, 0)
        }
        // The photo is 10.4% of the viewport height tall, and idPhotoWidth derives its width from
        // that height.
        val photoSize = page.ui.vh(0.104f)
        card.addView(photoContainer, LinearLayout.LayoutParams(
            TopCropImageView.idPhotoWidth(photoSize), photoSize))
        card.addView(label, LinearLayout.LayoutParams(page.ui.vw(0.074f), page.ui.vh(0.052f)))
        // The Calyne styling is applied only after the photo and label are attached to the card.
        if (AppTheme.calyne) photoContainer.apply {
            HabillageFicheCalyne.acteur(page.ui, this, label, TopCropImageView.idPhotoWidth(photoSize))
        }; card.isClickable = true
        card.setOnClickListener {
            // The guards are checked at click time, so a card built earlier does nothing once the
            // page is released or while the VOD player is open.
            if (!page.released && !page.vodPlayer.isOpen) page.onOpenActor(actor.nom, actor.photo)
        }
        if (index == 0) page.firstActorCard = card
        // Each card is 7.8% of the viewport width wide, with a 0.8% gap before every card except
        // the first.
        page.actorsRow.addView(card, LinearLayout.LayoutParams(page.ui.vw(0.078f), ViewGroup.LayoutParams.MATCH_PARENT)
            .apply { if (index > 0) marginStart = page.ui.vw(0.008f) })

        // Photo par-dessus les initiales, si l'acteur en a une.
        actor.photo?.takeIf { it.isNotBlank() }?.let { url ->
            portrait.urlChargee = url
            // A null or blank photo skips loading, so the initials stay visible.
            page.imageLoader.load(url, portrait)
        }
    }
    // This runs after every card exists, so the saved index can be found again in the rebuilt row.
    RangeeActeursVue.restaurerFocus(page.actorsRow, keepActorIndex)
}

/** Montre ou cache, sans libérer leur place, toutes les vues de la section acteurs. */
internal fun setActorsSectionVisible(page: SeriesPage, visible: Boolean) {
    // INVISIBLE keeps the layout space, so the views around the section do not shift.
    page.actorsSectionViews.forEach { it.visibility = if (visible) View.VISIBLE else View.INVISIBLE }
}
