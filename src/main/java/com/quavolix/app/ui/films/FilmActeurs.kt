/*
 * Builds and refreshes the cast part of the film page: a gallery indicator driven by the film
 * state's photos text, and a horizontal row of actor cards. dessinerActeurs feeds both from an
 * EtatFicheFilm. The last photos text is cached in photosDessinees, so identical text is skipped.
 * renderActors either swaps only images in place or rebuilds every card, recording firstActorCard
 * and carrying the focused index across the rebuild. clearActors resets that shared state so the
 * next render starts fresh, and each rebuild ends with wireRightFocus so focus links follow the
 * new row.
 */
package com.quavolix.app.ui.films

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.fiche.EtatFicheFilm
import com.quavolix.app.fiche.PersonneFiche
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.ui.calyne.fiche.HabillageFicheCalyne
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Glass
import com.quavolix.app.ui.common.RangeeActeursVue
import com.quavolix.app.ui.common.SilhouetteActeur
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.TopCropImageView

import kotlin.Pair
internal fun FilmPage.clearActors() {
    actorsRow.removeAllViews()
    firstActorCard = null
    // Resetting photosDessinees to null matters: otherwise a later dessinerPhotos with the same
    // text would return early and leave the indicator hidden.
    photosDessinees = null
    photosActeurs.cacher()
    setActorsSectionVisible(false)
}

/** Galerie + casting : les deux rendus regardent l'état du film, rien d'autre. */
internal fun FilmPage.dessinerActeurs(film: EtatFicheFilm) {
    dessinerPhotos(film.photos)
    // At most seven people are shown, so a film crediting twelve people yields seven cards.
    renderActors(film.personnes.take(7))
}

/**
 * Indicateur de la galerie : texte vide, il est caché ; texte d'attente,
 * il tourne ; tout autre texte, il affiche la fin du travail.
 * Un texte déjà dessiné n'est pas redessiné.
 */
private fun FilmPage.dessinerPhotos(photos: String) {
    // After clearActors the cached value is null, so the first call after a reset always draws,
    // even with an empty text.
    if (photos == photosDessinees) return
    photosDessinees = photos
    when {
        photos.isEmpty() -> photosActeurs.cacher()
        // Only an exact match with the text TextesFiche.photos(null) counts as waiting; any other
        // non-empty text is treated as finished.
        photos == TextesFiche.photos(null) -> photosActeurs.enCours(photos)
        else -> photosActeurs.fini(photos)
    }
}

/**
 * Au retour sur la fiche, relit ses données si la page est encore active
 * et qu'un film est affiché.
 */
internal fun FilmPage.relireActeursAuRetour() {
    if (released || etatFilm() == null) return
    donneesFiche.relire()
}

internal fun FilmPage.setActorsSectionVisible(visible: Boolean) {
    // INVISIBLE rather than GONE keeps the section's space, so hiding the cast does not shift the
    // surrounding layout.
    actorsSectionViews.forEach { it.visibility = if (visible) View.VISIBLE else View.INVISIBLE }
}

/**
 * Construction de la rangée du casting : une carte par personne (photo ou
 * silhouette avec initiales, puis nom), avec la navigation DPAD propre à la rangée.
 */
