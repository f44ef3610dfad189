/*
 * Extension functions on TvOrganizationPage that draw and update the rows of the category and
 * channel organization list. They also show a hint banner for the selected row, build the
 * remote-control help panel, and handle the "hide all" and "toggle family" actions. They share the
 * page's state: categoryRule, channelRule, displayed, grabbed, expanded, famillesOuvertes and
 * paysDe/familleDe. Every change to a rule follows the same order: replace the rule, call save(),
 * record the decision through choixPays, call render(), then set the status text. vueLigne reuses
 * the FrameLayout made by nouvelleLigne, finds its child views through the LigneVue tag, and
 * recalculates every property on each bind.
 */
package com.quavolix.app.ui.settings

import android.graphics.Color
import android.graphics.drawable.InsetDrawable
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.paysfamilles.FamilleSansPays
import com.quavolix.app.paysfamilles.ToutMasquerAfficher
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.Viewport
import com.quavolix.app.ui.settings.TvOrganizationPage.Row
import com.quavolix.app.ui.settings.organisation.CarteFocus
import com.quavolix.app.ui.settings.organisation.Interrupteur
import com.quavolix.app.ui.settings.organisation.Triangle

// Tout masquer : confirmation explicite avant d'enlever toutes les catégories visibles.
internal fun TvOrganizationPage.askHideAllCategories() {
    // The positive button runs hideAllCategories; the negative button only closes the dialog.
    val b = DialogButtons.builder(activity)
        .setTitle(Tr.t("Tout masquer ?"))
        .setMessage(Tr.t("Ensuite ▶ sur ce que vous voulez revoir."))
        .setPositiveButton(Tr.t("Oui")) { _, _ -> hideAllCategories() }
        .setNegativeButton(Tr.t("Non"), null)
        .create()
    b.show()
    // Styling is applied after show(), and the dialog is kept in dialog so the page holds a
    // reference to it.
    DialogButtons.style(activity, b)
    dialog = b
}

internal fun TvOrganizationPage.hideAllCategories() {
    // The click can arrive after the page has been released; in that case nothing is changed.
    if (released) return
    // toutMasquer receives the current rule and the id of every category, and its result replaces
    // the rule.
    categoryRule = ToutMasquerAfficher.toutMasquer(categoryRule, categories.map { it.id })
    save()
    // Records the country and family decisions for every category that has a mapping; toSet
    // removes duplicate countries and family codes.
    choixPays.enregistrerDecisions(provider, paysDe.values.toSet(), familleDe.values.map { it.code }.toSet())
    render()
    status.text = Tr.t("Toutes les catégories sont masquées : ▶ sur celles que vous voulez revoir.")
}

// Bandeau d'information : description contextuelle de la ligne sélectionnée.
internal fun TvOrganizationPage.bulleLigne(row: Row? = displayed.getOrNull(list.selectedItemPosition)) {
    if (row == null) return
    val fam = row.famille
    val etat: String
    val masquee: Boolean
    if (fam != null) {
        // Une famille, c'est un groupe de catégories : son état, c'est combien sont affichées.
        val ids = membres(fam)
        // A family with no members counts 0 visible, so it reads as hidden. For example, 5 members
        // with 2 hidden gives visibles = 3 and the text "3 sur 5 visibles".
        val visibles = if (ids.isEmpty()) 0 else ids.count { it !in categoryRule.hidden }
        masquee = visibles == 0
        etat = when {
            visibles == 0 -> Tr.t("masquée")
            visibles < ids.size -> Tr.f("%1\$d sur %2\$d visibles", visibles, ids.size)
            else -> Tr.t("visible")
        }
    } else {
        // A channel whose parent category is hidden is reported as "catégorie masquée", even if
        // the channel itself is not in channelRule.hidden.
        val sousMasquee = !row.category && row.parentId in categoryRule.hidden
        // Category rows are checked against categoryRule and channel rows against channelRule.
        masquee = (if (row.category) categoryRule else channelRule).hidden.contains(row.id)
        etat = if (sousMasquee) Tr.t("catégorie masquée") else if (!masquee) Tr.t("visible") else Tr.t("masquée")
    }
    // The ▶ action names the opposite of the current state, and family rows add "toute la
    // famille".
    val action = Tr.t(if (masquee) "▶ : afficher" else "▶ : masquer") +
        (if (fam == null) "" else " " + Tr.t("toute la famille"))
    // The branches are tested in order: tablet first, then family, then channel, then a live
    // category with children, and any other category falls back to the menu.
    val contexte = when {
        // Sur tablette, l'interrupteur et le menu ⋯ de la ligne remplacent les touches.
        Viewport.tablette -> Tr.t(
            if (fam != null) "Interrupteur : masquer / afficher toute la famille"
            else "Interrupteur : masquer / afficher · ⋯ : menu",
        )
        fam != null -> Tr.t(if (fam in famillesOuvertes) "OK : replier" else "OK : déplier") + " · " + action
        !row.category -> Tr.t("OK : la prendre pour la déplacer") + " · " + action
        live && row.childCount > 0 -> Tr.t(if (row.id in expanded) "OK : replier" else "OK : déplier") + " · " + action
        else -> Tr.t("OK : menu") + " · " + action
    }
    // The banner title is "name · state", and the key hints go in the second field.
    enTete.bulle("${row.name} · $etat", contexte)
}

