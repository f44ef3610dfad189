/*
 * Drives a category-browsing screen: a category header, a language bar and a three-column grid
 * filled page by page as the user scrolls. Subclasses supply the data (categories, names, counts,
 * pages of cases) and the action on a tapped case. Every read runs through cadre.enFond, and its
 * result is applied through cadre.surEcran. Each load captures the current generation, and its
 * result is dropped if the page was freed or the category changed meanwhile. The view must be
 * built by creerVue before changer, lireSuite or montree touch the lateinit widgets.
 */
package com.quavolix.app.telephone.pages

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.telephone.cadre.CadreTelephone
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.PageTelephone
import com.quavolix.app.telephone.cadre.PanneauChoix
import com.quavolix.app.telephone.cadre.RegleChoix
import com.quavolix.app.telephone.pages.plus.PageRecherche
import java.io.IOException

/**
 * Page « catalogue défilant » : une barre de choix de catégorie en haut, une barre des langues,
 * une grille qui se charge par pages de 60 au fil du défilement, et l'ouverture d'un titre choisi
 * dans la grille.
 *
 * Une page de ce type dit seulement ce qu'elle vient chercher ( categories, lirePage, compter
 * ) et ce qu'elle ouvre ( ouvrir ). Tout le reste — la barre de choix, la grille qui se
 * remplit toute seule — appartient à cet écran.
 */
abstract class PageCatalogue(telephone: CadreTelephone) : PageTelephone(telephone) {

    /** Une case de la grille, déjà mise en forme : l'écran n'a plus qu'à la dessiner. */
    data class Case(
        val id: String,
        val titre: String,
        val image: String?,
        val dessous: String?,
        val progression: Float?,
        /** Petit badge en haut à gauche de la vignette. */
        val haut: String? = null
    )

    /**
     * Une page d'un total : les cases retenues, et le nombre de lignes du catalogue réellement
     * LUES. C'est Lus, et lui seul, qui fait avancer le décalage et décide de la fin de la liste.
     */
    data class Lot(val cases: List<Case>, val lus: Int)

    /**
     * Also the end-of-list test: a read that reports fewer than 60 lines read marks the category
     * as finished.
     */
    companion object {
        /** Nombre de lignes demandées au catalogue à chaque lecture de page. */
        const val TAILLE = 60
    }

    override fun getRacine() = true

    /**
     * Incremented by every changer call; background tasks compare their captured copy to it so
     * results for an older category are never shown.
     */
    private var generation = 0

    private var categorie: String? = null
    /**
     * decalage is the catalogue offset for the next read, fini stops further reads, and enLecture
     * prevents two page reads at once.
     */
    private var decalage = 0
    private var fini = false
    private var enLecture = false

    private lateinit var nom: TextView
    private lateinit var nombre: TextView
    private lateinit var message: TextView
    /**
     * Stays null until creerVue runs, which lets montree tell whether the screen was ever built.
     */
    private var grille: GridView? = null
    private val adaptateur = Adaptateur()

    private lateinit var barreLangues: BarreLangues

    /** Langue choisie dans la barre des langues. */
    @Volatile
    var langue: String? = null

    /** Vrai dès que la page est libérée : les résultats des traitements de fond sont alors ignorés. */
    @Volatile
    var liberee = false

    /**
     * Filled once by demarrer and handed to the category panel; it is empty until the first
     * background read returns.
     */
    private var elements = emptyList<RegleChoix.Element>()

    /**
     * Shared by the adapter, the item click listener and lireSuite; positions in the grid are
     * indexes into this list.
     */
    private val cases = ArrayList<Case>()

    /**
     * The three reads fail independently: categories and languages fall back to empty lists, and
     * the start category falls back to null.
     */
    private fun demarrer() {
        cadre.enFond {
            val listeCategories = runCatching { categories() }
                .onFailure { Erreurs.noter("telephone", "lire les catégories", it) }
                .getOrDefault(emptyList())
            val depart = runCatching { categorieDeDepart() }
                .onFailure { Erreurs.noter("telephone", "choisir la catégorie de départ", it) }
                .getOrNull()
            val langues = runCatching { lireLangues() }
                .onFailure { Erreurs.noter("telephone", "lire les langues du catalogue", it) }
                .getOrDefault(emptyList())

            // elements and the language bar are set before changer so the first load already sees
            // them; changer(null) runs when the start category could not be read.
            cadre.surEcran {
                if (liberee) return@surEcran
                elements = listeCategories
                barreLangues.montrer(langues, langue)
                changer(depart)
            }
        }
    }

