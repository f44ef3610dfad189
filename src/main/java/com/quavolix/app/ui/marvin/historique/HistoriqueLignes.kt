/*
 * Builds one history row: a thumbnail with a type badge, a title line with the watch time and a
 * remaining or finished note, an optional progress bar, then a play button and a remove button.
 * When either button gains or loses the choice, it repaints the whole row. On gaining the choice
 * it also stores the row key and a help refresher on the page. Key listeners on the two buttons
 * send up and down between rows and left and right between the two buttons. ligneVue returns the
 * row with both buttons, and toucheLigne bounds its moves by boutons.lastIndex, so each index must
 * match the row's place in boutons.
 */
package com.quavolix.app.ui.marvin.historique

import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.IconeMarvin
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.historique.RegleHistorique.Bouton
import com.quavolix.app.ui.marvin.historique.RegleHistorique.Jour
import com.quavolix.app.ui.marvin.historique.RegleHistorique.Type

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Returns the row and then the play button and the remove button, in that order. index is used for
 * key navigation and, for row 0, for scrolling to the top.
 */
internal fun HistoriqueMarvinPage.ligneVue(histo: LigneHisto, index: Int): Pair<LinearLayout, Pair<View, View>> {
    // Both values come from the same position, duration and seen flag. avancement decides the
    // suffix of the subtitle and whether a bar is drawn.
    val bouton = RegleHistorique.bouton(histo.type, histo.positionMs, histo.vu)
    val avancement = RegleHistorique.avancement(histo.positionMs, histo.dureeMs, histo.vu)

    // 1. la case média : miniature + badge de type
    val miniature = ImageView(activity).apply {
        // TV images are shown whole, inset by scaled padding of 26 horizontally and 14 vertically.
        // Other types fill the 160×90 case and are cropped.
        scaleType = if (histo.type == Type.TV) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        if (histo.type == Type.TV) setPadding(v.px(26), v.px(14), v.px(26), v.px(14))
    }
    images.load(histo.image, miniature)
    val media = FrameLayout(activity).apply {
        background = v.fond(MarvinCouleurs.caseHaute, 10)
        // Clipping to the background outline keeps the thumbnail and badge within the background's
        // shape.
        outlineProvider = ViewOutlineProvider.BACKGROUND
        clipToOutline = true
        addView(miniature, FrameLayout.LayoutParams(-1, -1))
        // The cast runs before addView, so badgeSurImage must already give the badge
        // FrameLayout.LayoutParams for the 8-pixel margins to apply.
        addView((v.badgeSurImage(badgeType(histo.type))).apply {
            (layoutParams as FrameLayout.LayoutParams).apply { leftMargin = v.px(8); topMargin = v.px(8) }
        })
    }

    // 2. le centre : titre + sous-titre + barre de progression
    val heure = SimpleDateFormat("HH:mm", Tr.locale()).format(Date(histo.entree.watchedAt))
    // minutesRestantes wins over termine. With 12 minutes left the subtitle reads like "Regardé à
    // 20:15 · il reste 12 min". If neither case applies, only the watch time is shown.
    val reste = when {
        avancement.minutesRestantes != null -> " · " + Tr.f("il reste %1\$d min", avancement.minutesRestantes)
        avancement.termine -> " · " + Tr.t("terminé")
        else -> ""
    }
    val titre = v.texte(28, MarvinCouleurs.texte, true).apply { text = histo.titre }
    val sous = v.texte(22, MarvinCouleurs.texteGris).apply { text = Tr.f("Regardé à %1\$s", heure) + reste }
    val centre = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER_VERTICAL
        addView(titre)
        addView(sous, LinearLayout.LayoutParams(-2, -2).apply { topMargin = v.px(8) })
        // The bar is added only when fraction is non-null, at 420 by 4 scaled pixels.
        avancement.fraction?.let { addView(v.barre(it.toFloat(), MarvinCouleurs.texte, MarvinCouleurs.trait),
            LinearLayout.LayoutParams(v.px(420), v.px(4)).apply { topMargin = v.px(12) }) }
    }

    // 3. la case de la ligne, repeinte selon le bouton choisi
    val ligneCase = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // With clipping off in both forms, content drawn past a child's bounds is not cut by the
        // row or its padding.
        clipChildren = false
        clipToPadding = false
        background = v.fond(MarvinCouleurs.caseFond, 18)
        setPadding(v.px(11), 0, v.px(22), 0)
        addView(media, LinearLayout.LayoutParams(v.px(160), v.px(90)))
        // Zero width with weight 1 lets the centre take all the space left after the thumbnail and
        // the two buttons.
        addView(centre, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = v.px(24) })
    }

    // 4. les deux boutons
    val boutonVue = boutonLigne(IconeMarvin.Forme.LECTURE, nomBouton(bouton)) { avance ->
        focusLigneLecture(histo, index, ligneCase, bouton, avance)
    }
    val boutonRetrait = boutonLigne(IconeMarvin.Forme.CROIX, Tr.t("Retirer")) { avance ->
        focusLigneRetrait(histo, ligneCase, avance)
    }
    boutonVue.setOnClickListener { ouvrir(histo) }
    boutonRetrait.setOnClickListener { retirer(histo, false) }
    // The play button passes vaVersBouton true and the remove button passes false. toucheLigne
    // uses this flag to tell the two columns apart.
    boutonVue.setOnKeyListener { v, k, e -> keyLigneEnAvant(index, v, k, e) }
    boutonRetrait.setOnKeyListener { v, k, e -> keyLigneEnArriere(index, v, k, e) }
    ligneCase.addView(boutonVue, LinearLayout.LayoutParams(-2, v.px(62)).apply { marginStart = v.px(24) })
    ligneCase.addView(boutonRetrait, LinearLayout.LayoutParams(-2, v.px(62)).apply { marginStart = v.px(24) })
    return Pair(ligneCase, Pair(boutonVue, boutonRetrait))
}

