/*
 * Lets the user hide or reorder the categories of one catalogue kind (live, films or series) for
 * the current provider. creerVue builds the scrolling page and starts charger, which reads the
 * categories and the stored rule in the background. It then draws on screen unless liberer has
 * run. dessiner rebuilds every row from regle applied to categories. A switch toggle or the end of
 * a drag updates regle, saves it under the provider and the "categories" key, schedules a backup
 * and redraws. Drag state lives in tenu and tenuId between a long press and the release.
 */
package com.quavolix.app.telephone.reglages

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import com.quavolix.app.backup.BackupCoordinator
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.data.AppDatabase
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.RegleNavigation
import com.quavolix.app.telephone.cadre.RegleTheme
import com.quavolix.app.telephone.pages.Commun
import com.quavolix.app.tv.TvListOrder
import com.quavolix.app.tv.TvOrganizationStore

/**
 * Organisation d'un format : masquer une catégorie, la déplacer (ordre
 * manuel) — pour le direct et pour Films et Séries. La règle est
 * enregistrée dans TvOrganizationStore.
 */
class PageOrganisation(
    telephone: CadreTelephone,
    private val genre: CatalogKind,
) : PageTelephone(telephone) {
    override fun getRubrique() = RegleNavigation.Rubrique.PLUS

    /**
     * The store name is "LIVE" for the live kind and otherwise the enum name, so films and series
     * keep separate rules.
     */
    private val store = TvOrganizationStore(
        telephone.activity,
        if (genre == CatalogKind.LIVE) "LIVE" else genre.name)
    /**
     * Both are replaced together, only inside the on-screen callback of charger; dessiner and the
     * row handlers read them.
     */
    private var categories: List<CatalogCategory> = emptyList()
    private var regle: TvListOrder = TvListOrder()
    private lateinit var liste: LinearLayout
    private lateinit var defilement: ScrollView
    /**
     * Set by liberer and checked before loaded data is applied, so a released page is never filled
     * or redrawn.
     */
    @Volatile private var liberee = false

    override fun creerVue(): View {
        val contenu = kit.colonne().apply {
            setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(16))
        }
        // liste is the column that dessiner later empties and refills; until then it holds only
        // the loading indicator.
        liste = contenu
        contenu.addView(kit.indicateur())
        val titre = Tr.t(when (genre) {
            CatalogKind.MOVIE -> "Organisation Films"
            CatalogKind.SERIES -> "Organisation Séries"
            else -> "Organisation TV"
        })
        val page = Commun.pageDefilante(kit,
            Commun.enTeteRetour(kit, cadre, titre, RegleTheme.Rubrique.CATALOGUE,
                Icone.Forme.CATALOGUE), liste)
        // The cast assumes pageDefilante puts the ScrollView at child index 1. The drag code needs
        // it to stop the page scrolling while a row is held.
        defilement = page.getChildAt(1) as ScrollView
        charger()
        return page
    }

    override fun liberer() {
        liberee = true
    }

    private fun charger() {
        // Without provider data nothing is loaded and the indicator stays on screen.
        val donnees = cadre.donnees ?: return
        cadre.enFond {
            // A read failure, including a null column in lireFournisseur, is logged and treated as
            // an empty list, so the page still draws with an empty card.
            val lues = runCatching {
                if (genre == CatalogKind.LIVE) donnees.tv.categoriesFournisseur(donnees.profile)
                else lireFournisseur(donnees.fournisseur)
            }.getOrElse {
                Erreurs.noter("telephone", "lire les catégories à organiser", it)
                emptyList()
            }
            // The rule is read in the background too, alongside the categories.
            val regleLue = store.read(donnees.fournisseur, "categories")
            cadre.surEcran {
                if (!liberee) {
                    categories = lues
                    regle = regleLue
                    dessiner()
                }
            }
        }
    }

    /** Les catégories du fournisseur, lues dans la base — en fond. */
    private fun lireFournisseur(fournisseur: String): List<CatalogCategory> {
        val sortie = mutableListOf<CatalogCategory>()
        val curseur = AppDatabase.getInstance(cadre.activity).readableDatabase
            .rawQuery(CategoriesAClasser.requete(genre), arrayOf(fournisseur))
        curseur.use {
            while (it.moveToNext()) {
                // Both columns are asserted non-null; a null throws here, inside the runCatching
                // of charger, so the whole list falls back to empty.
                sortie += CatalogCategory(it.getString(0)!!, it.getString(1)!!)
            }
        }
        return sortie
    }

    private fun dessiner() {
        val contenu = liste
        // Each redraw removes every child, the indicator included, and builds a fresh card from
        // the current rule.
        contenu.removeAllViews()
        contenu.addView(
            kit.texte(Tr.t("Gardez le doigt sur une catégorie, puis glissez-la à sa place."),
                13f, 700, kit.p.discret, 3).apply {
                setPadding(kit.dp(4), 0, kit.dp(4), kit.dp(10))
            })
        val carte = kit.carte()
        ordonnees().forEach { categorie ->
            carte.addView(ligne(categorie), kit.lp(MATCH_PARENT, WRAP_CONTENT))
        }
        contenu.addView(carte, kit.lp(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Both the displayed rows and the drop handling take their order from regle applied to
     * categories, keyed by externalId, never from the views.
     */
    private fun ordonnees(): List<CatalogCategory> =
        regle.apply(categories, { it.externalId }, true)

    /**
     * Une catégorie : un interrupteur (l'afficher ou non) ; un appui long
     * permet de la glisser à sa place.
     */
    private fun ligne(categorie: CatalogCategory): View {
        // Hidden categories are still listed, with the "Masquée" subtitle, so they can be switched
        // back on.
        val visible = categorie.externalId !in regle.hidden
        val rangee = Lignes.interrupteur(kit, categorie.name,
            if (visible) null else Tr.t("Masquée"), visible) { afficher ->
            val donnees = cadre.donnees ?: return@interrupteur
            // Switching on removes the id from hidden; switching off adds it.
            regle = regle.copy(hidden = if (afficher)
                regle.hidden - categorie.externalId else regle.hidden + categorie.externalId)
            store.save(donnees.fournisseur, "categories", regle)
            BackupCoordinator.schedule(cadre.activity)
            dessiner()
        }
        rangee.setPadding(kit.dp(14), 0, kit.dp(14), 0)
        // A long press marks this row as held; the touch listener ignores every row but the held
        // one.
        rangee.setOnLongClickListener {
            tenu = rangee
            tenuId = categorie.externalId
            rangee.alpha = 0.6f
            rangee.elevation = kit.dp(8).toFloat()
            // Le doigt est pris : la page ne doit plus défiler.
            defilement.requestDisallowInterceptTouchEvent(true)
            true
        }
        rangee.setOnTouchListener { vue, evenement ->
            if (tenu !== vue) return@setOnTouchListener false
            val contenu = vue.parent as LinearLayout
            when (evenement.actionMasked) {
                MotionEvent.ACTION_MOVE -> {
                    // centre is the finger's y in the card: the row's top plus the event's y
                    // within the row. The target is the first child whose middle lies below the
                    // finger, else the last index. Example: rows 100 px tall at tops 0, 100, 200,
                    // held row at top 0, event y 130 gives centre 130. That passes the middle of
                    // child 0 (50) and falls before the middle of child 1 (150), so the target is
                    // 1.
                    val centre = vue.top + evenement.y
                    var cible = contenu.childCount - 1
                    for (i in 0 until contenu.childCount) {
                        val enfant = contenu.getChildAt(i)
                        if (centre < enfant.top + enfant.height / 2) { cible = i; break }
                    }
                    // The view is re-added only when its index changes, not on every move event.
                    // The neighbouring rows are moved past it one at a time, so the held row
                    // itself stays attached and keeps receiving the gesture.
                    if (cible != contenu.indexOfChild(vue)) {
                        while (contenu.indexOfChild(vue) < cible) {
                            val i = contenu.indexOfChild(vue)
                            val voisin = contenu.getChildAt(i + 1)
                            contenu.removeView(voisin)
                            contenu.addView(voisin, i)
                        }
                        while (contenu.indexOfChild(vue) > cible) {
                            val i = contenu.indexOfChild(vue)
                            val voisin = contenu.getChildAt(i - 1)
                            contenu.removeView(voisin)
                            contenu.addView(voisin, i)
                        }
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    // The view's final index in the card becomes the new position; UP and CANCEL
                    // both commit it.
                    lacher(contenu.indexOfChild(vue))
                    true
                }
                else -> true
            }
        }
        return rangee
    }

    /**
     * The held row and its category id, set on long press and cleared in lacher.
     */
    private var tenu: View? = null
    private var tenuId: String? = null

    /** On relâche : la nouvelle place se mémorise d'un coup, pas à chaque pas. */
    private fun lacher(position: Int) {
        // The visual state and the scroll lock are cleared before the null checks, so a drop with
        // no data or id still ends the drag.
        val donnees = cadre.donnees
        val id = tenuId
        tenu?.alpha = 1f
        tenu?.elevation = 0f
        tenu = null
        tenuId = null
        defilement.requestDisallowInterceptTouchEvent(false)
        if (donnees == null || id == null) return
        // move receives all loaded ids, the currently displayed order, the held id and its drop
        // index, and its result replaces regle.
        regle = regle.move(categories.map { it.externalId }, ordonnees().map { it.externalId },
            id, position)
        store.save(donnees.fournisseur, "categories", regle)
        BackupCoordinator.schedule(cadre.activity)
        // The redraw rebuilds the rows from the new rule, replacing the views that were moved
        // during the drag.
        dessiner()
    }
}
