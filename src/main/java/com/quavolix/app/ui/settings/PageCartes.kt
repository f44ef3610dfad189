/*
 * Builds the settings screen as two views stacked in one frame and switches between them: a home
 * grid and an open category. The grid has a header (title, the active-profile tag when one
 * matches, the licence badge), rows of three category cards, and one full-width card for the last
 * category. The open category shows a back link, a title, the page's scrolling rows and a detail
 * panel. construire must run first; after it, montrerAccueil and montrerRubrique only toggle
 * visibility. D-pad moves are wired through nextFocus ids: relierCartes does it for the grid and
 * relier for the rows of a category.
 */
package com.quavolix.app.ui.settings

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.cheminreglages.RegleReglages
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.CarteLicence
import com.quavolix.app.licence.LicenceApp
import com.quavolix.app.profils.Profils
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.MenuKey
import com.quavolix.app.ui.common.UiKit

/** Gardées au niveau du fichier : une nouvelle [PageCartes] les retrouve après un redessin. */
private var rubriqueOuverte = -1
/**
 * Set only by retenirRubrique and cleared by every construire, so a saved category is reopened at
 * most once; rubriqueOuverte is -1 while the grid is shown.
 */
private var rouvrirApresRedessin = false

/**
 * Les vues de cartes des réglages : le badge de statut, la grille des catégories et l'écran de la
 * catégorie ouverte. [SettingsPage] lui confie tout ce qui les concerne.
 */
internal class PageCartes(private val page: SettingsPage) {

    /** Le panneau de détail, à droite de la rubrique ouverte. */
    val panneau by lazy { PanneauDetail(page) }
    /**
     * Read through page on every access rather than kept in a field.
     */
    private val ui: UiKit get() = page.ui

    /** Le cadre où se superposent la grille et la rubrique ouverte. */
    private val cadre = FrameLayout(page.activity)

    /** L'accueil des réglages : badge de statut en tête, puis les cartes des rubriques. */
    private val accueilVue = ScrollView(page.activity)

    /** Le conteneur de la rubrique ouverte : son retour, son titre, la liste et le panneau. */
    private val rubriqueVue = LinearLayout(page.activity)

    /** Le titre de la rubrique ouverte ; son texte est posé par [entete]. */
    private val titre by lazy { page.label("", 0.044f, true, Pal.TEXT) }
    /**
     * Assigned only in badgeLicence, during construire; accueil, repeindre and relierCartes read
     * it directly, so they must run after construire.
     */
    private lateinit var badge: TextView
    /**
     * Set in badgeLicence before badge, so it is always ready once badge is initialized.
     */
    private lateinit var badgeEtat: RegleReglages.Badge
    /**
     * Cards in creation order: the middle categories first, then the full-width card for the last
     * category. Because section 0 has no card, cartes[i] opens section i + 1.
     */
    private val cartes = mutableListOf<View>()
    /** Le texte de résumé de chaque carte, avec sa rubrique ; remis à jour au retour sur la grille. */
    private val resumes = mutableListOf<Pair<Rubrique, TextView>>()

    /**
     * Vue d'un pixel à côté de la liste, qui garde le focus quand la rubrique ouverte n'a aucune
     * ligne focusable.
     */
    val ancre = View(page.activity).apply { isFocusable = true; isFocusableInTouchMode = false; id = View.generateViewId() }

    /**
     * Les rangs de vues de la rubrique ouverte, une vue seule ou un rang de boutons ; [relier] s'en
     * sert pour relier de gauche à droite les vues d'un même rang. Vidé par [entete].
     */
    val groupes = mutableListOf<List<View>>()

    /**
     * La vue qui reçoit le focus en premier : dans une rubrique, la ligne retenue, sinon la première,
     * sinon l'ancre ; sur la grille, le badge ou la première carte.
     */
    fun vueDepart(): View? {
        // On the grid, the starting view comes from the licence rule instead of a remembered row.
        if (!rubriqueVisible) return accueilDepart()
        // A section with no remembered row uses row 0, and an out-of-range index falls back to the
        // first row. For example, rememberedRow 5 with three rows gives the first row, and an
        // empty category gives the anchor.
        return page.rows.getOrNull(page.rememberedRow[page.section] ?: 0) ?: page.rows.firstOrNull() ?: ancre
    }

