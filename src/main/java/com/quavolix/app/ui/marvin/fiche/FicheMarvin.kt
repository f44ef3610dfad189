/*
 * Builds a title detail page for remote-driven navigation, all inside a vertical scroll view
 * placed in the gabarit's content. The header holds title, info, dates, summary and director;
 * below it come the main watch button with an optional trailer, a row of option buttons ending
 * with the favourite star, then a cast row and a same-genre row. Subclasses push data through the
 * dessiner* methods, which skip repeat values, and supply the navigable rows through rangees().
 * Key listeners and descendreDepuis/monterDepuis move focus between these rows. A global focus
 * listener, registered only while attached, dims passed rows and scrolls to the focused one, and
 * release() tears everything down once.
 */
package com.quavolix.app.ui.marvin.fiche

import android.app.Activity
import android.graphics.Rect
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.bandeannonce.CadreBandeAnnonce
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.fiche.BoutonFiche
import com.quavolix.app.fiche.ListeChoixFiche
import com.quavolix.app.fiche.OutilsFiche
import com.quavolix.app.fiche.PersonneFiche
import com.quavolix.app.fiche.TextesFiche
import com.quavolix.app.fiche.TitreFiche
import com.quavolix.app.i18n.Tr
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.resumeEnAttente
import com.quavolix.app.ui.marvin.IconeMarvin
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinGabarit
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.PageMarvin
import com.quavolix.app.ui.marvin.catalogue.AfficheVue
import com.quavolix.app.ui.marvin.catalogue.TravailFond

/**
 * Fiche détail Marvin : en-tête, actions, distribution et « dans le même genre ».
 */