// Identifiants des catégories d'une famille, dans l'ordre de la liste.
internal fun TvOrganizationPage.membres(famille: FamilleSansPays): List<String> =
    orderedCategories().filter { familleDe[it.id] == famille }.map { it.id }

/**
 * Only counts above 1 take the plural: 0 and 1 give "catégorie", 2 gives "2 catégories".
 */
internal fun TvOrganizationPage.nbCategories(nombre: Int): String =
    if (nombre > 1) Tr.f("%1\$d catégories", nombre) else Tr.f("%1\$d catégorie", nombre)

/**
 * Builds an empty row once; vueLigne fills it in on every bind.
 */
private fun TvOrganizationPage.nouvelleLigne(): FrameLayout {
    val ligne = FrameLayout(activity)
    // Clipping is turned off so the card, scaled to 1.015 when focused, is not cut at the row's
    // edges.
    ligne.clipChildren = false
    ligne.clipToPadding = false
    ligne.outlineProvider = null
    val carte = CarteFocus(activity, pal, g.mesure)
    carte.rayonMaquette = 14f
    carte.echelleFocus = 1.015f
    val rangee = LinearLayout(activity)
    rangee.orientation = LinearLayout.HORIZONTAL
    rangee.gravity = Gravity.CENTER_VERTICAL
    rangee.setPadding(g.px(16f), 0, g.px(16f), 0)
    val numero = g.texte(14f, pal.enleveSous)
    numero.gravity = Gravity.END or Gravity.CENTER_VERTICAL
    // -2 and -1 are WRAP_CONTENT and MATCH_PARENT. The number sits right-aligned in a fixed
    // 28-unit column.
    rangee.addView(numero, LinearLayout.LayoutParams(g.px(28f), -2))
    // A plain View whose background vueLigne replaces with a Triangle drawable, or clears.
    val fleche = View(activity)
    rangee.addView(fleche, LinearLayout.LayoutParams(g.px(12f), g.px(12f)).apply {
        marginStart = g.px(16f)
        marginEnd = g.px(2f)
    })
    val nom = g.texte(18f, pal.gardeTexte, true)
    val compte = g.texte(14f, pal.enleveSous)
    val etiquette = g.texte(12f, pal.etiquetteTexte, true)
    etiquette.text = Tr.t("Famille").uppercase(Tr.locale())
    etiquette.letterSpacing = 0.06f
    etiquette.gravity = Gravity.CENTER
    etiquette.setPadding(g.px(9f), g.px(3f), g.px(9f), g.px(3f))
    val textes = LinearLayout(activity)
    textes.orientation = LinearLayout.HORIZONTAL
    textes.gravity = Gravity.CENTER_VERTICAL
    textes.addView(nom, LinearLayout.LayoutParams(-2, -2).apply { weight = 0f })
    textes.addView(compte, LinearLayout.LayoutParams(-2, -2).apply { marginStart = g.px(10f) })
    textes.addView(etiquette, LinearLayout.LayoutParams(-2, -2).apply { marginStart = g.px(10f) })
    // Width 0 with weight 1 lets the name block take all the space left after the fixed views.
    rangee.addView(textes, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = g.px(10f) })
    val note = g.texte(13f, pal.enleveSous)
    rangee.addView(note, LinearLayout.LayoutParams(-2, -2).apply { marginStart = g.px(10f) })
    // A bare View; vueLigne sets its Interrupteur drawable and click handling on each bind.
    val interrupteur = View(activity)
    rangee.addView(interrupteur, LinearLayout.LayoutParams(g.px(46f), g.px(26f)).apply { marginStart = g.px(14f) })
    val plus = g.texte(26f, pal.gardeTexte)
    plus.text = "⋯"
    plus.gravity = Gravity.CENTER
    // The ⋯ button never takes focus and starts hidden; vueLigne shows it only on tablets.
    plus.isFocusable = false
    plus.visibility = View.GONE
    rangee.addView(plus, LinearLayout.LayoutParams(ui48(), -1))
    carte.addView(rangee, FrameLayout.LayoutParams(-1, -1))
    ligne.addView(carte, FrameLayout.LayoutParams(-1, -1))
    // The LigneVue tag holds the child views so vueLigne can reach them without searching the
    // tree, and it marks the view as reusable.
    ligne.tag = LigneVue(carte, numero, fleche, nom, compte, etiquette, note, interrupteur, plus)
    return ligne
}