    /** Vrai tant qu'une rubrique est affichée, faux tant qu'on est sur la grille. */
    val rubriqueVisible: Boolean get() = rubriqueVue.visibility == View.VISIBLE

    /** Quitte la rubrique pour revenir à la grille, en reprenant le focus sur sa carte. */
    fun accueil() {
        montrerAccueil()
        // On reprend le focus sur la carte qu'on vient de quitter.
        val cible: View? = if (page.section == 0) badge else cartes.getOrNull(page.section - 1) ?: cartes.firstOrNull()
        cible?.requestFocus()
    }

    /** Retient si une rubrique est ouverte, pour la rouvrir au prochain [construire]. */
    fun retenirRubrique() {
        // Only useful when a new construire follows, since that call reads and then clears the
        // flag.
        rouvrirApresRedessin = rubriqueVisible
    }

    fun construire(content: LinearLayout) {
        content.orientation = LinearLayout.VERTICAL
        // Weight 1 with zero height lets the frame take all the height left in content.
        content.addView(cadre, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Builds the badge and the cards before anything reads them, and links the grid's focus.
        construireAccueil()
        construireRubrique()
        cadre.addView(accueilVue, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        cadre.addView(rubriqueVue, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Après un redessin, on rouvre la rubrique qui était ouverte.
        val rouvrir = rouvrirApresRedessin && rubriqueOuverte in page.sections.indices
        // Cleared before showing, so a later construire without retenirRubrique starts on the
        // grid.
        rouvrirApresRedessin = false
        if (rouvrir) montrerRubrique(rubriqueOuverte) else montrerAccueil()
    }

    /** L'en-tête de la rubrique ouverte : son titre, et le panneau remis sur sa description. */
    fun entete(rubrique: Rubrique) {
        titre.text = rubrique.title
        // Clears the rows of the previous category, so relier only groups views registered for
        // this one.
        groupes.clear()
        panneau.montrer(null, rubrique.title, rubrique.subtitle)
    }

    /**
     * Opens a section by its index in page.sections; both the badge (index 0) and the card clicks
     * come here. Focus goes to the anchor when the section has no rows.
     */
    fun ouvrir(index: Int) {
        montrerRubrique(index)
        if (page.rows.isEmpty()) ancre.requestFocus() else page.focusOptions()
    }

    /**
     * Relie le focus des vues données : de haut en bas d'un rang à l'autre (les rangs viennent de
     * [groupes], sinon chaque vue fait son propre rang), de gauche à droite dans un même rang.
     */
    fun relier(vues: List<View>) {
        // Each view becomes the first group that holds it, or a row of its own. Views of one group
        // share the same list object.
        val rangs = vues.mapNotNullTo(mutableListOf()) { vue -> groupes.firstOrNull { vue in it } ?: listOf(vue) }
        // Les vues voisines d'un même groupe ne donnent qu'un rang.
        for (i in rangs.indices.reversed()) {
            if (i > 0 && rangs[i - 1] === rangs[i]) rangs.removeAt(i)
        }
        // The nextFocus properties take ids, so every linked view needs one.
        rangs.flatten().forEach { if (it.id == View.NO_ID) it.id = View.generateViewId() }
        rangs.forEachIndexed { i, rang ->
            rang.forEachIndexed { j, vue ->
                vue.nextFocusUpId = rangs.getOrNull(i - 1)?.firstOrNull()?.id ?: vue.id
                vue.nextFocusDownId = rangs.getOrNull(i + 1)?.firstOrNull()?.id ?: vue.id
                // Left and right move within the row and stop on the end views.
                vue.nextFocusLeftId = rang.getOrNull(j - 1)?.id ?: vue.id
                vue.nextFocusRightId = rang.getOrNull(j + 1)?.id ?: vue.id
            }
        }
    }

    /** Reconstruit le fond de chaque carte et du badge en gardant leur état de focus. */
    fun repeindre() {
        // The last card is the full-width one, so it gets its dashed outline back when it has no
        // focus.
        cartes.forEachIndexed { i, carte -> carte.background = fondCarte(i == cartes.lastIndex, carte.hasFocus()) }
        peindreBadge(badge.hasFocus())
    }

    /**
     * Uses the badge only after badgeLicence has built it and RegleReglages.focusDepart picks it.
     */
    private fun accueilDepart(): View? =
        // Le badge si la règle le désigne, sinon la première carte.
        if (::badge.isInitialized && RegleReglages.focusDepart(badgeEtat) == RegleReglages.FocusDepart.BADGE) badge
        else cartes.firstOrNull()

    /**
     * Touche retour : du panneau vers la liste, de la rubrique vers la grille, sinon vers le menu.
     * Faux si rien n'a le focus.
     */
    fun retour(): Boolean {
        val focus = page.activity.currentFocus
        // From the panel, focus goes back to the row the panel refers to, or to the first row.
        // This check comes first, so Back from the panel stays inside the category.
        if (panneau.contient(focus)) {
            (panneau.ligne ?: page.rows.firstOrNull())?.requestFocus()
            return true
        }
        if (rubriqueVisible) { accueil(); return true }
        // Returns false only when nothing has focus, which leaves the key to the caller.
        if (focus != null) { page.demanderMenu(); return true }
        return false
    }

    /** Le badge de licence, calculé par CarteLicence ; un clic ouvre la première rubrique. */
    private fun badgeLicence(): View {
        // The licence card is computed from the known licence state and the current time.
        val d = CarteLicence.carte(LicenceApp.etatConnu(page.activity), System.currentTimeMillis())
        // Must be set before the label is built, because cta and peindreBadge both read it.
        badgeEtat = RegleReglages.badge(d.titre, d.jours)
        val txt = when (d.titre) {
            CarteLicence.Titre.LICENCE_ACTIVE -> Tr.t("Licence active")
            CarteLicence.Titre.ENCORE_N_JOURS -> Tr.f("Essai : encore %1\$d jours", d.jours)
            CarteLicence.Titre.JOURS_OFFERTS -> Tr.f("%1\$d jours offerts", d.jours)
            CarteLicence.Titre.DERNIER_JOUR -> Tr.t("Dernier jour d’essai")
            CarteLicence.Titre.ESSAI_TERMINE -> Tr.t("Essai terminé · Activer")
            CarteLicence.Titre.LICENCE_REVOQUEE -> Tr.t("Licence révoquée · Activer")
            CarteLicence.Titre.NON_VERIFIEE -> Tr.t("Licence non vérifiée")
        }
        val cta = badgeEtat.activer
        // When activation is offered, the badge gets larger text (0.026 against 0.019) and larger
        // padding.
        val b = page.label(txt, if (cta) 0.026f else 0.019f, true, Color.WHITE).apply {
            id = View.generateViewId(); isFocusable = true; isFocusableInTouchMode = false; isClickable = true
            contentDescription = txt
            setPadding(ui.vw(if (cta) 0.018f else 0.012f), ui.vh(if (cta) 0.014f else 0.01f), ui.vw(if (cta) 0.018f else 0.012f), ui.vh(if (cta) 0.014f else 0.01f))
            setOnClickListener { ouvrir(0) }
            setOnFocusChangeListener { v, on ->
                peindreBadge(on)
                if (on) page.lastFocus = v
            }
            // BAS mène à la première carte ; HAUT et GAUCHE peuvent ouvrir le menu ; DROITE reste sur le badge.
            setOnKeyListener { _, code, evt ->
                if (evt.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                when (code) {
                    // LEFT is always consumed, so focus never leaves the badge that way. The menu
                    // opens only when AppTheme.rail is set.
                    KeyEvent.KEYCODE_DPAD_LEFT -> {
                        if (AppTheme.rail) page.demanderMenu()
                        true
                    }
                    // Consumed so that focus stays on the badge.
                    KeyEvent.KEYCODE_DPAD_RIGHT -> true
                    // Consumed even when there are no cards.
                    KeyEvent.KEYCODE_DPAD_DOWN -> { cartes.firstOrNull()?.requestFocus(); true }
                    KeyEvent.KEYCODE_DPAD_UP -> {
                        if (MenuKey.upOpensMenu(evt)) page.demanderMenu()
                        true
                    }
                    else -> false
                }
            }
        }
        // Stored before the first paint, because peindreBadge returns early until badge is
        // initialized.
        badge = b
        peindreBadge(false)
        return b
    }

    /** Peint le fond du badge à la teinte de son état, cerclé de blanc et agrandi quand il a le focus. */
    private fun peindreBadge(focus: Boolean) {
        // Makes calls made before badgeLicence do nothing.
        if (!::badge.isInitialized) return
        val b = badge
        // A one-to-one mapping from the rule's colour to the licence tint.
        val teinte = when (badgeEtat.couleur) {
            RegleReglages.Couleur.VERT -> CarteLicence.Teinte.VERT
            RegleReglages.Couleur.ORANGE -> CarteLicence.Teinte.ORANGE
            RegleReglages.Couleur.ROUGE -> CarteLicence.Teinte.ROUGE
            RegleReglages.Couleur.GRIS -> CarteLicence.Teinte.GRIS
        }
        // Without focus, the fill colour is also the stroke colour, so the 1-pixel ring blends
        // into the fill. With focus, a 4-pixel white ring shows; the radius of 999 rounds the ends
        // fully.
        val f = CarteLicence.couleurs(teinte)[0]
        b.background = ui.roundedBackground(f, 999f, if (focus) Color.WHITE else f, if (focus) 4 else 1)
        // Scales the badge up by 6% with focus, the same amount on both axes.
        b.scaleX = if (focus) 1.06f else 1f
        b.scaleY = b.scaleX
    }

    /** L'étiquette du profil actif, ou null si aucun profil ne correspond. */
    private fun profil(): View? {
        // Compares each profile's id with the active id; with no match, the header gets no profile
        // tag.
        val profil = Profils.liste(page.activity).firstOrNull { it.id == Profils.idActif(page.activity) } ?: return null
        val vue = page.label(Tr.f("Profil : %1\$s", Profils.nomAffiche(profil)), 0.019f, true, Pal.TEXT)
        vue.setPadding(ui.vw(0.012f), ui.vh(0.01f), ui.vw(0.012f), ui.vh(0.01f))
        vue.background = ui.roundedBackground(Pal.SURFACE, 999f, Pal.LINE, 1)
        return vue
    }

    /**
     * La vue d'une rubrique ouverte : le retour vers la grille, le titre, la liste des réglages à
     * gauche et le panneau de détail à droite.
     */
    private fun construireRubrique() {
        rubriqueVue.apply {
            orientation = LinearLayout.VERTICAL
            // The back link returns to the grid when clicked.
            addView(page.label(Tr.t("Réglages") + "  ›", 0.019f, color = Pal.MUTED).apply {
                isClickable = true; setOnClickListener { accueil() }
            })
            addView(titre, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = ui.vh(0.004f); bottomMargin = ui.vh(0.02f) })
            addView(LinearLayout(page.activity).apply {
                orientation = LinearLayout.HORIZONTAL
                val detail = FrameLayout(page.activity)
                // page.body goes into page.scroll and the scroll into this frame. Android rejects
                // adding a view that already has a parent, so this can run only once per page.
                page.body.orientation = LinearLayout.VERTICAL
                page.body.setPadding(0, 0, ui.vw(0.006f), ui.vh(0.04f))
                page.scroll.apply {
                    isFillViewport = true
                    isFocusable = false
                    isVerticalScrollBarEnabled = false
                    clipToPadding = false
                    addView(page.body, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                }
                detail.addView(page.scroll, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
                // A 1 × 1 pixel anchor placed in the same frame as the list.
                detail.addView(ancre, FrameLayout.LayoutParams(1, 1))
                // All four moves point back to the anchor, so the D-pad keeps focus there in a
                // category with no rows.
                ancre.nextFocusUpId = ancre.id; ancre.nextFocusDownId = ancre.id
                ancre.nextFocusLeftId = ancre.id; ancre.nextFocusRightId = ancre.id
                // The list takes 42% of the width and the panel 58%.
                addView(detail, LinearLayout.LayoutParams(0, MATCH_PARENT, 0.42f))
                addView(panneau.vue, LinearLayout.LayoutParams(0, MATCH_PARENT, 0.58f).apply { marginStart = ui.vw(0.024f) })
            }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
    }

    /** Une carte de la grille : icône, titre et résumé de la rubrique ; un clic l'ouvre. */
    private fun carte(section: Rubrique, index: Int, large: Boolean): View {
        // Starts empty; majResumes fills it each time the grid is shown.
        val resume = page.label("", 0.018f, color = Pal.CMUTED).apply {
            // The full-width card allows two lines of summary, the others one.
            maxLines = if (large) 2 else 1
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, ui.vh(0.006f), 0, 0)
        }
        // Paired with its category so majResumes can recompute the text.
        resumes += section to resume
        val titre = page.label(section.title, 0.026f, true, Pal.CTEXT).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.END }
        cartes += LinearLayout(page.activity).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            isFocusableInTouchMode = false
            isClickable = true
            contentDescription = section.title
            // Adds 4 dp of bottom padding when page.toon is set.
            setPadding(ui.vw(0.016f), ui.vh(0.012f), ui.vw(0.016f), ui.vh(0.012f) + if (page.toon) ui.dp(4f) else 0)
            background = fondCarte(large, false)
            addView(IconeReglage(page.activity, section.forme, section.couleur), LinearLayout.LayoutParams(ui.vh(0.068f), ui.vh(0.068f)))
            addView(LinearLayout(page.activity).apply {
                orientation = LinearLayout.VERTICAL
                addView(titre)
                addView(resume)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = ui.vw(0.012f) })
            if (large) addView(page.label("›", 0.034f, true, Pal.CMUTED))
            // Rebuilds the background on each focus change and records the card as the page's last
            // focus.
            setOnFocusChangeListener { v, focus ->
                v.background = fondCarte(large, focus)
                if (focus) page.lastFocus = v
            }
            // index is the section's position in page.sections, not in cartes.
            setOnClickListener { ouvrir(index) }
        }
        // The card that was just added.
        return cartes.last()
    }

    private fun construireAccueil() {
        val colonne = LinearLayout(page.activity)
        colonne.orientation = LinearLayout.VERTICAL
        colonne.setPadding(0, 0, ui.vw(0.006f), ui.vh(0.02f))
        val entete = LinearLayout(page.activity)
        entete.orientation = LinearLayout.HORIZONTAL
        entete.gravity = Gravity.CENTER_VERTICAL
        val titres = LinearLayout(page.activity)
        titres.orientation = LinearLayout.VERTICAL
        titres.addView(page.label(Tr.t("Réglages"), 0.046f, true, Pal.TEXT))
        val sousTitre = page.label(Tr.t("Chaque réglage à un seul endroit"), 0.019f, color = Pal.MUTED)
        sousTitre.setPadding(0, ui.vh(0.008f), 0, 0)
        titres.addView(sousTitre)
        entete.addView(titres, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // The profile tag sits between the titles and the badge only when profil() finds one.
        profil()?.let { entete.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = ui.vw(0.012f) }) }
        // Creates badge and badgeEtat here, before relierCartes reads badge.id.
        entete.addView(badgeLicence(), LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { marginStart = ui.vw(0.012f) })
        colonne.addView(entete, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = ui.vh(0.026f) })
        val sections = page.sections
        // Les rubriques entre la première et la dernière, par rangs de trois.
        val milieu = sections.subList(1, sections.lastIndex)
        milieu.chunked(3).forEachIndexed { rang, groupe ->
            val ligne = LinearLayout(page.activity)
            ligne.orientation = LinearLayout.HORIZONTAL
            groupe.forEachIndexed { i, rubrique ->
                ligne.addView(carte(rubrique, rang * 3 + 1 + i, false), LinearLayout.LayoutParams(0, ui.vh(0.17f), 1f).apply { if (i > 0) marginStart = ui.vw(0.012f) })
            }
            colonne.addView(ligne, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { if (rang > 0) topMargin = ui.vh(0.02f) })
        }
        // La dernière rubrique a sa carte pleine largeur.
        colonne.addView(carte(sections.last(), sections.size - 1, true), LinearLayout.LayoutParams(MATCH_PARENT, ui.vh(0.12f)).apply { topMargin = ui.vh(0.02f) })
        accueilVue.apply {
            isFocusable = false
            isVerticalScrollBarEnabled = false
            clipToPadding = false
            isFillViewport = true
            addView(colonne, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        // n counts the grid cards without the full-width one.
        relierCartes(milieu.size)
    }

    /**
     * Relie le focus des cartes de la grille, trois par rang : le premier rang remonte au badge, le
     * dernier descend vers la carte pleine largeur.
     */
    private fun relierCartes(n: Int) {
        // The full-width card, added last by construireAccueil.
        val derniere = cartes.last()
        cartes.forEachIndexed { i, carte ->
            val rang = i / 3
            val col = i % 3
            if (carte === derniere) {
                // Up from the full-width card goes to cartes[max(n - 2, first card of the last row, 0)]; with n = 6 that is
                // cartes[4], the middle card of the second row.
                carte.nextFocusUpId = cartes[(n - 2).coerceAtLeast((n - 1) / 3 * 3).coerceAtMost(n - 1).coerceAtLeast(0)].id
                carte.nextFocusDownId = carte.id
                carte.nextFocusRightId = carte.id
                carte.nextFocusLeftId = carte.id
            } else {
                // Cards in the first row go up to the badge.
                carte.nextFocusUpId = if (rang > 0) cartes[i - 3].id else badge.id
                // Down goes three cards ahead, or to the full-width card when there is none: with
                // n = 5, card 1 goes to card 4 and card 3 goes to the full-width card.
                carte.nextFocusDownId = if (i + 3 < n) cartes[i + 3].id else derniere.id
                carte.nextFocusLeftId = if (col > 0) cartes[i - 1].id else carte.id
                // Right stops at column 2 or at the last middle card.
                carte.nextFocusRightId = if (col < 2 && i + 1 < n) cartes[i + 1].id else carte.id
            }
            // Au bord de la grille, HAUT et GAUCHE peuvent ouvrir le menu.
            carte.setOnKeyListener { _, code, evt ->
                when {
                    evt.action != KeyEvent.ACTION_DOWN -> false
                    // The menu is asked for only when the move points back to the card itself, so
                    // ordinary moves inside the grid are left to the focus links.
                    code == KeyEvent.KEYCODE_DPAD_UP && carte.nextFocusUpId == carte.id -> {
                        if (MenuKey.upOpensMenu(evt)) page.demanderMenu()
                        true
                    }
                    code == KeyEvent.KEYCODE_DPAD_LEFT && carte.nextFocusLeftId == carte.id -> {
                        if (AppTheme.rail) page.demanderMenu()
                        true
                    }
                    else -> false
                }
            }
        }
    }

    private fun majResumes() {
        // Recomputed from rubrique.resume(page) every time the grid is shown.
        for ((rubrique, vue) in resumes) vue.text = rubrique.resume(page) as CharSequence?
    }

    private fun montrerAccueil() {
        // Marks the grid as shown, so a later retenirRubrique followed by construire does not
        // reopen a category.
        rubriqueOuverte = -1
        page.lectures.clear()
        majResumes()
        rubriqueVue.visibility = View.GONE
        accueilVue.visibility = View.VISIBLE
        // page.section n'est pas remis à zéro : [accueil] s'en sert pour rendre le focus à la carte quittée.
    }

    private fun montrerRubrique(index: Int) {
        // Recorded before the category is shown, so a rebuild can reopen it.
        rubriqueOuverte = index
        accueilVue.visibility = View.GONE
        rubriqueVue.visibility = View.VISIBLE
        page.showSection(index)
    }

    /**
     * Fond d'une carte : la grande carte sans focus n'a qu'un contour pointillé ; les autres prennent
     * le fond de carte de la palette.
     */
    private fun fondCarte(large: Boolean, focus: Boolean): Drawable =
        if (large && !focus) GradientDrawable().apply { cornerRadius = ui.dp(18f).toFloat(); setColor(Color.TRANSPARENT); setStroke(ui.dp(2f), Pal.LINE, ui.dp(8f).toFloat(), ui.dp(6f).toFloat()) }
        else Pal.card(ui, focus)

}