abstract class FicheMarvin(
    val activity: Activity,
    val profile: ConnectionProfile,
    val rubriqueTexte: String,
    tailleAffiche: Int,
    val ouvrirActeur: (String, String?) -> Unit,
) : PageMarvin {
 val v = MarvinVues(activity)
 val fournisseur = OutilsFiche.INSTANCE.fournisseur(profile)
 val images = RemoteImageLoader(profile.serverUrl)
 private val worker = TravailFond()
 /**
  * The breadcrumb starts with the loading text as its last item; fil() later replaces only that
  * third item.
  */
 val gabarit = MarvinGabarit(v, listOf(Tr.t("Accueil"), rubriqueTexte, TextesFiche.chargement()), fournisseur)
 /**
  * While this chooser is open, the global focus listener ignores focus changes, so rows are not
  * dimmed or scrolled behind it.
  */
 val choix = ChoixMarvin(v, gabarit)

 private val defile = ScrollView(activity).apply {
 isVerticalScrollBarEnabled = false
 clipChildren = false
 clipToPadding = false
 isSmoothScrollingEnabled = true
 // Élargit la zone de dessin horizontalement pour ne pas rogner les éléments agrandis au focus.
 addOnLayoutChangeListener { vue, gauche, haut, droite, bas, _, _, _, _ ->
 val largeur = droite - gauche
 // The clip spans from minus one width to twice the width, so a 1000-wide view gets Rect(-1000, 0,
 // 2000, height). Children scaled up on focus can then spill sideways while vertical clipping
 // stays at the view's own height.
 vue.clipBounds = Rect(-largeur, 0, largeur * 2, bas - haut)
 }
 }
 /**
  * Stacks the header block, the cast row and the same-genre row; the 60 bottom padding leaves room
  * under the last row when scrolled to the end.
  */
 val colonne = LinearLayout(activity).apply {
 orientation = LinearLayout.VERTICAL
 clipChildren = false
 clipToPadding = false
 setPadding(0, v.px(10), 0, v.px(60))
 }
 /**
  * Overlays the header text and the poster; the header's end margin of tailleAffiche + 60 keeps
  * text from running under the poster.
  */
 private val pile = FrameLayout(activity).apply { clipChildren = false; clipToPadding = false }

 val haut = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; clipChildren = false; clipToPadding = false }

 val titre = v.texte(88, MarvinCouleurs.texte, true, lignes = 2)
 /**
  * Edit button next to the title, hidden until montrerCrayon(true); it is the upward focus target
  * from the main button and the trailer.
  */
 val crayon = FrameLayout(activity)
  val infos = v.texte(30, MarvinCouleurs.texteDoux, lignes = 2)
  val puces = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
  val dates = v.texte(24, MarvinCouleurs.texteGris, lignes = 2)

  val resume = v.texte(28, MarvinCouleurs.texteDoux, lignes = 4).apply { setLineSpacing(0f, 1.2f) }

  val realisateur = v.texte(24, MarvinCouleurs.texteGris)

  val ligneRegarder = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; clipChildren = false; clipToPadding = false }

  val boutons = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; clipChildren = false; clipToPadding = false }

  /**
   * Main action button, whose text comes from dessinerBouton; it takes the initial focus and is
   * the fallback target when moving up.
   */
  val principal = LinearLayout(activity)
 val principalTexte = v.texte(32, MarvinCouleurs.texte, true).apply { maxWidth = v.px(480) }
 val principalSous = v.texte(19, MarvinCouleurs.texteGris, true).apply { maxWidth = v.px(480) }
 private val principalIcone = IconeMarvin(activity, IconeMarvin.Forme.LECTURE, MarvinCouleurs.texte)
 val depuisDebut = LinearLayout(activity)
 /**
  * Only the view of each returned button is used here, as the view added to the buttons row.
  */
 val qualite = ChoixMarvin.bouton(v, TextesFiche.qualite())
 val langue = ChoixMarvin.bouton(v, TextesFiche.INSTANCE.langue())
 val sousTitres = ChoixMarvin.bouton(v, TextesFiche.INSTANCE.sousTitres())
 val etoile = FrameLayout(activity)
 val affiche = AfficheVue(v, rayon = 22)

 val acteurs = RangeeFiche(v, TextesFiche.acteurs())
 val memeGenre = RangeeFiche(v, TextesFiche.INSTANCE.dansLeMemeGenre())

 /**
  * A fresh button is built on every montrerBandeAnnonce call; it is styled like principal, scales
  * 1.07 on focus and swaps its icon colour on hover.
  */
 private fun boutonBandeAnnonce(): LinearLayout {
 val icone = IconeMarvin(activity, IconeMarvin.Forme.LECTURE, MarvinCouleurs.texte)
 val texte = v.texte(32, MarvinCouleurs.texte, true).apply { text = TextesFiche.bandeAnnonce() }
 val contenu = LinearLayout(activity).apply {
 orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
 setPadding(v.px(32), v.px(14), v.px(32), v.px(14))
 addView(icone, LinearLayout.LayoutParams(v.px(30), v.px(30)))
 addView(texte, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
 .apply { marginStart = v.px(20) })
 }
 v.caseChoix(contenu, rayon = 18, { MarvinCouleurs.caseHaute }, listOf(texte to { MarvinCouleurs.texte }),
 agrandissement = 1.07f) { survol -> icone.setCouleur(if (survol) MarvinCouleurs.choixTexte else MarvinCouleurs.texte) }
 return contenu
 }

 /**
  * Null focus targets are ignored; every other focus move while the chooser is closed dims and
  * scrolls through focusChange.
  */
 private val surFocus = ViewTreeObserver.OnGlobalFocusChangeListener { _, neuf ->
 if (!choix.ouvert && neuf != null) focusChange(neuf)
 }
 /**
  * construireBoutons fills ligneRegarder and boutons and sets key listeners only on the boutons
  * children present at that moment, so a view added to boutons later would get no up/down
  * handling.
  */
 init {
 haut.addView(ligneTitre(), LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))

 haut.addView(LinearLayout(activity).apply {
 orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
   addView(infos, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
   addView(puces, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
  .apply { marginStart = v.px(16) })
 }, marge(12))
 haut.addView(LinearLayout(activity).apply {
 orientation = LinearLayout.HORIZONTAL
 gravity = Gravity.CENTER_VERTICAL
 addView(IconeMarvin(activity, IconeMarvin.Forme.CALENDRIER, MarvinCouleurs.texteGris),
 LinearLayout.LayoutParams(v.px(26), v.px(26)))
 addView(dates, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
 ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = v.px(12) })
 }, marge(14))
 haut.addView(resume, marge(20))

 haut.addView(realisateur, marge(16))

 construireBoutons()
 // The row is 104 high, leaving room for the 92-high main and trailer buttons when they scale up
 // on focus.
 haut.addView(ligneRegarder, LinearLayout.LayoutParams(-1, v.px(104)).apply { topMargin = v.px(22) })
 haut.addView(boutons, LinearLayout.LayoutParams(-1, v.px(84)).apply { topMargin = v.px(8) })

 pile.addView(haut, FrameLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT)
 .apply { marginEnd = v.px(tailleAffiche + 60) })
 // The poster is 3/2 as tall as it is wide, so tailleAffiche 300 gives px(300) by px(450), pinned
 // top-end and raised by 10.
 pile.addView(affiche, FrameLayout.LayoutParams(v.px(tailleAffiche), v.px(tailleAffiche * 3 / 2),
 Gravity.TOP or Gravity.END).apply { topMargin = v.px(-10) })
 colonne.addView(pile)
 colonne.addView(acteurs.view, marge(40))
 colonne.addView(memeGenre.view, marge(36))
 defile.addView(colonne, ViewGroup.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT))
 gabarit.contenu.addView(defile, FrameLayout.LayoutParams(-1, -1))
 // Both rows hand vertical key moves to vertical(), so leaving a row jumps to the next or previous
 // visible row.
 for (fiche in listOf(acteurs, memeGenre)) {
   fiche.surVertical = { sens -> vertical(fiche.view, sens) }
 }
 // Ties the focus listener's lifetime to the window; on detach the page is released unless
 // keepWhileDetached asks to keep it for a later return.
 gabarit.view.addOnAttachStateChangeListener(object : android.view.View.OnAttachStateChangeListener {
 override fun onViewAttachedToWindow(vue: android.view.View) =
 vue.viewTreeObserver.addOnGlobalFocusChangeListener(surFocus)
 override fun onViewDetachedFromWindow(vue: android.view.View) {
 vue.viewTreeObserver.removeOnGlobalFocusChangeListener(surFocus)
 if (!keepWhileDetached) release()
 }
 })
 }

 /**
  * Stops trailer playback before the subclass's own pause handling.
  */
 override fun onHostPause() { bandeAnnonce?.arreter(); enPause() }

 var bandeAnnonce: CadreBandeAnnonce? = null
  override var keepWhileDetached: Boolean = false
  @Volatile var released: Boolean = false
  /**
   * Null forces the first peindreEtoile call to build the icon.
   */
  private var etoilePleine: Boolean? = null
  private var videosDessinees: List<TmdbClient.VideoTmdb>? = null
 private var photosDessinees: String? = null
  /**
   * Ensures the waiting placeholder is started only once per loading period rather than on every
   * progress call.
   */
  private var resumeAttendu = false
  private var personnesDessinees: List<PersonneFiche>? = null
  private var rangeeDessinee: List<TitreFiche>? = null

 abstract override fun lecteurOuvert(): Boolean

 /**
  * A null subtitle hides the second line entirely (GONE), so the button shrinks to one line of
  * text.
  */
 internal fun dessinerBouton(fiche: BoutonFiche) {
 principalTexte.text = fiche.texte
 principalSous.text = fiche.sousTexte.orEmpty()
 principalSous.visibility = if (fiche.sousTexte != null) android.view.View.VISIBLE else android.view.View.GONE
 }

 /**
  * While loading, only the first call starts resumeEnAttente. The final call resets the flag and
  * sets the text, so the next load shows the placeholder again.
  */
 fun dessinerResume(texte: String, enCours: Boolean) {
 if (enCours) { if (!resumeAttendu) { resumeAttendu = true; resumeEnAttente(resume) } }
 else { resumeAttendu = false; resume.text = texte }
 }

 /**
  * Empty lists and a list equal to the last one are ignored. The list is remembered even when
  * montrerBandeAnnonce then adds nothing.
  */
 fun dessinerVideos(videos: List<TmdbClient.VideoTmdb>) {
 if (videos.isNotEmpty() && videos != videosDessinees) {
 videosDessinees = videos
 montrerBandeAnnonce(videos)
 }
 }

 /**
  * At most one trailer exists at a time. The callback given to CadreBandeAnnonce removes its view
  * and clears the field, and if cadre.disponible is false nothing is kept or added.
  */
 fun montrerBandeAnnonce(videos: List<TmdbClient.VideoTmdb>) {
 if (released || bandeAnnonce != null) return

 val bouton = boutonBandeAnnonce()
 val cadre = CadreBandeAnnonce(activity, videos, MarvinCouleurs.accent(activity), bouton, bouton) {
 bandeAnnonce?.let { (it.vue.parent as? android.view.ViewGroup)?.removeView(it.vue) }
 bandeAnnonce = null
 }
 if (!cadre.disponible) return
 bandeAnnonce = cadre
 ligneRegarder.addView(cadre.vue,
 LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(92)).apply { marginStart = v.px(24) })
 }

 /**
  * Clearing videosDessinees lets the same video list show a trailer again on a later
  * dessinerVideos call.
  */
 fun retirerBandeAnnonce() {
 bandeAnnonce?.let { it.liberer(); (it.vue.parent as? android.view.ViewGroup)?.removeView(it.vue) }
 bandeAnnonce = null
 videosDessinees = null
 }

 /**
  * Acts only when the trailer's cible has focus. The frame gets the event first; otherwise up goes
  * to the edit button, and down goes to the first visible button or, failing that, the first
  * navigable row.
  */
 private fun toucheBandeAnnonce(event: KeyEvent): Boolean {
 val cadre = bandeAnnonce ?: return false
 if (!cadre.cible.isFocused) return false

 if (cadre.touche(event)) return true
 if (event.action != KeyEvent.ACTION_DOWN) return false
 return when (event.keyCode) {
 KeyEvent.KEYCODE_DPAD_UP -> monterAuCrayon()
 KeyEvent.KEYCODE_DPAD_DOWN -> {
 val premier = premierBoutonBas()
 if (premier != null) { premier.requestFocus(); true } else descendreDepuis(null)
 }
 else -> false
 }
 }

 /**
  * Status text shown in the cast row. Any non-empty text other than TextesFiche.photos(null)
  * clears itself after 4 s, but only if it is still the same text and the page was not released.
  */
 fun dessinerPhotos(texte: String) {
 if (texte == photosDessinees) return
 photosDessinees = texte
 val etat = acteurs.etat
 etat.text = texte
 if (texte.isNotEmpty() && texte != TextesFiche.photos(null)) {
 etat.postDelayed({ if (!released && etat.text.toString() == texte) etat.text = "" }, 4_000)
 }
 }

 /**
  * A click index is mapped back to the list given here; clicks are ignored while the player is
  * open.
  */
 fun dessinerPersonnes(personnes: List<PersonneFiche>) {
 if (personnes == personnesDessinees) return
 personnesDessinees = personnes
 acteurs.personnes(personnes.map { Triple(it.nom, it.role, it.photo) }, images, {}) { rang ->
 personnes.getOrNull(rang)?.let { if (!lecteurOuvert()) ouvrirActeur(it.nom, it.photo) }
 }
 }

 /**
  * The row title is updated on every call, even when the titles are unchanged and the row is not
  * rebuilt; gf receives the clicked index.
  */
 fun dessinerRangee(titre: String, titres: List<TitreFiche>, gf: (Int) -> Unit) {
 memeGenre.titreVue.text = titre
 if (titres == rangeeDessinee) return
 rangeeDessinee = titres
 memeGenre.affiches(titres.map { Pair(it.titre, it.image) }, images, {}) { gf(it) }
 }

 /**
  * Runs the task on the background worker, which release() stops.
  */
 fun executer(tache: () -> Unit) {
 worker.executer(tache)
 }

 fun fil(texte: String) {
 gabarit.fil(listOf(Tr.t("Accueil"), rubriqueTexte, texte))
 }

 /**
  * Passes the current choice and a help callback that calls aide on the originating view.
  */
 fun ouvrirChoix(liste: ListeChoixFiche, vue: android.view.View, gf: (Int) -> Unit) {
 choix.ouvrir(liste.titre, liste.options.map { ChoixMarvin.Option(it.titre, it.detail, it.conseille) },
 liste.choisie, vue, { aide(vue) }, gf)
 }

 abstract fun aide(vue: android.view.View)

 abstract fun basculerFavori()

 abstract fun ouvrirCrayon()

 abstract fun favori(): Boolean

 /**
  * Each pair is a row view and a function returning its focus target or null; the list order
  * defines up/down navigation and the dimming order.
  */
 abstract fun rangees(): List<Pair<android.view.View, () -> android.view.View?>>

 abstract fun lecteurTouche(event: KeyEvent): Boolean

 abstract fun enPause()

 abstract fun liberer()

 /**
  * The trailer sees keys first unless the player is open. Only key-down events continue from
  * there: BACK closes an open chooser, and with the player open all keys go to lecteurTouche.
  * Returning false leaves default focus search to the system.
  */
 override fun handleKeyEvent(event: KeyEvent): Boolean {
 if (!lecteurOuvert() && toucheBandeAnnonce(event)) return true
 if (event.action != KeyEvent.ACTION_DOWN) return false
 if (event.keyCode == KeyEvent.KEYCODE_BACK && choix.fermer()) return true
 if (lecteurOuvert()) return lecteurTouche(event)
 return false
 }

 /**
  * Because depuisDebut is GONE by default, this is usually the quality button unless the subclass
  * shows it.
  */
 fun premierBoutonBas(): android.view.View? =
 (0 until boutons.childCount).map { boutons.getChildAt(it) }
 .firstOrNull { it.visibility == android.view.View.VISIBLE && it.isFocusable }

 /**
  * Posted so focus is requested after layout, and skipped if the page has already been released.
  */
 override fun requestInitialFocus() { principal.post { if (!released) principal.requestFocus() } }

 private fun ligneTitre(): LinearLayout {
 val rangee = LinearLayout(activity).apply {
 orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
 clipChildren = false; clipToPadding = false
 }
 rangee.addView(titre, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
 ViewGroup.LayoutParams.WRAP_CONTENT))
 val icone = v.texte(34, MarvinCouleurs.texte, true).apply {
 text = "✎"
 gravity = Gravity.CENTER
 }
 crayon.addView(icone, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
 ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
 v.caseChoix(crayon, rayon = 14, { MarvinCouleurs.caseHaute }, listOf(icone to { MarvinCouleurs.texte }))
 crayon.visibility = android.view.View.GONE
 crayon.setOnClickListener { ouvrirCrayon() }
 // Down goes to the main button; up is consumed so focus cannot leave the page upward from here.
 crayon.setOnKeyListener { _, code, event ->
 if (event.action != KeyEvent.ACTION_DOWN) false
 else when (code) {
 KeyEvent.KEYCODE_DPAD_DOWN -> { principal.requestFocus(); true }
 KeyEvent.KEYCODE_DPAD_UP -> true
 else -> false
 }
 }
 // The edit button is fixed at 64 by 64 beside the title.
 rangee.addView(crayon, LinearLayout.LayoutParams(v.px(64), v.px(64))
 .apply { marginStart = v.px(20) })

 // Caps the title at the row width minus px(100); for example, a row 1200 wide gives 1200 -
 // px(100). The layout request is posted because this runs during layout, and it happens only when
 // the cap changes, which avoids relayout loops.
 rangee.addOnLayoutChangeListener { _, gauche, _, droite, _, _, _, _, _ ->
 val cible = droite - gauche - v.px(100)
 if (cible > 0 && titre.maxWidth != cible) {
 titre.maxWidth = cible
 titre.post { titre.requestLayout() }
 }
 }
 return rangee
 }

 private fun construireBoutons() {

 val texteAction = LinearLayout(activity).apply {
 orientation = LinearLayout.VERTICAL
 addView(principalTexte)
 addView(principalSous)
 }
 principal.orientation = LinearLayout.HORIZONTAL
 principal.gravity = Gravity.CENTER_VERTICAL
 principal.setPadding(v.px(32), v.px(14), v.px(32), v.px(14))
 principal.addView(principalIcone, LinearLayout.LayoutParams(v.px(30), v.px(30)))
 principal.addView(texteAction, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
 ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = v.px(20) })
 v.caseChoix(principal, rayon = 18, { MarvinCouleurs.caseHaute }, listOf(
 principalTexte to { MarvinCouleurs.texte },
 principalSous to { MarvinCouleurs.texteGris },
 ), agrandissement = 1.07f, quandSurvol = { survol ->
 principalIcone.setCouleur(if (survol) MarvinCouleurs.choixTexte else MarvinCouleurs.texte)
 })

 val icone = IconeMarvin(activity, IconeMarvin.Forme.REVOIR, MarvinCouleurs.texte)
 val texteDebut = v.texte(24, MarvinCouleurs.texte, true).apply { text = TextesFiche.depuisLeDebut() }
 depuisDebut.orientation = LinearLayout.HORIZONTAL
 depuisDebut.gravity = Gravity.CENTER_VERTICAL
 depuisDebut.setPadding(v.px(22), 0, v.px(24), 0)
 depuisDebut.addView(icone, LinearLayout.LayoutParams(v.px(26), v.px(26)))
 depuisDebut.addView(texteDebut, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
 ViewGroup.LayoutParams.WRAP_CONTENT).apply { marginStart = v.px(12) })
 depuisDebut.visibility = android.view.View.GONE
 v.caseChoix(depuisDebut, rayon = 14, { MarvinCouleurs.caseHaute }, listOf(texteDebut to { MarvinCouleurs.texte }),
 quandSurvol = { survol -> icone.setCouleur(if (survol) MarvinCouleurs.choixTexte else MarvinCouleurs.texte) })

 // Focus changes repaint the star so its colour follows hover and favourite state.
 v.caseChoix(etoile, rayon = 14, { MarvinCouleurs.caseHaute }, quandSurvol = { peindreEtoile() })
 etoile.setOnClickListener { basculerFavori() }

 ligneRegarder.addView(principal, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(92)))
 boutons.addView(depuisDebut, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(72))
 .apply { marginEnd = v.px(12) })
 for (bouton in listOf(qualite.vue, langue.vue, sousTitres.vue)) {
 boutons.addView(bouton, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, v.px(72))
 .apply { marginEnd = v.px(12) })
 }
 boutons.addView(etoile, LinearLayout.LayoutParams(v.px(72), v.px(72)))

 // Up goes to the edit button; down goes to the first visible option button, or to the first
 // navigable row when none is visible.
 principal.setOnKeyListener { _, code, event ->
 if (event.action != KeyEvent.ACTION_DOWN) false
 else when (code) {
 KeyEvent.KEYCODE_DPAD_UP -> monterAuCrayon()
 KeyEvent.KEYCODE_DPAD_DOWN -> premierBoutonBas()?.run { requestFocus(); true }
 ?: descendreDepuis(null)
 else -> false
 }
 }

 // Every option button sends up back to the main button and down to the first navigable row; left
 // and right keep default handling.
 for (i in 0 until boutons.childCount) {
 boutons.getChildAt(i).setOnKeyListener { _, code, event ->
 if (event.action != KeyEvent.ACTION_DOWN) false
 else when (code) {
 KeyEvent.KEYCODE_DPAD_UP -> { principal.requestFocus(); true }
 KeyEvent.KEYCODE_DPAD_DOWN -> descendreDepuis(null)
 else -> false
 }
 }
 }
 }

 /**
  * The key is always consumed, so with the edit button hidden, focus simply stays put.
  */
 private fun monterAuCrayon(): Boolean {
 if (crayon.visibility == android.view.View.VISIBLE) crayon.requestFocus()
 return true
 }

 fun montrerCrayon(visible: Boolean) {
 val cible = if (visible) android.view.View.VISIBLE else android.view.View.GONE
 // Visibility is set only on an actual change, avoiding needless relayouts.
 if (crayon.visibility != cible) crayon.visibility = cible
 }

 /**
  * The icon is rebuilt only when the favourite state flips or the frame is empty. Colour
  * precedence is focus highlight, then accent when filled, then plain text.
  */
 fun peindreEtoile() {
 val pleine = favori()
 val survol = etoile.isFocused
 if (etoilePleine != pleine || etoile.childCount == 0) {
 etoile.removeAllViews()
 etoile.addView(IconeMarvin(activity,
 if (pleine) IconeMarvin.Forme.ETOILE_PLEINE else IconeMarvin.Forme.ETOILE,
 MarvinCouleurs.texte), FrameLayout.LayoutParams(v.px(32), v.px(32), Gravity.CENTER))
 etoilePleine = pleine
 }
 (etoile.getChildAt(0) as? IconeMarvin)?.setCouleur(when {
 survol -> MarvinCouleurs.choixTexte
 pleine -> MarvinCouleurs.accent(activity)
 else -> MarvinCouleurs.texte
 })
 }

 /**
  * With a null or unknown view the search starts at the first visible row; otherwise it starts
  * after that view's row. For visible rows [B, C], starting from B focuses C if C yields a target.
  * With none left it still returns true, keeping focus.
  */
 fun descendreDepuis(vue: android.view.View?): Boolean {
 val suivie = rangees().filter { it.first.visibility == android.view.View.VISIBLE }
 val apres = vue?.let { deja -> suivie.indexOfFirst { it.first === deja } } ?: -1
 val cible = suivie.drop(apres + 1).firstOrNull { it.second() != null } ?: return true
 cible.second()?.requestFocus()
 return true
 }

 /**
  * Searches backwards for the nearest earlier visible row with a target. An unknown view, or the
  * first row, falls back to the first visible option button, then the main button.
  */
 fun monterDepuis(vue: android.view.View): Boolean {
 val suivie = rangees().filter { it.first.visibility == android.view.View.VISIBLE }
 val avant = suivie.indexOfFirst { it.first === vue }.let { if (it >= 0) it else 0 }
 val audessus = suivie.take(avant).lastOrNull { it.second() != null }
 (audessus?.second?.invoke() ?: premierBoutonBas() ?: principal).requestFocus()
 return true
 }

 fun vertical(vue: android.view.View, sens: Int): Boolean =
 if (sens > 0) descendreDepuis(vue) else monterDepuis(vue)

 /**
  * Finds the row holding the new focus and dims earlier rows to 0.45; the header dims whenever any
  * row holds focus. It then scrolls to that row's top minus px(20), clamped at 0, or to the top
  * when focus is in the header.
  */
 private fun focusChange(neuf: android.view.View) {
 if (released) return
 val files = rangees().map { it.first }
 val courante = files.firstOrNull { contient(it, neuf) }
 val passees = if (courante != null) rangees().map { it.first }.takeWhile { it !== courante } else emptyList()
 for (rangee in rangees()) {
   rangee.first.alpha = if (rangee.first in passees) 0.45f else 1f
 }
 haut.alpha = if (courante != null) 0.45f else 1f
 val cible = courante?.top?.minus(v.px(20))?.coerceAtLeast(0) ?: 0
 defile.post { if (!released) defile.smoothScrollTo(0, cible) }
 aide(neuf)
 }

 /**
  * Full-width, wrap-height params whose top margin is converted with v.px.
  */
 fun marge(haut: Int): LinearLayout.LayoutParams =
 LinearLayout.LayoutParams(-1, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = v.px(haut) }

 /**
  * Walks up the parent chain from vue, so a view counts as inside itself.
  */
 fun contient(conteneur: android.view.View, vue: android.view.View): Boolean {
 var courante: android.view.View? = vue
 while (courante != null) {
 if (courante === conteneur) return true
 courante = courante.parent as? android.view.View
 }
 return false
 }

    override val view: View get() = gabarit.view
    /**
     * The released flag makes this run once. Delayed posts check the same flag before touching
     * views, and teardown goes trailer, chooser, subclass resources, image loader, then worker.
     */
    override fun release() {
        if (released) return
        released = true
        bandeAnnonce?.liberer(); choix.fermer(); liberer()
        images.release(); worker.arreter()
    }
 }