// Panneau d'aide : les touches de la télécommande et leur effet.
internal fun TvOrganizationPage.panneauTelecommande(): View {
    val panneau = g.panneau(20f)
    val colonne = LinearLayout(activity)
    colonne.orientation = LinearLayout.VERTICAL
    val titre = g.texte(13f, pal.panneauSous, true)
    titre.text = Tr.t("Télécommande").uppercase(Tr.locale())
    titre.letterSpacing = 0.08f
    colonne.addView(titre, LinearLayout.LayoutParams(-2, -2))
    // In live mode OK expands rows, so the menu moves to a long OK press and ◀ collapses before
    // leaving.
    val touches = if (live) {
        listOf(
            "OK" to Tr.t("Déplier / replier"),
            Tr.t("OK long") to Tr.t("Menu : déplacer, renommer, masquer, mettre en tête"),
            "▶" to Tr.t("Masquer / afficher"),
            "◀" to Tr.t("Replier, puis sortir"),
        )
    } else {
        listOf(
            "OK" to Tr.t("Menu : déplacer, renommer, masquer, mettre en tête"),
            "▶" to Tr.t("Masquer / afficher"),
            "◀" to Tr.t("Sortir"),
        )
    }
    for ((touche, description) in touches) {
        val ligne = LinearLayout(activity)
        ligne.orientation = LinearLayout.HORIZONTAL
        ligne.gravity = Gravity.CENTER_VERTICAL
        ligne.addView(g.touche(touche, 52f), LinearLayout.LayoutParams(-2, g.px(30f)))
        val libelle = g.texte(15f, pal.panneauTexte, false, 3)
        libelle.text = description
        libelle.setLineSpacing(0f, 1.15f)
        ligne.addView(libelle, LinearLayout.LayoutParams(0, -2, 1f).apply { marginStart = g.px(12f) })
        colonne.addView(ligne, LinearLayout.LayoutParams(-1, -2).apply { topMargin = g.px(14f) })
    }
    panneau.addView(colonne, FrameLayout.LayoutParams(-1, -2))
    // The toon palette adds 4 extra units of bottom padding.
    panneau.setPadding(g.px(20f), g.px(18f), g.px(20f), g.px(18f) + if (pal.toon) g.px(4f) else 0)
    return panneau
}

internal fun TvOrganizationPage.toggleFamily(row: Row) {
    val fam = row.famille ?: return
    val ids = membres(fam)
    // A family with no member categories is ignored.
    if (ids.isEmpty()) return
    // Toute la famille visible : on la masque ; sinon on l'affiche en entier.
    val masquer = ids.none { it in categoryRule.hidden }

    // Kept as a local function so it can run either directly or as a callback.
    fun appliquer() = appliquerFamille(masquer, ids, fam, row)

    // Afficher la famille adultes demande le code parental, s'il y en a un.
    if (!masquer && fam == FamilleSansPays.ADULTES && ParentalLock.hasPin(activity)) {
        // The change is handed to ParentalLock.withPin as a callback instead of being applied
        // here.
        ParentalLock.withPin(activity) { appliquer() }
        return
    }
    appliquer()
}

internal fun TvOrganizationPage.appliquerFamille(masquer: Boolean, ids: List<String>, fam: FamilleSansPays, row: Row) {
    // Checked again because the callback may run later, after the page has been released.
    if (released) return
    val regle = categoryRule
    val hidden = categoryRule.hidden
    // All member ids are added to, or removed from, the hidden set in one rule copy.
    categoryRule = regle.copy(hidden = if (masquer) hidden + ids else hidden - ids.toSet())
    save()
    choixPays.decisionFamille(provider, fam.code, masquer)
    // Redraws the list, passing the row and the current selectedTop().
    render(row, selectedTop())
    status.text = if (masquer)
        Tr.t("Famille masquée : ses titres ne seront plus enregistrés à la prochaine mise à jour du fournisseur.")
    else Tr.t("Famille affichée : ses titres reviendront à la prochaine mise à jour du fournisseur.")
}

