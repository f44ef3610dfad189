/*
 * Draws the favourites screen from the page's lists: a channel grid (cut to one row with a "See
 * all" case under the All filter), then film and series posters, as the filter allows. Every
 * favourite is a focusable case registered in cases under its key, in screen order. OK opens it,
 * or in edit mode picks or drops it; a picked favourite moves with left and right, and its cross
 * removes it.
 */
package com.quavolix.app.ui.marvin.favoris

import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.ImageCase
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.catalogue.AfficheVue

/** Les clés des favoris montrés, dans l'ordre de l'écran. */
internal fun FavorisMarvinPage.ordreEcran(): List<String> = cases.keys.toList()

/** Redessine toute la liste selon le filtre et le mode. */
internal fun FavorisMarvinPage.dessiner() {
    contenu.removeAllViews()
    cases.clear()
    casesChaines.clear()
    croix.clear()
    val tout = filtre == RegleFavoris.Filtre.TOUT
    if ((tout || filtre == RegleFavoris.Filtre.CHAINES) && chaines.isNotEmpty()) {
        val rangee = if (tout) RegleFavoris.rangeeChaines(chaines.size) else RegleFavoris.Rangee(chaines.size, false)
        val vues = chaines.take(rangee.montrees).map { caseChaine(it) }.toMutableList()
        if (rangee.voirTout) vues += caseVoirTout()
        section(Tr.t("Chaînes"), vues, RegleFavoris.COLONNES_CHAINES, v.px(300), v.px(190))
    }
    if ((tout || filtre == RegleFavoris.Filtre.FILMS) && films.isNotEmpty()) {
        section(Tr.t("Films"), films.map { caseTitre(it) }, 7, v.px(210), v.px(315))
    }
    if ((tout || filtre == RegleFavoris.Filtre.SERIES) && series.isNotEmpty()) {
        section(Tr.t("Séries"), series.map { caseTitre(it) }, 7, v.px(210), v.px(315))
    }
    if (cases.isEmpty()) {
        contenu.addView(v.texte(28, MarvinCouleurs.texteGris, false, 3).apply {
            text = Tr.t("Aucun favori ici : ajoutez-en depuis une chaîne, un film ou une série.")
            setPadding(0, v.px(40), 0, 0)
        })
    }
}

/** Un titre de section puis ses cases, en rangées de colonnes cases. */
private fun FavorisMarvinPage.section(titre: String, vues: List<View>, colonnes: Int, largeur: Int, hauteur: Int) {
    contenu.addView(v.texte(28, MarvinCouleurs.texte, true).apply {
        text = titre
        setPadding(0, v.px(26), 0, v.px(14))
    })
    vues.chunked(colonnes).forEach { morceau ->
        contenu.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            clipChildren = false
            clipToPadding = false
            morceau.forEachIndexed { i, vue ->
                addView(vue, LinearLayout.LayoutParams(largeur, hauteur).apply {
                    if (i > 0) marginStart = v.px(20)
                    bottomMargin = v.px(20)
                })
            }
        })
    }
}

private fun FavorisMarvinPage.caseChaine(fav: ChaineFav): View {
    val logo = ImageCase(v, images, false).apply { montrer(fav.item.imageUrl, fav.nom) }
    val nom = v.texte(22, MarvinCouleurs.texte, true).apply { text = fav.nom }
    val programme = v.texte(19, MarvinCouleurs.texteGris).apply { text = fav.programme.orEmpty() }
    val vue = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(v.px(12), v.px(12), v.px(12), v.px(12))
        addView(logo.vue, LinearLayout.LayoutParams(-1, 0, 1f))
        addView(nom, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(8) })
        addView(programme)
    }
    v.caseChoix(vue, 16, { if (prise == cle(fav)) MarvinCouleurs.caseHaute else MarvinCouleurs.caseFond },
        listOf(nom to { MarvinCouleurs.texte }, programme to { MarvinCouleurs.texteGris }), 1.05f) { choisi ->
        if (choisi) aideCase(fav)
    }
    casesChaines += vue
    return brancher(fav, vue) { ouvrirChaine(fav) }
}

