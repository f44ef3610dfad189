/*
 * Builds the shared detail page that subclasses fill in: a MarvinGabarit root holding a free-form
 * FrameLayout, title with pencil button, info chips, action buttons, an optional trailer, an actor
 * row and a similar-titles row. Subclasses place the blocks with poser and push state through the
 * montrer*, peindreEtoile and poserTitre methods; each of these remembers what it last showed and
 * returns early on identical input, so repeated refreshes rebuild nothing. Keys go through
 * handleKeyEvent: the trailer first, then Back to close the choice box, then up/down to
 * NiveauxLooping while the player is closed, and otherwise to lecteurTouche. Attaching registers
 * the focus listener; detaching removes it and calls release unless keepWhileDetached is set.
 */
package com.quavolix.app.ui.looping.fiche

import android.app.Activity
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quavolix.app.bandeannonce.CadreBandeAnnonce
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.fiche.ListeChoixFiche
import com.quavolix.app.fiche.PersonneFiche
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.fiche.TitreFiche
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.playback.ResumeStore
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.boutonsjeu.BoutonJeu
import com.quavolix.app.ui.looping.EnTeteLooping
import com.quavolix.app.ui.looping.NiveauxLooping
import com.quavolix.app.ui.looping.PageLooping
import com.quavolix.app.ui.looping.RepereZapeo
import com.quavolix.app.ui.looping.RubanLumiere
import com.quavolix.app.ui.looping.StyleLooping
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinGabarit
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.catalogue.AfficheVue
import com.quavolix.app.ui.marvin.catalogue.TravailFond
import com.quavolix.app.ui.marvin.fiche.ChoixMarvin
import com.quavolix.app.ui.marvin.fiche.RangeeFiche
import com.quavolix.app.ui.resumeEnAttente
import java.util.Locale

/**
 * Base commune de la fiche looping. Tout ce qui est identique — le fond, le titre avec son crayon, la ficelle de
 * metadonnees, les boutons d'action, la bande d'annonce, les acteurs, les similaires, le zapeo et le cycle de vie —
 * vit ici, une seule fois.
 *
 * Une sous-classe ne declare que ce qui lui est propre, et reste libre de repositionner les blocs.
 * Les actions comme [basculerFavori] vivent dans les sous-classes ;
 * elles fournissent l'etat par les [montrer*]/[poserTitre]...
 */