    override fun creerVue(): View {
        val racine = kit.colonne()
        racine.setBackgroundColor(kit.p.fond)

        racine.addView(Commun.enTete(kit, titrePage, couleur, forme) { cadre.ouvrir(PageRecherche(cadre)) })

        val entete = kit.rangee().apply {
            background = kit.fond(kit.p.surface, 16f, kit.p.ligne)
            elevation = kit.dp(2).toFloat(); setPadding(kit.dp(14), 0, kit.dp(14), 0)
            isClickable = true
            addView(kit.icone(Icone.Forme.LISTE, kit.p.texte, 20f))
            addView(kit.colonne().apply {
                addView(kit.texte(Tr.t("Catégorie"), 11f, 700, kit.p.discret))
                nom = kit.texte("", 16f, 900)
                addView(nom)
            }, kit.lpMarges(0, -2, 12, pondere = 1f))
            nombre = kit.texte("", 12f, 800, kit.p.discret); addView(nombre)
            addView(kit.icone(Icone.Forme.CHEVRON_BAS, kit.p.discret, 18f).apply {
                (layoutParams as LinearLayout.LayoutParams).marginStart = kit.dp(6)
            })
            setOnClickListener { ouvrirCategories() }
        }
        racine.addView(entete, kit.lpMarges(-1, kit.dp(52), 16, 4, 16, 10))

        // Picking a language restarts the current category from offset zero, since lirePage sees
        // the new langue.
        barreLangues = BarreLangues(kit) { quelle -> langue = quelle; changer(categorie) }
        racine.addView(barreLangues.vue, kit.lpMarges(-1, -2, bas = 10))

        val zone = FrameLayout(kit.context)
        grille = GridView(kit.context).apply {
            numColumns = 3
            horizontalSpacing = kit.dp(10); verticalSpacing = kit.dp(14)
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            setPadding(kit.dp(16), 0, kit.dp(16), kit.dp(12)); clipToPadding = false
            selector = ColorDrawable(Color.TRANSPARENT)
            adapter = adaptateur
            // getOrNull ignores a tap on a position no longer in cases after a reset.
            setOnItemClickListener { _, _, position, _ -> cases.getOrNull(position)?.let { ouvrir(it) } }
            setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(vue: AbsListView, etat: Int) {}
                override fun onScroll(vue: AbsListView, premier: Int, visibles: Int, total: Int) {
                    // Fires when the visible end is within nine items of the end, e.g. total 60,
                    // premier 45, visibles 6 gives 51 >= 51; repeated scroll events are absorbed
                    // by the guards in lireSuite.
                    if (total > 0 && premier + visibles >= total - 9) lireSuite()
                }
            })
        }
        zone.addView(grille, FrameLayout.LayoutParams(-1, -1))
        // The message sits over the grid at the top of the zone and is hidden once cases arrive.
        message = Commun.vide(kit, Tr.t("Chargement…")).also { zone.addView(it, FrameLayout.LayoutParams(-1, -2, Gravity.TOP)) }
        racine.addView(zone, kit.lp(-1, 0, 1f))

        // Called last because its screen callback uses barreLangues, nom, nombre and message,
        // which must already exist.
        demarrer()
        return racine
    }

    override fun montree() {
        // Coming back to the page reloads the current category from its first page.
        if (grille != null) changer(categorie)
    }

    /**
     * Only sets the flag; the checks in the screen callbacks then discard pending results.
     */
    override fun liberer() { liberee = true }

    /** Les langues du catalogue, pour la barre des langues. Vide par défaut. */
    @Throws(IOException::class)
    open fun lireLangues(): List<String> = emptyList()

    /** Vrai si la barre des langues doit s'afficher pour la catégorie [id]. */
    open fun parLangue(id: String?): Boolean = false

    /** La catégorie où l'on se place au lancement. */
    @Throws(IOException::class)
    abstract fun categorieDeDepart(): String?

    /** Les catégories, dans l'ordre du panneau de choix. */
    @Throws(IOException::class)
    abstract fun categories(): List<RegleChoix.Element>

    /** Le nom affiché d'une catégorie. */
    @Throws(IOException::class)
    abstract fun nomCategorie(id: String?): String

    /** Quelques catégories à portée de main dans le panneau de choix. */
    abstract fun raccourcis(): List<RegleChoix.Element>

    /** Le total à afficher à côté du nom de la catégorie, et le format qui l'accompagne. */
    @Throws(IOException::class)
    abstract fun compter(id: String?): Int
    abstract val unite: String

    /** Une page de cases, déjà prêtes à être dessinées. */
    abstract fun lirePage(categorie: String?, decalage: Int, taille: Int): Lot

    /** Le titre, l'icône et la couleur de l'en-tête de la page. */
    abstract val titrePage: String
    abstract val forme: Icone.Forme
    abstract val couleur: Int

    /** On ouvre le titre choisi dans la grille. */
    abstract fun ouvrir(case: Case)

    /**
     * Resets all paging state before loading; enLecture is cleared so a new read can start even
     * while an older one is still running, whose result the generation check will drop.
     */
    fun changer(categorie: String?) {
        this.categorie = categorie; generation++
        cases.clear(); decalage = 0; fini = false; enLecture = false
        adaptateur.notifyDataSetChanged()
        barreLangues.afficher(parLangue(categorie))
        nombre.text = ""
        message.text = Tr.t("Chargement…"); message.visibility = View.VISIBLE

        val g = generation
        cadre.enFond {
            val nomCat = runCatching { nomCategorie(categorie) }
                .onFailure { Erreurs.noter("telephone", "lire le nom de la catégorie", it) }
                .getOrDefault("")
            // The name and the count are posted separately, so the name appears without waiting
            // for compter.
            cadre.surEcran { if (!liberee && g == generation) nom.text = nomCat }
            // Le total part dans son coin, sans rien bloquer : la grille se remplit dès qu'elle est prête.
            val compte = runCatching { compter(categorie) }
                .onFailure { Erreurs.noter("telephone", "compter les titres", it) }
                .getOrDefault(0)
            // A failed count shows as zero, formatted with the subclass's unite pattern.
            cadre.surEcran { if (!liberee && g == generation) nombre.text = Tr.f(unite, compte) }
        }
        lireSuite()
    }

    private fun lireSuite() {
        // A read is skipped while another is running, after the last page, or once the page is
        // freed.
        if (enLecture || fini || liberee) return
        // Category, offset and generation are captured now so the background read and its check
        // use the values of this request.
        enLecture = true; val g = generation; val id = categorie; val depuis = decalage
        cadre.enFond {
            val lot = runCatching { lirePage(id, depuis, TAILLE) }
                .onFailure { Erreurs.noter("telephone", "lire une page du catalogue", it) }
                .getOrNull()
            cadre.surEcran {
                // On a stale result enLecture is left as is, because changer already reset it for
                // the new category.
                if (liberee || g != generation) return@surEcran
                enLecture = false
                if (lot == null) return@surEcran
                // e.g. offset 60 and lus 42 give offset 102 and finish the list; lus 60 keeps it
                // open for another read at 120.
                decalage += lot.lus
                // Lus < taille : le catalogue n'avait plus rien, PAS forcément la taille demandée.
                if (lot.lus < TAILLE) fini = true
                // Cases may be fewer than lus when some lines are not kept, so the offset follows
                // lus, not cases.size.
                cases.addAll(lot.cases)
                adaptateur.notifyDataSetChanged()
                // The empty message appears only when no case at all has been collected so far.
                message.visibility = if (cases.isEmpty()) View.VISIBLE else View.GONE
                if (cases.isEmpty() && fini) message.text = Tr.t("Aucun titre dans cette catégorie")
                if (cases.isEmpty() && !fini) lireSuite()
            }
        }
    }

    private fun ouvrirCategories() {
        // The category that changer reloads is the value RegleChoix.apresFermeture returns from
        // the current category and the choice.
        PanneauChoix(cadre, Tr.t("Catégories"), raccourcis(), elements, categorie) { choisi -> changer(RegleChoix.apresFermeture(categorie, choisi)) }.ouvrir()
    }

    /** Remplit la grille avec les cases lues : vignette, badge, progression, titre et ligne du dessous. */
    inner class Adaptateur : BaseAdapter() {
        /**
         * Reads cases directly, so every change to that list must be followed by
         * notifyDataSetChanged, as changer and lireSuite do.
         */
        override fun getCount() = cases.size
        override fun getItem(position: Int): Any = cases[position]
        override fun getItemId(position: Int) = position.toLong()

        /**
         * Builds a new column for each call from the case at that position: poster, optional badge
         * and progress overlay, title, then the subtitle if not blank.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val case = cases[position]
            // Removes the 16dp side paddings and two 10dp column gaps, then splits by three; e.g.
            // 1080px at 3px per dp gives (1080 − 96 − 60) / 3 = 308.
            val largeur = ((parent?.width ?: 0) - kit.dp(32) - kit.dp(20)) / 3
            return kit.colonne().apply {
                val vignette = Commun.affiche(kit, cadre, case.titre, case.image).apply { elevation = kit.dp(3).toFloat() }
                case.haut?.let { h -> vignette.addView(kit.texte(h, 11f, 900, Color.WHITE).apply { background = kit.fond(Color.argb(200, 10, 10, 13), 8f); setPadding(kit.dp(6), kit.dp(3), kit.dp(6), kit.dp(3)) }, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.START).apply { setMargins(kit.dp(6), kit.dp(6), 0, 0) }) }
                case.progression?.let { vignette.addView(Commun.progressionAffiche(kit, it)) }
                // The poster height is 1.5 times the column width (308 gives 462); 160dp is used
                // when the parent has no width yet.
                addView(vignette, kit.lp(-1, if (largeur > 0) largeur * 3 / 2 else kit.dp(160)))
                addView(kit.texte(case.titre, 12f, 800).apply { setPadding(0, kit.dp(5), 0, 0) })
                if (!case.dessous.isNullOrBlank()) addView(kit.texte(case.dessous, 11f, 600, kit.p.discret))
            }
        }
    }
}
