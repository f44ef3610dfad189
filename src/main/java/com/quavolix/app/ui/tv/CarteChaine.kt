/*
 * Builds a channel card (logo, name, current programme title, mascot) or a translucent veil,
 * places it over the player's overlay frame when a channel opens, and removes it once the first
 * frame arrives. carteOuverture and cartePremiereImage are the public entry points, and each one
 * only records its failures. The two phases share state through view tags. TAG_CARTE lets removal
 * find the placed view. TAG_IMAGE_VUE is set on each overlay at removal and tells the next opening
 * that a frame was already seen, which feeds the card-or-veil choice.
 */
package com.quavolix.app.ui.tv

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.ui.scene.MascotteTele

import androidx.media3.exoplayer.ExoPlayerImpl
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

/**
 * Carte de la chaîne (logo, nom, programme en cours) ou voile, posés dans la
 * surcharge du lecteur à l'ouverture d'une chaîne et retirés à la première
 * image.
 */

/** Identifie la carte ou le voile posé dans la surcharge. */
private const val TAG_CARTE = "carte-chaine"

/** Marque une surcharge dont la carte a été retirée à la première image. */
private const val TAG_IMAGE_VUE = "image-vue"

/**
 * La carte de la chaîne : logo, nom, programme en cours et mascotte sur fond
 * sombre. En grand, elle se pose en bas au centre ; sinon au centre.
 */
private fun TvPage.carte(item: CatalogItem?, grande: Boolean): View {
    // Converts dp to pixels by truncation; at density 2.0, dp(72) gives 144.
    val densite = activity.resources.displayMetrics.density
    fun dp(valeur: Int) = (valeur * densite).toInt()

    val conteneur = FrameLayout(activity)
    conteneur.setBackgroundColor(Color.argb(235, 12, 12, 16))

    val colonne = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL
    }
    // Le logo d'abord.
    val image = ImageView(activity).apply {
        scaleType = ImageView.ScaleType.FIT_CENTER
        isFocusable = false
    }
    colonne.addView(image, LinearLayout.LayoutParams(
        dp(if (grande) 160 else 64), dp(if (grande) 90 else 36)).apply {
        bottomMargin = dp(if (grande) 12 else 4)
    })
    // A null item or a blank image URL passes null to the loader.
    imageLoader.load(item?.imageUrl?.takeIf { !it.isBlank() }, image)
    if (grande) {
        // En grand, le logo n'apparaît qu'au bout de 15 secondes.
        image.visibility = View.GONE
        image.postDelayed({ image.visibility = View.VISIBLE }, 15_000)
    }

    val nom = TextView(activity).apply {
        setTextColor(Color.WHITE)
        textSize = if (grande) 26f else 14f
        gravity = Gravity.CENTER
        text = item?.let(NomChaine::affiche).orEmpty()
    }
    colonne.addView(nom, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))

    // Le programme suit le nom, coupé plutôt que débordant.
    val programme = TextView(activity).apply {
        setTextColor(Color.argb(200, 255, 255, 255))
        textSize = if (grande) 18f else 11f
        gravity = Gravity.CENTER
        maxLines = 2
        // The title is looked up by the channel's externalId in rowPrograms; a null item or a
        // missing entry leaves an empty line.
        text = item?.let { rowPrograms[it.externalId]?.title }.orEmpty()
    }
    colonne.addView(programme, LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
        topMargin = dp(if (grande) 6 else 2)
    })

    colonne.addView(MascotteTele(activity).apply { isFocusable = false },
        LinearLayout.LayoutParams(dp(if (grande) 64 else 28),
            ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(if (grande) 16 else 4)
        })

    if (grande) {
        conteneur.addView(colonne, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM).apply {
            bottomMargin = dp(72)
        })
    } else {
        conteneur.addView(colonne, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER))
    }
    return conteneur
}

/** Pose la carte ou le voile ; une erreur est notée sans remonter. */
fun TvPage.carteOuverture() {
    // runCatching also catches the cast failure in poserCarte when the player is not an ExoPlayerImpl,
    // so opening a channel does not fail because of the card.
    runCatching { poserCarte() }.exceptionOrNull()?.let {
        Erreurs.noter("tv", "montrer la carte de la chaîne", it)
    }
}

/** Retire la carte ou le voile ; une erreur est notée sans remonter. */
fun TvPage.cartePremiereImage() {
    runCatching { retirerCartes() }.exceptionOrNull()?.let {
        Erreurs.noter("tv", "retirer la carte de la chaîne", it)
    }
}

/** Pose carte ou voile sur la surcharge du lecteur plein écran, sinon sur
 *  celle du lecteur embarqué. */
private fun TvPage.poserCarte() {
    // The fullscreen view wins when present; with no overlay frame there is nothing to draw on and
    // the call returns silently.
    val surcharge = (fullscreenPlayerView ?: playerView).overlayFrameLayout ?: return
    // The previous card is removed first, so repeated openings replace cards rather than stack
    // them.
    surcharge.retirerCarte()
    val lecteur = playerEngine.player as ExoPlayerImpl
    lecteur.verifyApplicationThread()
    // This is true only when the selector is a DefaultTrackSelector whose parameters exist and have
    // tunnelingEnabled set; every other case counts as false.
    val grande = (lecteur.trackSelector as? DefaultTrackSelector)?.parameters?.tunnelingEnabled == true
    // A frame counts as seen if either this overlay or the embedded player's overlay carries the
    // mark left by retirerCartes.
    val imageVue = surcharge.tag == TAG_IMAGE_VUE ||
        playerView.overlayFrameLayout?.tag == TAG_IMAGE_VUE
    val item = channels.getOrNull(playingChannelIndex)
    val vue = when (RegleCarteChaine.choix(grande, imageVue)) {
        RegleCarteChaine.Choix.VOILE -> View(activity).apply {
            setBackgroundColor(Color.argb(128, 0, 0, 0))
        }
        // The card's size follows fullscreen presence, not the selector's grande flag, which only
        // feeds the card-or-veil choice.
        RegleCarteChaine.Choix.CARTE -> carte(item, grande = fullscreenPlayerView != null).apply {
            // En plein écran, le masque vidéo est caché sous la carte.
            if (fullscreenPlayerView != null) fullscreenVideoMask?.visibility = View.GONE
        }
    }
    // The tag lets retirerCarte find this view again, and the view is kept out of focus so it
    // never takes focus from the page.
    vue.tag = TAG_CARTE
    vue.isFocusable = false
    surcharge.addView(vue, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
}

/** Enlève la carte ou le voile posé dans cette surcharge. */
private fun FrameLayout.retirerCarte() {
    // Only the first view with the tag is removed; poserCarte keeps at most one per overlay by
    // removing before adding.
    findViewWithTag<View>(TAG_CARTE)?.let(::removeView)
}

/** Retire toutes les cartes et voiles, sur toutes les vues de surcharge connues. */
private fun TvPage.retirerCartes() {
    // Both overlays are cleared because the card may sit on either, depending on whether
    // fullscreen was active when it was placed; a null view or overlay is skipped.
    for (vue in arrayOf(fullscreenPlayerView, playerView)) {
        val surcharge = vue?.overlayFrameLayout ?: continue
        surcharge.retirerCarte()
        // Marque la surcharge « image vue ».
        surcharge.tag = TAG_IMAGE_VUE
    }
}