internal fun HistoriqueMarvinPage.titreJour(jour: Jour, date: Long): String = when (jour) {
    Jour.AUJOURDHUI -> Tr.t("Aujourd’hui")
    Jour.HIER -> Tr.t("Hier")
    // The first letter is uppercased because some locales give a lowercase weekday name.
    Jour.DATE -> SimpleDateFormat("EEEE d MMMM", Tr.locale()).format(Date(date))
        .replaceFirstChar { it.uppercase() }
}

private fun nomBouton(bouton: Bouton): String = when (bouton) {
    Bouton.REPRENDRE -> Tr.t("Reprendre")
    Bouton.REGARDER -> Tr.t("Regarder")
    Bouton.REVOIR -> Tr.t("Revoir")
}

private fun actionBouton(bouton: Bouton, titre: String): String = when (bouton) {
    Bouton.REPRENDRE -> Tr.f("Reprendre %1\$s", titre)
    Bouton.REGARDER -> Tr.f("Regarder %1\$s", titre)
    Bouton.REVOIR -> Tr.f("Revoir %1\$s", titre)
}

private fun badgeType(type: Type): String = when (type) {
    Type.TV -> Tr.t("TV")
    Type.REPLAY -> Tr.t("Replay")
    Type.FILM -> Tr.t("Film")
    Type.SERIE -> Tr.t("Série")
}

/** Bouton d’une ligne : icône et libellé dans une case qui réagit au choix. */
private fun HistoriqueMarvinPage.boutonLigne(
    forme: IconeMarvin.Forme, libelle: String, action: (Boolean) -> Unit,
): View {
    val icone = IconeMarvin(activity, forme, MarvinCouleurs.texte)
    val texte = v.texte(26, MarvinCouleurs.texte, true).apply { text = libelle }
    val ligne = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(v.px(28), 0, v.px(28), 0)
        addView(icone, LinearLayout.LayoutParams(v.px(20), v.px(20)))
        addView(texte, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(14) })
    }
    // The icon is not in the text list given to caseChoix, so its colour is switched here before
    // the row callback runs.
    v.caseChoix(ligne, 12, { MarvinCouleurs.trait }, listOf(Pair(texte, { MarvinCouleurs.texte })), 1.06f) {
        icone.couleur = if (it) MarvinCouleurs.choixTexte else MarvinCouleurs.texte
        action(it)
    }
    return ligne
}

// ═══════════════════════════════════════════════════════════════════════════════════════════════
//  FOCUS
// ═══════════════════════════════════════════════════════════════════════════════════════════════

/** Peint le fond de la case selon que l’un de ses boutons est choisi. */
private fun HistoriqueMarvinPage.peindreLigne(ligne: LinearLayout, active: Boolean) {
    // Corner value 18 matches the row's initial background in ligneVue.
    ligne.background = v.fond(if (active) MarvinCouleurs.caseHaute else MarvinCouleurs.caseFond, 18)
}