private fun FavorisMarvinPage.caseTitre(fav: TitreFav): View {
    val etat = when {
        fav.nouvelEpisode -> Tr.t("Nouvel épisode")
        fav.episode != null -> Tr.f("S%1\$d E%2\$d", fav.episode.first, fav.episode.second)
        fav.etat == RegleFavoris.EtatFilm.VU -> Tr.t("Vu")
        fav.minutes != null -> Tr.f("%1\$d min", fav.minutes)
        else -> null
    }
    val affiche = AfficheVue(v).apply {
        montrer(fav.image, fav.titre, etat, fav.nouvelEpisode, fav.fraction, images)
        contourAccent = prise == cle(fav)
        setOnFocusChangeListener { vue, choisie ->
            AfficheVue.peindre(vue, this, choisie)
            if (choisie) aideCase(fav)
        }
    }
    return brancher(fav, affiche) { ouvrirTitre(fav) }
}

/** La case « Voir tout » : passe au filtre Chaînes. */
private fun FavorisMarvinPage.caseVoirTout(): View {
    val texte = v.texte(24, MarvinCouleurs.texte, true).apply {
        text = Tr.t("Voir tout")
        gravity = Gravity.CENTER
    }
    return texte.also {
        v.caseChoix(it, 16, { MarvinCouleurs.caseFond }, listOf(it to { MarvinCouleurs.texte }), 1.05f)
        it.setOnClickListener { barre.choisir(RegleFavoris.Filtre.CHAINES.ordinal, true) }
    }
}

/**
 * Enregistre la case sous la clé du favori ; OK l'ouvre, ou en mode modification la prend ou la
 * pose ; ← → déplacent le favori pris. En mode modification une croix la retire.
 */
private fun FavorisMarvinPage.brancher(fav: Any, vue: View, ouvrir: () -> Unit): View {
    val cle = cle(fav)
    vue.isFocusable = true
    vue.setOnClickListener { if (modifier) prendreOuPoser(fav) else ouvrir() }
    vue.setOnKeyListener { _, code, event ->
        if (event.action != KeyEvent.ACTION_DOWN || prise != cle) return@setOnKeyListener false
        when (code) {
            KeyEvent.KEYCODE_DPAD_LEFT -> deplacer(fav, -1)
            KeyEvent.KEYCODE_DPAD_RIGHT -> deplacer(fav, 1)
            else -> false
        }
    }
    cases[cle] = vue
    if (!modifier) return vue
    val retrait = v.texte(26, Color.WHITE, true).apply {
        text = "✕"
        gravity = Gravity.CENTER
        background = v.fond(MarvinCouleurs.rouge, 22)
        setOnClickListener { retirer(fav) }
    }
    croix[cle] = retrait
    return FrameLayout(activity).apply {
        clipChildren = false
        clipToPadding = false
        addView(vue, FrameLayout.LayoutParams(-1, -1))
        addView(retrait, FrameLayout.LayoutParams(v.px(44), v.px(44), Gravity.TOP or Gravity.END))
    }
}

private fun FavorisMarvinPage.aideCase(fav: Any) {
    val nom = if (fav is ChaineFav) fav.nom else (fav as TitreFav).titre
    gabarit.aide.montrer(
        if (!modifier) listOf(
            Aide(Touche.OK, Tr.f("Ouvrir « %1\$s »", nom)),
            Aide(Touche.CROIX, Tr.t("Choisir")),
            Aide(Touche.RETOUR, Tr.t("Accueil")),
        ) else if (prise == cle(fav)) listOf(
            Aide(Touche.GAUCHE_DROITE, Tr.t("Déplacer")),
            Aide(Touche.OK, Tr.t("Poser ici")),
        ) else listOf(
            Aide(Touche.OK, Tr.t("Prendre pour déplacer")),
            Aide(Touche.RETOUR, Tr.t("Terminer")),
        ),
    )
}