abstract class FicheLooping(
    val activity: Activity,
    val profile: ConnectionProfile,
    clePref: String,
    private val boutonsACote: Boolean,
    couleurAccent: Int,
    /** Ouvre la fiche d'un acteur. */
    val ouvrirActeur: (nom: String, urlPhoto: String?) -> Unit,
) : PageLooping {
    /**
     * The page never shows the menu.
     */
    override fun getAvecMenu(): Boolean = false

    /**
     * The gabarit root is the page itself, so the ribbon and header added in init are part of what
     * the host shows.
     */
    override val view: View
        get() = gabarit.view

    val v = MarvinVues(activity)
    /**
     * Built from the profile's server URL and released at the end of release().
     */
    val images = RemoteImageLoader(profile.serverUrl)
    /**
     * Runs the work handed to executer; release() stops it as the last step.
     */
    private val travail = TravailFond()
    val gabarit = MarvinGabarit(v, emptyList(), clePref, false)
    val choix = ChoixMarvin(v, gabarit)
    val reprises = ResumeStore(activity, clePref)

    /** Conteneur de la fiche, pose dans le contenu du gabarit. */
    val tout = FrameLayout(activity).apply {
        // Clipping is off so children can draw past the container's bounds.
        clipChildren = false
        clipToPadding = false
    }

    /** L'affiche du titre. */
    val affiche = AfficheVue(v, 22)

    /** Navigation haut/bas entre les [niveaux], creee a la premiere utilisation. */
    private val regleNiveaux: NiveauxLooping by lazy { NiveauxLooping(niveaux()) }

    /**
     * The letter spacing is in ems, so 0.12 widens the gap between letters by 12% of the text
     * size.
     */
    val kicker = texteLooping(v, 24, StyleLooping.texteDiscret, true, true).apply { letterSpacing = 0.12f }
    val titre = texteLooping(v, 72, StyleLooping.texte, titre = true)

    /** Bouton d'accès crayon, place juste après le vrai texte rendu du titre. */
    val crayon = BoutonJeu(activity, StyleLooping.accent(activity), false, false, false).apply {
        text = "✎"
        // Stays hidden until a subclass calls montrerCrayon(true).
        visibility = View.GONE
    }

    val pastilles = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipChildren = false
    }

    val resume = texteLooping(v, 32, StyleLooping.texteDoux, lignes = 5).apply {
        setLineSpacing(0f, 1.1f)
    }
    val dates = texteLooping(v, 24, StyleLooping.texteDiscret)
    val realisation = texteLooping(v, 26, StyleLooping.texteDiscret)

    val principal = BoutonFiche(v, "▶", true, boutonsACote)
    /**
     * Starts hidden and shows only when a subclass makes it visible.
     */
    val depuisDebut = BoutonFiche(v, "⏮", false, boutonsACote).apply { visible = false }
    val qualite = BoutonFiche(v, "▭", false, boutonsACote)
    val langue = BoutonFiche(v, "🔊", false, boutonsACote)
    val sousTitres = BoutonFiche(v, "💬", false, boutonsACote)
    val etoile = BoutonFiche(v, "☆", false, boutonsACote)

    val ligneRegarder = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        clipChildren = false
        clipToPadding = false
    }
    val boutons = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.TOP
        clipChildren = false
        clipToPadding = false
    }

    /** Les acteurs : portrait, nom et role. */
    val acteurs = RangeeActeurs(v, TextesFiche.acteurs(), images, couleurAccent)

    val similaires = RangeeFiche(v, TextesFiche.INSTANCE.dansLeMemeGenre()).apply {
        titreVue.setTextColor(StyleLooping.texte)
    }

    /**
     * The null start values ensure the first call to each show method always paints.
     * photosMontrees starts empty, so a first montrerPhotos("") does nothing.
     */
    private var etoilePleine: Boolean? = null
    private var afficheMontree: List<Any?>? = null
    private var pastillesMontrees: List<String>? = null
    private var personnesMontrees: List<PersonneFiche>? = null
    private var rangeeMontree: Pair<String, List<TitreFiche>>? = null
    private var photosMontrees: String = ""
    private var videosEssayees: List<TmdbClient.VideoTmdb>? = null
    private var resumeAttend = false

    /** Bande d'annonce inline, retenue pour tout liberer. */
    var bandeAnnonce: CadreBandeAnnonce? = null

    /**
     * Focus changes are ignored while the choice box is open or when focus leaves the window
     * (null).
     */
    private val surFocus = ViewTreeObserver.OnGlobalFocusChangeListener { _, focus ->
        if (!choix.ouvert && focus != null) focusChange(focus)
    }

    /**
     * When true, detaching the view keeps the page alive instead of releasing it.
     */
    override var keepWhileDetached = false

    /**
     * Volatile so a write from one thread is seen by the others; posted callbacks read it before
     * touching views.
     */
    @Volatile
    var released = false

    /**
     * Index 0 puts the ribbon behind every other child of the gabarit.
     */
    init {
        // ruban lumineux derriere tout le gabarit
        gabarit.view.addView(RubanLumiere(activity, RubanLumiere.avecBoucle), 0, FrameLayout.LayoutParams(-1, -1))
        // on retire les marges du contenu du gabarit.
        (gabarit.contenu.layoutParams as? LinearLayout.LayoutParams)?.apply {
            marginStart = 0
            marginEnd = 0
        }
        // The container fills the gabarit content, so the dp offsets given to poser are measured
        // from its top-left corner.
        gabarit.contenu.addView(tout, FrameLayout.LayoutParams(-1, -1))
        // l'aide du gabarit est retiree de la vue
        (gabarit.aide.view.parent as? ViewGroup)?.removeView(gabarit.aide.view)

        EnTeteLooping.poser(gabarit.view, EnTeteLooping(activity, v, null), v)

        titre.maxLines = 1
        v.ui.fitOneLine(titre)

        qualite.montrer(TextesFiche.qualite())
        langue.montrer(TextesFiche.INSTANCE.langue())
        sousTitres.montrer(TextesFiche.INSTANCE.sousTitres())
        etoile.montrer(TextesFiche.favoris())
        depuisDebut.montrer(TextesFiche.depuisLeDebut())

        ligneRegarder.addView(principal.vue, LinearLayout.LayoutParams(-2, -2))
        // Left is always consumed, so focus cannot leave Play leftward. Right is consumed only
        // when there is no trailer, so focus can then move to the trailer button.
        principal.jeu.setOnKeyListener { _, code, evt ->
            evt.action == KeyEvent.ACTION_DOWN &&
                (code == KeyEvent.KEYCODE_DPAD_LEFT ||
                    (code == KeyEvent.KEYCODE_DPAD_RIGHT && bandeAnnonce == null))
        }
        listOf(depuisDebut, qualite, langue, sousTitres, etoile).forEachIndexed { i, b ->
            boutons.addView(b.vue, LinearLayout.LayoutParams(-2, -2).apply {
                // Every button after the first gets a leading gap, which is wider in the
                // side-by-side layout.
                if (i > 0) marginStart = v.px(if (boutonsACote) 36 else 14)
            })
            // limite a gauche/droite UNIQUEMENT si la rangee n'a plus de voisin.
            b.jeu.setOnKeyListener { _, code, evt ->
                val visibles = listOf(depuisDebut, qualite, langue, sousTitres, etoile).filter { it.vue.visibility == View.VISIBLE }
                evt.action == KeyEvent.ACTION_DOWN && when (code) {
                    KeyEvent.KEYCODE_DPAD_LEFT -> visibles.firstOrNull()?.jeu == b.jeu
                    KeyEvent.KEYCODE_DPAD_RIGHT -> visibles.lastOrNull()?.jeu == b.jeu
                    else -> false
                }
            }
        }
        // switch favori
        etoile.jeu.setOnClickListener { basculerFavori() }

        gabarit.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                v.viewTreeObserver.addOnGlobalFocusChangeListener(surFocus)
            }

            override fun onViewDetachedFromWindow(v: View) {
                v.viewTreeObserver.removeOnGlobalFocusChangeListener(surFocus)
                // Detaching ends the page unless keepWhileDetached holds it.
                if (!keepWhileDetached) release()
            }
        })
    }

    /**
     * Le focus vient de changer dans le gabarit ; ignore une fois la fiche liberee. La suite propre a la
     * sous-classe vit dans [surChangementDeFocus].
     */
    private fun focusChange(focus: View) {
        // Focus events can still arrive after release; this guard drops them.
        if (released) return
        surChangementDeFocus(focus)
    }

    /** Reaction de la sous-classe a un changement de focus. */
    open fun surChangementDeFocus(focus: View) = Unit

    /** Vrai si [vue] fait partie de l'arbre de [racine]. */
    fun contient(racine: View, vue: View): Boolean {
        // Walks up the parent chain from vue, so a vue equal to racine counts as inside it.
        var courant: View? = vue
        while (courant != null) {
            if (courant === racine) return true
            courant = courant.parent as? View
        }
        return false
    }

    private fun placerCrayon() {
        // Before the first layout pass there is no text layout and nothing is moved. montrerCrayon
        // posts this call so that a layout exists by then.
        val lignePremiere = titre.layout ?: return
        val fin = lignePremiere.getLineWidth(0)
        // The pencil sits 20 units past the rendered text, but never further than 20 past the
        // view's own edge. With a text width of 300, a view width of 250 and px(20)=20, the result
        // is min(320, 270) = 270.
        crayon.translationX = minOf(fin + v.px(20), (titre.width + v.px(20)).toFloat())
    }

    fun executer(feu: () -> Unit) = travail.executer(feu)

    /** Positionne une vue dans [racine] (par defaut [tout]), marges et tailles positives converties en pixels. */
    fun poser(
        vue: View,
        gauche: Int,
        haut: Int,
        largeur: Int = -2,
        hauteur: Int = -2,
        racine: FrameLayout = tout,
    ) {
        // Positive sizes are converted to pixels; -1 (MATCH_PARENT), -2 (WRAP_CONTENT) and 0 pass
        // through unchanged. Margins are always converted.
        val l = if (largeur > 0) v.px(largeur) else largeur
        val h = if (hauteur > 0) v.px(hauteur) else hauteur
        racine.addView(
            vue,
            FrameLayout.LayoutParams(l, h).also {
                it.leftMargin = v.px(gauche)
                it.topMargin = v.px(haut)
            },
        )
    }

    /** Le kicker : les parties non nulles jointes par « · », en majuscules. */
    fun texteKicker(timecode: String, code: String?): String =
        listOf(timecode, code).filterNotNull().joinToString(" · ").uppercase(Locale.ROOT)

    /** Les pastilles d'infos ; les valeurs vides sont ignorees et une liste identique n'est pas reconstruite. */
    fun pastillesInfos(valeurs: List<String?>) {
        // Blank and null values are dropped; the ?: "" only satisfies the non-null type. Because
        // the comparison happens after filtering, [A, null] and [A, ""] count as the same chips.
        val propres = valeurs.filter { !it.isNullOrBlank() }.map { it ?: "" }
        if (propres == pastillesMontrees) return
        pastillesMontrees = propres
        pastilles.removeAllViews()
        propres.forEachIndexed { i, infos ->
            pastilles.addView(pastilleLooping(v, infos), LinearLayout.LayoutParams(-2, -2).apply {
                if (i > 0) marginStart = v.px(14)
            })
        }
    }

    /** L'affiche, redessinee seulement quand ses parametres changent. */
    fun montrerAffiche(
        url: String?,
        initiale: String,
        photo: String?,
        proteger: Boolean,
        opacite: Float?,
    ) {
        // The five arguments are compared as a list, so a change in any one of them, including
        // opacity, triggers a redraw.
        val signature = listOf(url, initiale, photo, proteger, opacite)
        if (signature == afficheMontree) return
        afficheMontree = signature
        affiche.montrer(url, initiale, photo, proteger, opacite, images)
    }

    /** Montre ou cache le bouton crayon, puis le place apres le titre. */
    fun montrerCrayon(visible: Boolean) {
        crayon.visibility = if (visible) View.VISIBLE else View.GONE
        // Posted so the title is laid out first; the callback is skipped if the page was released
        // in the meantime.
        if (visible) titre.post { if (!released) placerCrayon() }
    }

    /** L'etoile des favoris, pleine ou vide. */
    fun peindreEtoile(pleine: Boolean) {
        if (pleine == etoilePleine) return
        etoilePleine = pleine
        etoile.jeu.text = if (pleine) "★" else "☆"
        etoile.jeu.setAllume(pleine)
    }

    /** Le resume, ou son attente quand [sourceExterne] est vrai. */
    fun montrerResume(texte: String, sourceExterne: Boolean) {
        // While the text comes from an external source, the waiting state is applied only once,
        // however many calls arrive. The first call with real text clears the flag.
        if (sourceExterne) {
            if (!resumeAttend) resumeEnAttente(resume)
            resumeAttend = true
            return
        }
        resumeAttend = false
        resume.text = texte
    }

    /** Le titre garde sa place fixe, avec le bouton crayon directement a sa droite. */
    fun poserTitre(gauche: Int, haut: Int, plus: Int) {
        // The title is given plus minus 84 units of width, which leaves room for the 64-unit
        // pencil plus 20 more. For example, plus = 1000 gives a 916-unit title.
        poser(titre, gauche, haut, plus - 84)
        poser(crayon, gauche, haut + 12, 64, 64)
        // The pencil starts at the title's left edge; placerCrayon then moves it with
        // translationX.
        crayon.setOnClickListener { ouvrirCrayon() }
    }

    fun montrerPhotos(texte: String) {
        // Any text other than empty or the default photos label is cleared after 4 seconds. The
        // delayed clear runs only if the page is still live and the same text is still showing.
        if (texte == photosMontrees) return
        photosMontrees = texte
        val info = acteurs.etat
        info.text = texte
        if (texte.isEmpty() || texte == TextesFiche.photos(null)) return
        info.postDelayed({ if (!released && info.text.toString() == texte) info.text = "" }, 4_000)
    }

    /** La ligne d'acteurs ; un clic ouvre la fiche de l'acteur tant que le lecteur est ferme. */
    fun montrerActeurs(valeurs: List<PersonneFiche>) {
        if (valeurs == personnesMontrees) return
        personnesMontrees = valeurs
        // The row reports a clicked index, which maps back into valeurs. An out-of-range index or
        // an open player makes the click do nothing.
        acteurs.personnes(valeurs.map { Triple(it.nom, it.role, it.photo) }) { index ->
            valeurs.getOrNull(index)?.let { if (!lecteurOuvert()) ouvrirActeur(it.nom, it.photo) }
        }
    }

    /** La rangee des titres similaires. */
    fun montrerRangee(
        titreBloc: String,
        rangee: List<TitreFiche>,
        surClic: (Int) -> Unit,
    ) {
        val signature = Pair(titreBloc, rangee)
        if (signature == rangeeMontree) return
        rangeeMontree = signature
        similaires.titreVue.setText(titreBloc)
        // The first callback is deliberately a no-op; only clicks are forwarded.
        similaires.affiches(rangee.map { Pair(it.titre, it.image) }, images, { _ -> }) { index ->
            surClic(index)
        }
    }

    /** Pose le repere du zapeo sur les vues donnees. */
    fun poserRepere(liens: List<View>) {
        // Each call creates a new marker over the given views.
        RepereZapeo(activity, v, tout).monter(liens)
    }

    /**
     * N'affiche le bouton de bande d'annonce que si l'une des videos peut reellement jouer.
     * Une liste identique n'est pas reconstruite.
     */
    fun montrerBandeAnnonce(videos: List<TmdbClient.VideoTmdb>) {
        // Nothing happens after release, while a trailer already exists, or when the list is
        // empty.
        if (released || bandeAnnonce != null || videos.isEmpty()) return
        if (videos == videosEssayees) return
        // The list is recorded before availability is checked, so an unplayable list is not
        // retried until retirerBandeAnnonce resets it.
        videosEssayees = videos

        val bouton = BoutonFiche(v, "▶", true, boutonsACote).apply {
            montrer(TextesFiche.bandeAnnonce())
        }
        // The closing callback detaches the trailer view and clears the field, so a later list can
        // build a new one.
        val cadre = CadreBandeAnnonce(activity, videos, MarvinCouleurs.accent(activity), bouton.vue, bouton.jeu) {
            bandeAnnonce?.let { (it.vue.parent as? ViewGroup)?.removeView(it.vue) }
            bandeAnnonce = null
        }
        // When no video can play, the button built above is dropped and the row stays unchanged.
        if (!cadre.disponible) return
        bandeAnnonce = cadre
        // Consuming Right stops focus at the trailer, since it is the last item in the row.
        bouton.jeu.setOnKeyListener { _, code, evt ->
            evt.action == KeyEvent.ACTION_DOWN && code == KeyEvent.KEYCODE_DPAD_RIGHT
        }
        ligneRegarder.addView(cadre.vue, LinearLayout.LayoutParams(-2, -2).apply {
            marginStart = v.px(if (boutonsACote) 36 else 14)
        })
    }

    /** Retire et libere la bande d'annonce ; la prochaine liste de videos sera essayee a nouveau. */
    fun retirerBandeAnnonce() {
        bandeAnnonce?.let {
            it.liberer()
            (it.vue.parent as? ViewGroup)?.removeView(it.vue)
        }
        bandeAnnonce = null
        // Clearing the remembered list lets the same videos be tried again.
        videosEssayees = null
    }

    /** Premier bouton visible de la rangee du bas, ou null. */
    fun premierBoutonBas(): View? =
        listOf(depuisDebut, qualite, langue, sousTitres, etoile).firstOrNull { it.vue.visibility == View.VISIBLE }?.jeu

    /** Arrete la bande d'annonce quand l'hote passe en pause. */
    override fun onHostPause() {
        // The trailer stops before the subclass's own pause work.
        bandeAnnonce?.arreter()
        enPause()
    }

    /** Ouvre la boite de choix de [liste] depuis [origine]. */
    fun ouvrirChoix(
        liste: ListeChoixFiche?,
        origine: BoutonFiche,
        surChoisi: (Int) -> Unit,
    ) {
        liste ?: return // rien a choisir : le bouton reste inactif, sans boite vide
        choix.ouvrir(
            liste.titre,
            liste.options.map { ChoixMarvin.Option(it.titre, it.detail, it.conseille) },
            liste.choisie,
            origine.jeu,
            {},
            { surChoisi(it) },
        )
    }

    /** Place le focus initial sur Regarder apres la creation complete de la vue. */
    override fun requestInitialFocus() {
        // Posted so the request runs after the view hierarchy exists.
        principal.jeu.post { if (!released) principal.jeu.requestFocus() }
    }

    private fun toucheBandeAnnonce(event: KeyEvent): Boolean {
        // The trailer gets a key only while its own target has focus.
        val cadre = bandeAnnonce ?: return false
        return cadre.cible.isFocused && cadre.touche(event)
    }

    override fun handleKeyEvent(event: KeyEvent): Boolean {
        // The trailer check runs before the ACTION_DOWN filter, so it also sees key-up events.
        if (!lecteurOuvert() && toucheBandeAnnonce(event)) return true
        if (event.action != KeyEvent.ACTION_DOWN) return false
        // Back ferme la boite sans traverser le zapeo.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && choix.fermer()) return true
        // Haut/bas dans la fiche passent par la regle des niveaux tant que le lecteur est ferme.
        if (!lecteurOuvert()) {
            val cible = gabarit.view.findFocus()
            if (!choix.ouvert && cible != null &&
                contient(tout, cible) &&
                (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            ) {
                // Up/down inside the container is always consumed once routed, so the default
                // focus search never runs.
                regleNiveaux.touche(event, cible)
                return true
            }
            // Other keys are left for default handling while the player is closed.
            return false
        }
        return lecteurTouche(event)
    }

    override fun release() {
        // The flag is set first so that posted callbacks and focus events stop at once. Then the
        // trailer, the choice box, the subclass's resources and the images are freed, and the
        // background work stops last.
        if (released) return
        released = true
        bandeAnnonce?.liberer()
        choix.fermer()
        liberer()
        images.release()
        travail.arreter()
    }

    /** Libere ce qui appartient a la sous-classe. */
    abstract fun liberer()

    /**
     * Decides whether keys, actor clicks and trailer keys go to the page or to the player.
     */
    abstract override fun lecteurOuvert(): Boolean

    abstract fun lecteurTouche(event: KeyEvent): Boolean

    abstract fun basculerFavori()

    /** Appele au clic sur le crayon. */
    abstract fun ouvrirCrayon()

    /** Pause propre a la sous-classe. */
    abstract fun enPause()

    /**
     * Read only once, through the lazy regleNiveaux.
     */
    abstract fun niveaux(): List<NiveauxLooping.Niveau>
}