/** Choix du bouton principal : peint la case, remonte en haut pour la première ligne et montre l’aide. */
private fun HistoriqueMarvinPage.focusLigneLecture(
    histo: LigneHisto, index: Int, ligne: LinearLayout, bouton: Bouton, avance: Boolean,
) {
    // The row is repainted on loss as well as on gain, so leaving the button restores caseFond.
    peindreLigne(ligne, avance)
    if (avance) {
        derniereCle = histo.cle
        if (index == 0) defile.smoothScrollTo(0, 0)
        // Keeping the lambda lets the page redraw the same help later. This matters because
        // montrerAideLecture reads the undo state when it runs.
        rafraichirAide = { montrerAideLecture(histo, bouton) }
        rafraichirAide.invoke()
    }
}

private fun HistoriqueMarvinPage.montrerAideLecture(histo: LigneHisto, bouton: Bouton) {
    // While a removal can still be undone, the up and down hint is replaced by a left-to-undo
    // hint. This matches toucheLigne, where LEFT on the play button calls annuler().
    val haut = if (retraits.annulable(System.currentTimeMillis()) != null)
        Aide(Touche.GAUCHE, Tr.t("Annuler le retrait")) else Aide(Touche.HAUT_BAS, Tr.t("Choisir"))
    gabarit.aide.montrer(
        haut,
        Aide(Touche.DROITE, Tr.t("Retirer de l’historique")),
        Aide(Touche.OK, actionBouton(bouton, histo.titre)),
        Aide(Touche.RETOUR, Tr.t("Accueil")),
    )
}

/** Choix du bouton de retrait : peint la case et montre l’aide du retrait. */
private fun HistoriqueMarvinPage.focusLigneRetrait(histo: LigneHisto, ligne: LinearLayout, avance: Boolean) {
    peindreLigne(ligne, avance)
    if (avance) {
        derniereCle = histo.cle
        // The remove help ignores the undo state, since LEFT on this button only moves back to the
        // play button.
        rafraichirAide = { montrerAideRetrait(histo) }
        rafraichirAide.invoke()
    }
}

private fun HistoriqueMarvinPage.montrerAideRetrait(histo: LigneHisto) = gabarit.aide.montrer(
    Aide(Touche.HAUT_BAS, Tr.t("Choisir")),
    Aide(Touche.GAUCHE, Tr.t("Bouton principal")),
    Aide(Touche.OK, Tr.f("Retirer « %1\$s »", histo.titre)),
    Aide(Touche.RETOUR, Tr.t("Accueil")),
)

private fun HistoriqueMarvinPage.keyLigneEnAvant(index: Int, v: View, code: Int, e: KeyEvent): Boolean {
    // Only key-down events are handled. Key-up returns false and goes to the default handling.
    if (e.action != KeyEvent.ACTION_DOWN) return false
    return toucheLigne(index, vaVersBouton = true, k = code)
}

private fun HistoriqueMarvinPage.keyLigneEnArriere(index: Int, v: View, code: Int, e: KeyEvent): Boolean {
    if (e.action != KeyEvent.ACTION_DOWN) return false
    return toucheLigne(index, vaVersBouton = false, k = code)
}

/**
 * DOWN and UP keep the same column by passing vaVersBouton on. DOWN on the last row and UP on row
 * 0 are still consumed; UP on row 0 moves to the filter bar. On the play button, RIGHT returns
 * false so default focus search can reach the remove button, and LEFT calls annuler(). On the
 * remove button, RIGHT is consumed and LEFT returns false. For example, with 5 rows (lastIndex 4),
 * DOWN from row 2 goes to row 3 and DOWN from row 4 stays put.
 */
private fun HistoriqueMarvinPage.toucheLigne(index: Int, vaVersBouton: Boolean, k: Int): Boolean = when (k) {
    KeyEvent.KEYCODE_DPAD_DOWN -> {
        if (index < boutons.lastIndex) focusLigne(index + 1, vaVersBouton)
        true
    }
    KeyEvent.KEYCODE_DPAD_UP -> {
        if (index > 0) focusLigne(index - 1, vaVersBouton) else barre.focusFiltre()
        true
    }
    KeyEvent.KEYCODE_DPAD_RIGHT -> !vaVersBouton
    KeyEvent.KEYCODE_DPAD_LEFT -> if (vaVersBouton) { annuler(); true } else false
    else -> false
}
