/*
 * Builds the fullscreen player's screen: the picture, the top block (title, clock, state pill),
 * the bottom block (timeline, time labels, end line, chips and the control buttons), the centre
 * badge and the preparing splash. wireControlFocus links the visible buttons left to right, so the
 * D-pad walks only the buttons shown, and the timeline above them.
 */
package com.quavolix.app.vod.player

import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.PlayerView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.opensubtitles.OnlineSubtitleOverlay

/** Construit l'écran dans overlay : image, blocs du haut et du bas, badge et écran d'attente. */
internal fun VodFullscreenPlayer.buildScreen(root: FrameLayout) {
    root.removeAllViews()
    val image = PlayerView(activity).apply {
        player = engine.player
        // Un toucher de l'image montre les commandes, ou les masque si elles sont visibles ; l'image ne
        // prend pas le focus, donc OK de la télécommande reste à l'écran et aux boutons.
        setOnClickListener { if (controlsVisible()) hideControls() else showControls(false) }
    }
    root.addView(image, FrameLayout.LayoutParams(-1, -1))
    // Les sous-titres en ligne, posés sur l'image au bas de l'écran.
    onlineSubtitles = OnlineSubtitleOverlay(activity) { horloge.position() }.also {
        root.addView(it.view, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL).apply { bottomMargin = ui.vh(0.08f) })
    }

    val haut = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(ui.vw(0.03f), ui.vh(0.03f), ui.vw(0.03f), ui.vh(0.02f))
        setBackgroundColor(Color.argb(150, 0, 0, 0))
    }
    titleText = text(0.032f, bold = true).apply { maxLines = 1 }
    haut.addView(titleText, LinearLayout.LayoutParams(0, -2, 1f))
    stateText = text(0.020f, bold = true).apply { setPadding(ui.vw(0.008f), ui.vh(0.004f), ui.vw(0.008f), ui.vh(0.004f)) }
    haut.addView(stateText, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = ui.vw(0.012f) })
    clockText = text(0.026f)
    haut.addView(clockText)
    root.addView(haut, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
    topBlock = haut

    val bas = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.03f), ui.vh(0.02f), ui.vw(0.03f), ui.vh(0.03f))
        setBackgroundColor(Color.argb(170, 0, 0, 0))
    }
    val ligneTemps = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    elapsedText = text(0.020f)
    remainingText = text(0.020f).apply { gravity = Gravity.END }
    val barre = VodTimeline(activity, horloge, accent,
        { cible: Any? -> updateTimeLabels((cible as? Long) ?: horloge.position()); refreshCenterBadge() },
        { touch() })
    timeline = barre
    ligneTemps.addView(elapsedText, LinearLayout.LayoutParams(ui.vw(0.09f), -2))
    ligneTemps.addView(barre, LinearLayout.LayoutParams(0, ui.vh(0.05f), 1f))
    ligneTemps.addView(remainingText, LinearLayout.LayoutParams(ui.vw(0.09f), -2))
    bas.addView(ligneTemps)
    endText = text(0.018f, color = VodFullscreenPlayer.INK_SOFT)
    bas.addView(endText)

    val chips = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL }
    soundChip = chip()
    audioChip = chip()
    subtitleChip = chip()
    listOf(soundChip, audioChip, subtitleChip).forEach {
        chips.addView(it, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = ui.vw(0.008f); topMargin = ui.vh(0.01f) })
    }
    bas.addView(chips)

    val boutons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
    fun bouton(icone: String, libelle: String, action: () -> Unit): Button =
        ui.secondaryButton(icone) { action() }.apply {
            id = View.generateViewId()
            contentDescription = libelle
            setOnFocusChangeListener { v, focus -> if (focus) { lastControlFocus = v; touch() } }
            boutons.addView(this, LinearLayout.LayoutParams(-2, ui.touch(ui.vh(0.07f))).apply { marginEnd = ui.vw(0.008f) })
        }
    playButton = bouton("▶", Tr.t("Lecture")) { VodSautsKt.togglePlay(this) }
    nextButton = bouton("⏭", Tr.t("Épisode suivant")) { next?.start() }.apply { visibility = if (next != null) View.VISIBLE else View.GONE }
    subtitleButton = bouton("💬", Tr.t("Sous-titres")) { showSubtitleModal() }
    plusButton = bouton("ℹ", Tr.t("Infos")) { showInfoModal() }
    autreButton = bouton("↗", Tr.t("Lecteur")) { VodLoopingAlternatifKt.boutonLecteur(this) }
    // Le bouton d'envoi vers la télé, posé par la page avant l'ouverture ; une vue n'a qu'un parent.
    vueEnvoi?.let { envoi ->
        (envoi.parent as? ViewGroup)?.removeView(envoi)
        boutons.addView(envoi, LinearLayout.LayoutParams(-2, -2))
    }
    bas.addView(boutons, LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.vh(0.012f) })
    root.addView(bas, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
    bottomBlock = bas
    VodLoopingAlternatifKt.majBoutonLecteur(this)
    wireControlFocus()

    centerBadge = text(0.036f, bold = true).apply {
        setTypeface(typeface, Typeface.BOLD)
        setPadding(ui.vw(0.02f), ui.vh(0.015f), ui.vw(0.02f), ui.vh(0.015f))
        background = ui.roundedBackground(Color.argb(190, 0, 0, 0), 18f)
        visibility = View.GONE
    }
    root.addView(centerBadge, FrameLayout.LayoutParams(-2, -2, Gravity.CENTER))
    val attente = splash ?: PreparingSplash(activity, ui).also { splash = it }
    (attente.view.parent as? ViewGroup)?.removeView(attente.view)
    root.addView(attente.view, FrameLayout.LayoutParams(-1, -1))
}

/** Relie les boutons visibles de gauche à droite, et la barre de temps au-dessus d'eux. */
fun VodFullscreenPlayer.wireControlFocus() {
    val visibles = listOfNotNull(playButton, nextButton, subtitleButton, plusButton, autreButton, vueEnvoi)
        .filter { it.visibility == View.VISIBLE }
    visibles.forEachIndexed { i, bouton ->
        bouton.nextFocusLeftId = (visibles.getOrNull(i - 1) ?: bouton).id
        bouton.nextFocusRightId = (visibles.getOrNull(i + 1) ?: bouton).id
        timeline?.let { bouton.nextFocusUpId = it.id }
    }
    visibles.firstOrNull()?.let { timeline?.nextFocusDownId = it.id }
}