private fun TvOrganizationPage.ui48(): Int = g.ui.dp(48)

internal fun TvOrganizationPage.vueLigne(position: Int, existingView: View?): View {
    // An existing view is reused only if it is a FrameLayout tagged with a LigneVue; otherwise a
    // new row is built.
    val container = (existingView as? FrameLayout)?.takeIf { it.tag is LigneVue } ?: nouvelleLigne()
    val v = container.tag as LigneVue
    val row = displayed[position]
    val surFamille = row.famille != null
    val groupe = row.category || surFamille
    // Category and family rows are 46 design units high and channels 40, both passed through
    // g.ui.touch.
    container.layoutParams = AbsListView.LayoutParams(
        -1,
        g.ui.touch(g.px(if (groupe) 46f else 40f)),
    )
    val cloneLayout = v.carte.layoutParams as FrameLayout.LayoutParams
    // Indents by 46 units per level: niveau 2 gives a start margin of g.px(46f) × 2.
    cloneLayout.marginStart = g.px(46f) * row.niveau
    v.carte.setPadding(0, 0, 0, 0)
    val ligneSaisie = grabbed
    // Both id and kind must match, so a channel and a category that share an id are not confused.
    val saisi = ligneSaisie != null && ligneSaisie.id == row.id && ligneSaisie.category == row.category
    // A row counts as current only while the list has focus, and the grabbed row is never current.
    val courant = !saisi && position == list.selectedItemPosition && list.hasFocus()
    val focus = saisi || courant
    val accent = pal.accent
    // Text colour on a focused card: Toon.ENCRE when grabbed in toon mode, white when grabbed
    // otherwise, and surAccent on the current row.
    val encre = if (saisi && pal.toon) Toon.ENCRE else if (!saisi) pal.surAccent else Color.WHITE

    val fids = if (surFamille) membres(row.famille!!) else emptyList()
    var n = 0
    // n counts the family members that are not hidden.
    if (fids.isNotEmpty()) for (id in fids) if (id !in categoryRule.hidden) n++
    val parentSecondaire = !row.category && !surFamille && row.parentId in categoryRule.hidden
    // A family counts as removed only when none of its members is visible, which includes an empty
    // family.
    val enlevee = if (surFamille) n == 0 else if (row.category) row.id in categoryRule.hidden else row.id in channelRule.hidden
    val eteint = parentSecondaire || enlevee

    // Background priority: grabbed, then current, then group rows, then channels.
    val fond = when {
        saisi && pal.toon -> Toon.JAUNE
        saisi -> g.ui.highlightDarkColor()
        courant -> accent
        groupe -> pal.gardeFond
        else -> pal.enleveFond
    }
    v.carte.fond = fond
    v.carte.bord = if (pal.toon) Toon.ENCRE else if (focus) accent else pal.enleveBord
    v.carte.bordMaquette = if (pal.toon) 3f else if (focus) 1f else pal.bordFin
    v.carte.ombreToon = true
    v.carte.focalise = courant
    container.translationZ = if (courant) 2f else 0f
    // L'échelle de la carte n'est remise à zéro que si la vue change de ligne.
    if (v.cle != "${row.category}|${row.id}") {
        v.carte.poserEchelle()
        v.cle = "${row.category}|${row.id}"
    }
    v.carte.invalidate()
    v.numero.text = if (surFamille) "" else row.number.toString()
    v.numero.setTextColor(if (focus) encre else pal.enleveSous)

    // The arrow appears for families and for live categories with channels, and is dropped while
    // the row is grabbed.
    val fleche = surFamille || (row.category && live && row.childCount > 0)
    val ouvert = if (surFamille) row.famille in famillesOuvertes else row.id in expanded
    v.fleche.background = if (fleche && !saisi) {
        Triangle(ouvert, if (focus) encre else if (eteint) pal.enleveSous else pal.gardeTexte)
    } else null

    // Categories with parental protection on their list get a lock in front of the name.
    val cadenas = if (row.category && ParentalLock.isListProtected(activity, provider, domain.name, row.id)) "🔒  " else ""
    v.nom.text = (if (saisi) "⇅  " else "") + cadenas + row.name
    // Taille de maquette rapportée à une hauteur de 720.
    g.ui.textPx(v.nom, (if (groupe) 18f else 16f) / 720f)
    v.nom.setTypeface(null, AppTheme.textStyle(groupe || focus))
    v.nom.setTextColor(if (focus) encre else if (eteint) pal.enleveSous else pal.gardeTexte)

    v.compte.text = if (surFamille) nbCategories(row.childCount)
        else if (row.category && live && row.childCount > 0) (if (row.childCount > 1) Tr.f("%1\$d chaînes", row.childCount) else Tr.f("%1\$d chaîne", row.childCount))
        else ""
    v.compte.setTextColor(if (focus) encre else pal.enleveSous)
    v.compte.visibility = if (v.compte.text.isEmpty()) View.GONE else View.VISIBLE

    v.etiquette.visibility = if (surFamille) View.VISIBLE else View.GONE
    // A radius of 999 makes a pill shape; on a focused card the label uses a white fill at alpha
    // 56.
    v.etiquette.background = g.arrondi(if (focus) Color.argb(56, 255, 255, 255) else pal.etiquetteFond, 999f)
    v.etiquette.setTextColor(if (focus) encre else pal.etiquetteTexte)

    // The note shows either partial visibility ("2 sur 5 visibles"), a hidden parent, or a hidden
    // category whose country is in paysEnleves; otherwise it is empty and hidden.
    v.note.text = if (surFamille && n in 1 until fids.size) Tr.f("%1\$d sur %2\$d visibles", n, fids.size)
        else if (parentSecondaire) Tr.t("Catégorie masquée")
        else if (row.category && enlevee) {
            val pays = paysDe[row.id]
            if (pays != null && pays in paysEnleves) Tr.t("Pays enlevé") else ""
        } else ""
    v.note.setTextColor(if (focus) encre else pal.enleveSous)
    v.note.visibility = if (v.note.text.isEmpty()) View.GONE else View.VISIBLE

    // A visible row gets an "on" switch whose two colours swap when the row is current; a removed
    // row gets the "off" style with a thin border.
    v.interrupteur.background = if (!enlevee) Interrupteur(
        true,
        if (courant) pal.surAccent else accent,
        if (!courant) pal.surAccent else accent,
        null,
        0f,
    ) else Interrupteur(false, pal.iconeEteinte, pal.enleveSous, pal.enleveBord, g.px(pal.bordFin).toFloat())
    // A channel under a hidden category keeps its own switch state but is drawn at half opacity.
    v.interrupteur.alpha = if (parentSecondaire) 0.5f else 1f
    // The switch and the ⋯ menu respond to touch only on tablets, and only while no row is
    // grabbed.
    val avecMenu = Viewport.tablette && grabbed == null
    // The listener is always installed, but isClickable below decides whether it can fire; it
    // records tappedPosition before acting.
    v.interrupteur.setOnClickListener {
        tappedPosition = position
        toggleHidden(row)
    }
    v.interrupteur.isClickable = avecMenu
    v.interrupteur.isFocusable = false
    v.interrupteur.isFocusableInTouchMode = false
    // Sur tablette, la zone tactile de l'interrupteur fait au moins 48 dp ; le dessin reste centré.
    if (Viewport.tablette) {
        // The touch target grows to at least 48 dp while the drawing keeps its size. For example,
        // if g.px(46f) is 40 px and 48 dp is 60 px, the width becomes 60 and the inset is 10 px on
        // each side.
        val largeur = maxOf(g.px(46f), g.ui.dp(48))
        val hauteur = maxOf(g.px(26f), g.ui.dp(48))
        val parametres = v.interrupteur.layoutParams as LinearLayout.LayoutParams
        parametres.width = largeur
        parametres.height = hauteur
        val dessin = v.interrupteur.background
        v.interrupteur.background = InsetDrawable(
            dessin,
            (largeur - g.px(46f)) / 2,
            (hauteur - g.px(26f)) / 2,
            (largeur - g.px(46f)) / 2,
            (hauteur - g.px(26f)) / 2,
        )
    }
    v.plus.setOnClickListener {
        tappedPosition = position
        showRowMenu(row)
    }
    v.plus.isClickable = avecMenu
    v.plus.isFocusable = false
    v.plus.isFocusableInTouchMode = false
    // Family rows never show the ⋯ menu, even on tablets.
    v.plus.visibility = if (avecMenu && !surFamille) View.VISIBLE else View.GONE
    v.plus.setTextColor(if (!focus) pal.gardeTexte else encre)
    return container
}