internal fun FilmPage.renderActors(people: List<PersonneFiche>) {
    // Si la rangée peut être mise à jour sur place (seules les photos changent),
    // les cartes restent et on ne recharge que les images.
    if (RangeeActeursVue.majPhotos(actorsRow, people.map { Pair(it.nom, it.photo) }) { url, image ->
            imageLoader.load(url, image)
        }
    ) return

    // Rebâtir la rangée perd le focus : on retient l'index de la carte qui l'a.
    val focusIndex = RangeeActeursVue.indexFocus(actorsRow)
    actorsRow.removeAllViews()
    firstActorCard = null
    // An empty list still refreshes the right-hand focus wiring, since the old cards have just
    // been removed.
    if (people.isEmpty()) {
        setActorsSectionVisible(false)
        wireRightFocus(this)
        return
    }

    setActorsSectionVisible(true)

    people.forEachIndexed { index, person ->
        val card = LinearLayout(activity).apply {
            id = View.generateViewId()
            tag = person.nom
            contentDescription = person.nom
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            isFocusable = true
            // Cards take focus only through DPAD navigation, not from a touch.
            isFocusableInTouchMode = false
            setPadding(ui.vw(0.004f), ui.vh(0.004f), ui.vw(0.004f), ui.vh(0.004f))
            background = actorCardBackground(false)
            onFocusChangeListener = View.OnFocusChangeListener { view, hasFocus ->
                view.background = actorCardBackground(hasFocus)
                // Pas de grossissement au focus :
                view.scaleX = 1f
                // Scale is forced back to 1 on both gains and losses of focus, overriding any
                // scaling applied elsewhere.
                view.scaleY = 1f
            }
        }

        val logo = TopCropImageView(activity).apply {
            val plainActorPhotoBackground =
                if (toon) Toon.CREME2
                else AppTheme.fill(Color.rgb(229, 234, 242))
            val plainActorPhotoStroke =
                if (toon) Toon.ENCRE_DOUCE and 0x55ffffff
                else AppTheme.fill(Color.rgb(205, 213, 226))
            // For " Jean Paul Belmondo" the initials are "JP". A blank name splits to one empty
            // word, which mapNotNull drops, giving no initials.
            background = SilhouetteActeur(
                plainActorPhotoBackground,
                plainActorPhotoStroke,
                ui.dp(8f).toFloat(),
                // Initiales : première lettre, en majuscule, des deux premiers mots du nom.
                person.nom
                    .trim()
                    .split(Regex("\\s+"))
                    .take(2)
                    .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                    .joinToString(""),
                if (toon)
                    Toon.ENCRE_DOUCE
                else
                    AppTheme.ink(Color.rgb(86, 100, 123))
            )
            clipToOutline = true
        }

        val name = TextView(activity).apply {
            text = person.nom
            setTextColor(if (toon) Toon.ENCRE else Glass.TEXT)
            filmText(this, 0.0128f)
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
            includeFontPadding = false
            maxLines = 2
            setPadding(0, ui.vh(0.004f), 0, 0)
        }

        val logoHeight = ui.vh(0.104f)
        card.addView(
            logo,
            LinearLayout.LayoutParams(
                TopCropImageView.idPhotoWidth(logoHeight),

                logoHeight
            )
        )
        card.addView(
            name,
            LinearLayout.LayoutParams(
                ui.vw(0.074f),
                ui.vh(0.052f)
            )
        )
        // The same photo width used for the layout is passed here, so the Calyne skin matches the
        // image box.
        if (AppTheme.calyne) HabillageFicheCalyne.acteur(
            ui,
            logo,
            name,
            TopCropImageView.idPhotoWidth(logoHeight)
        )

        card.setOnKeyListener { _, keyCode, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            // DOWN is consumed, so focus cannot leave the row downward. RIGHT and non-first LEFT
            // return false, leaving default navigation between cards.
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    focusFirstPlayButton()
                    true
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> true

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // Only the first card sends LEFT back to the origin poster, and that call's
                    // result decides whether the key is consumed.
                    if (index == 0) returnFocusToFilmOriginPoster()
                    else false
                }

                else -> false
            }
        }
        card.isClickable = true
        card.setOnClickListener {
            // Clicks are ignored once the page is released or while the VOD player is open.
            if (!released && !vodPlayer.isOpen) onOpenActor(person.nom, person.photo)
        }
        if (index == 0) firstActorCard = card

        val params = LinearLayout.LayoutParams(
            ui.vw(0.078f),
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Espace entre les cartes :
        if (index > 0) params.marginStart = ui.vw(0.008f)
        // Cards are 0.078 vw wide, holding the 0.074 vw name block plus the small side padding.
        actorsRow.addView(card, params)

        // L'image retient l'URL attendue, puis on la charge.
        val photoUrl = person.photo
        // Null or blank photo URLs skip loading, so the silhouette with initials stays visible.
        if (!photoUrl.isNullOrBlank()) {
            logo.urlChargee = photoUrl
            imageLoader.load(photoUrl, logo)
        }
    }

    // On remet le focus à l'index retenu avant la reconstruction.
    RangeeActeursVue.restaurerFocus(actorsRow, focusIndex)

    // Wiring runs after focus is restored, so it sees the final set of cards.
    wireRightFocus(this)
}
