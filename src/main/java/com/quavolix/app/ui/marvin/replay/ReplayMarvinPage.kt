/*
 * Builds a two-column replay screen: a detail panel on the left, filled by montrerEmission, and on
 * the right a list banner, a search button, a row of days and a scrolling column of programme
 * rows. The constructor lays out both columns, hooks a global focus listener while the view is
 * attached, clears the detail panel and then calls chargerDepart. Every focus change inside the
 * page updates the help bar and is remembered in dernier, which requestInitialFocus and
 * restoreLastContentFocus reuse later. A day is applied only through changerDeJour, and keys go to
 * the player first while it is open. release stops the handler, player, repository, image loader
 * and worker, and runs only once.
 */
package com.quavolix.app.ui.marvin.replay

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.catalog.CatalogCategory
import com.quavolix.app.epg.EpgGuideProgram
import com.quavolix.app.epg.EpgRepository
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofareplay.LofaReplayLecteur
import com.quavolix.app.lofareplay.ReplayRepository
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.BandeauListe
import com.quavolix.app.ui.marvin.IconeMarvin
import com.quavolix.app.ui.marvin.ListeDeroulantePage
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinGabarit
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.PageMarvin
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.marvin.filPageMarvin
import com.quavolix.app.ui.marvin.lancerSurFil
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService

/**
 * Page « Revoir une émission ».
 *
 * À gauche, la fiche de l'émission choisie (image, chaîne, diffusion,
 * durée, disponibilité, résumé) ; à droite, le bandeau de liste, la
 * recherche, la ligne des jours puis les rangées d'émissions.
 *
 * Le jour se choisit au focus, sans valider.
 */
class ReplayMarvinPage(internal val activity: Activity,
                        internal val repository: EpgRepository,
                        internal val replayRepository: ReplayRepository,
                        internal val chercher: () -> Unit) : PageMarvin {

    /** Une chaîne que le rattrapage sait servir. */
    class ChaineReplay(val chaine: ReplayRepository.ReplayChannel, val nom: String)

    internal var archives: Map<String, ReplayRepository.ReplayChannel>? = null
    /**
     * Set by surFocus to each focused view inside the page; focus goes back to it only while it is
     * still attached and shown.
     */
    internal var dernier: View? = null
    internal var generation = 0
    internal var generationRangees = 0
    /**
     * Index among the children of jours; when focus enters the day row from outside, surFocus
     * sends it back to this child.
     */
    internal var jourChoisi = 0
    /**
     * Read by changerDeJour, which applies it only if it differs from jourChoisi and its day view
     * still holds focus.
     */
    internal var jourEnAttente = 0

    /**
     * When true, detaching the page's view does not release it, so it can be attached again.
     */
    @Volatile
    override var keepWhileDetached: Boolean = false

    internal var listeChoisie = 0
    internal var logoAffiche: String? = null
    internal var paquetEnCours = false
    internal var position = 0
    internal var premiereTuileVue: View? = null
    internal var rangees = 0

    /**
     * Once true, posted runnables, focus callbacks and onHostPause do nothing, and release returns
     * at once.
     */
    @Volatile
    internal var released = false

    internal val v = MarvinVues(activity)

    internal val handler = Handler(Looper.getMainLooper())

    /**
     * Shut down by release; the player's background tasks also run on it through lancerSurFil.
     */
    internal val worker: ExecutorService = filPageMarvin()

    internal val images = RemoteImageLoader(repository.providerServer, true)

    internal val vus = ReplaysVus(activity)

    /**
     * Wires the player to the page's image loader, to apresLecture once playback ends, to the
     * replay repository's clock offset, and to the worker for background work.
     */
    internal val lecture = LofaReplayLecteur(
            activity, replayRepository.profile,
            { url, vue -> images.load(url, vue) },
            { apresLecture() },
            { replayRepository.clockOffsetMs() },
            { tache -> lancerSurFil(worker, tache) })

    internal val gabarit = MarvinGabarit(v,
            listOf(Tr.t("Accueil"), Tr.t("Revoir une émission")),
            repository.providerKey)

    /**
     * Choosing a list stores its index and then reloads the channels.
     */
    internal val bandeau = BandeauListe(v) { choisie ->
        listeChoisie = choisie
        chargerChaines()
    }

    /**
     * Its callback moves focus back to the banner; handleKeyEvent asks it to close when BACK is
     * pressed.
     */
    private val liste = ListeDeroulantePage(bandeau, gabarit) { bandeau.view.requestFocus() }

    /**
     * Formats the start hour in the device's default locale, while the day name in montrerEmission
     * uses Tr.locale().
     */
    internal val heure = SimpleDateFormat("HH:mm", Locale.getDefault())

    internal var categories: List<CatalogCategory> = emptyList()

    internal var chaines: List<ChaineReplay> = emptyList()

    internal var nombreJours = 1
    internal var focusAuChargement = true

    internal val tuiles = HashMap<String, Pair<FrameLayout, TextView>>()

    internal val image = FrameLayout(activity).also {
        it.background = v.fond(MarvinCouleurs.caseHaute, 20)
        it.outlineProvider = ViewOutlineProvider.BACKGROUND
        it.clipToOutline = true
    }
    internal val imageLogo = ImageView(activity).also { it.scaleType = ImageView.ScaleType.FIT_CENTER }
    internal val petitLogo = ImageView(activity).also {
        it.scaleType = ImageView.ScaleType.FIT_CENTER
        it.background = v.fond(MarvinCouleurs.caseHaute, 8)
    }
    internal val chaineTexte = v.texte(24, MarvinCouleurs.texteDoux)
    internal val titre = v.texte(52, MarvinCouleurs.texte, gras = true, lignes = 2)
    internal val diffuse = v.texte(24, MarvinCouleurs.texteDoux)
    internal val duree = v.texte(24, MarvinCouleurs.texteDoux)
    internal val reste = v.texte(24, MarvinCouleurs.texteGris)
    internal val resume = v.texte(22, MarvinCouleurs.texteGris, lignes = 3).also { it.setLineSpacing(0f, 1.2f) }
    internal val consigne = LinearLayout(activity).also {
        it.orientation = LinearLayout.HORIZONTAL
        it.gravity = Gravity.CENTER_VERTICAL
        it.visibility = View.INVISIBLE
    }
    internal val boutonChercher = LinearLayout(activity).also {
        it.orientation = LinearLayout.HORIZONTAL
        it.gravity = Gravity.CENTER
    }
    internal val jours = LinearLayout(activity).also {
        it.orientation = LinearLayout.HORIZONTAL
        it.clipChildren = false
        it.clipToPadding = false
    }
    internal val colonneRangees = LinearLayout(activity).also {
        it.orientation = LinearLayout.VERTICAL
        it.clipChildren = false
        it.clipToPadding = false
    }
    internal val defile = ScrollView(activity).also {
        it.isVerticalScrollBarEnabled = false
        it.clipChildren = true
        it.clipToPadding = true
        it.isFillViewport = true
        // Padding scales with screen height against a 1080 reference, so a 2160 px tall screen
        // gets 10 * 2160 / 1080 = 20 px above and below.
        val marge = it.resources.displayMetrics.heightPixels * 10 / 1080
        it.setPadding(0, marge, 0, marge)
    }
    internal val etat = v.texte(26, MarvinCouleurs.texteGris, lignes = 3)

    /** Applique le jour en attente s'il a toujours le focus. */
    internal val changerDeJour = Runnable {
        // A day becomes jourChoisi only if its view still has focus when this runs, so days that
        // focus merely passes through are never loaded; after release nothing is done.
        if (!released) {
            val enAttente = jourEnAttente
            if (enAttente != jourChoisi) {
                val jourVue = jours.getChildAt(enAttente)
                if (jourVue != null && jourVue.hasFocus()) {
                    jourChoisi = jourEnAttente
                    peindreJours()
                    chargerRangees()
                }
            }
        }
    }

    override val view: View get() = gabarit.view

    /**
     * The left column has a fixed 620 width, and the right one takes the remaining width by weight
     * after a 64 margin.
     */
    init {
        gabarit.contenu.addView(LinearLayout(activity).also {
            it.orientation = LinearLayout.HORIZONTAL
            it.clipChildren = false
            it.clipToPadding = false
            it.addView(gauche(), LinearLayout.LayoutParams(v.px(620), -1))
            it.addView(droite(), LinearLayout.LayoutParams(0, -1, 1f).apply { marginStart = v.px(64) })
        }, FrameLayout.LayoutParams(-1, -1))

        // Focus changes that arrive after release are ignored.
        val ecouteFocus = ViewTreeObserver.OnGlobalFocusChangeListener { ancien, nouveau ->
            if (!released) surFocus(ancien, nouveau)
        }
        // The focus listener lives on the view tree only while the view is attached. Detaching
        // removes it and also releases the page unless keepWhileDetached is set.
        gabarit.view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(vue: View) {
                vue.viewTreeObserver.addOnGlobalFocusChangeListener(ecouteFocus)
            }

            override fun onViewDetachedFromWindow(vue: View) {
                vue.viewTreeObserver.removeOnGlobalFocusChangeListener(ecouteFocus)
                if (!keepWhileDetached) release()
            }
        })

        // With no channel, externalId and logoAffiche are both null, so the logos are not loaded;
        // the OK hint stays hidden and every text is cleared.
        montrerEmission(null, null)
        chargerDepart()
    }

    private fun gauche(): View {
        val zone = LinearLayout(activity)
        zone.orientation = LinearLayout.VERTICAL

        fun ajouterLigne(vue: TextView, marge: Int) {
            zone.addView(vue, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(marge) })
        }

        // The channel logo sits centred at 240 by 160 inside the 620 by 349 image frame, with the
        // replay badge added on top of it.
        image.addView(imageLogo, FrameLayout.LayoutParams(v.px(240), v.px(160), Gravity.CENTER))
        image.addView(v.badgeSurImage("↺ " + Tr.t("Replay")))
        zone.addView(image, LinearLayout.LayoutParams(v.px(620), v.px(349)))

        zone.addView(LinearLayout(activity).also {
            it.orientation = LinearLayout.HORIZONTAL
            it.gravity = Gravity.CENTER_VERTICAL
            it.addView(petitLogo, LinearLayout.LayoutParams(v.px(40), v.px(40)))
            it.addView(chaineTexte, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(12) })
        }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(16) })

        ajouterLigne(titre, 12)
        ajouterLigne(diffuse, 12)
        ajouterLigne(duree, 8)
        ajouterLigne(reste, 8)
        ajouterLigne(resume, 16)

        // The OK hint row starts invisible, and montrerEmission shows it only when a programme is
        // displayed.
        consigne.addView(v.texte(17, MarvinCouleurs.choixTexte, gras = true).also {
            it.text = Tr.t("OK")
            it.gravity = Gravity.CENTER
            it.background = v.fond(MarvinCouleurs.choixFond, 20)
        }, LinearLayout.LayoutParams(v.px(40), v.px(40)))
        consigne.addView(v.texte(22, MarvinCouleurs.texteGris).also {
            it.text = Tr.t("pour regarder depuis le début")
        }, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(12) })
        zone.addView(consigne, LinearLayout.LayoutParams(-1, -2).apply { topMargin = v.px(16) })

        return zone
    }

    private fun droite(): View {
        val zone = LinearLayout(activity)
        zone.orientation = LinearLayout.VERTICAL
        zone.clipChildren = false
        zone.clipToPadding = false

        zone.addView(LinearLayout(activity).also { top ->
            top.orientation = LinearLayout.HORIZONTAL
            top.clipChildren = false
            top.clipToPadding = false
            top.addView(bandeau.view, LinearLayout.LayoutParams(0, v.px(66), 1f))
            val loupe = IconeMarvin(activity, IconeMarvin.Forme.RECHERCHE, MarvinCouleurs.texte)
            val libelle = v.texte(26, MarvinCouleurs.texte, gras = true).also { it.text = Tr.t("Chercher une émission") }
            boutonChercher.addView(loupe, LinearLayout.LayoutParams(v.px(28), v.px(28)))
            boutonChercher.addView(libelle, LinearLayout.LayoutParams(-2, -2).apply { marginStart = v.px(14) })
            boutonChercher.setPadding(v.px(24), 0, v.px(24), 0)
            // L'icône suit la couleur du texte selon que le bouton est choisi ou non.
            v.caseChoix(boutonChercher, 16, textes = listOf(libelle to { MarvinCouleurs.texte }), agrandissement = 1.04f) { choisi ->
                loupe.couleur = if (choisi) MarvinCouleurs.choixTexte else MarvinCouleurs.texte
            }
            // Clicking hands control to the chercher callback supplied by the caller.
            boutonChercher.setOnClickListener { chercher() }
            top.addView(boutonChercher, LinearLayout.LayoutParams(-2, v.px(66)).apply { marginStart = v.px(20) })
        })

        zone.addView(HorizontalScrollView(activity).also { ligne ->
            ligne.isHorizontalScrollBarEnabled = false
            ligne.clipChildren = true
            ligne.clipToPadding = true
            // The padding is 16/1080 of the screen height on all four sides, which is 16 px on a
            // 1080 px screen, inside a row 96 high.
            val marge = ligne.resources.displayMetrics.heightPixels * 16 / 1080
            ligne.setPadding(marge, marge, marge, marge)
            ligne.addView(jours)
        }, LinearLayout.LayoutParams(-1, v.px(96)))

        // The row column wraps its own height inside the scroll view, and the scroll view fills
        // the height left below the day row by weight.
        defile.addView(colonneRangees, ViewGroup.LayoutParams(-1, -2))
        zone.addView(defile, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = v.px(8) })
        return zone
    }

    /**
     * Walks up the parent chain and returns true only when gabarit.view is a strict ancestor, so
     * the root itself and views in other windows count as outside.
     */
    private fun isInside(view: View): Boolean {
        var parent: ViewParent? = view.parent
        while (parent != null) {
            if (parent === gabarit.view) return true
            parent = parent.parent
        }
        return false
    }

    /** Retient la vue qui a le focus et affiche l'aide qui lui correspond. */
    private fun surFocus(ancien: View?, nouveau: View?) {
        // Focus changes outside this page are ignored entirely, so dernier and the help bar stay
        // as they were.
        if (nouveau == null || !isInside(nouveau)) return
        val jourVue = jours.getChildAt(jourChoisi)
        // En entrant dans la ligne des jours, le focus revient au jour choisi.
        if (nouveau.parent === jours && ancien?.parent !== jours && jourVue != null && nouveau !== jourVue) {
            jourVue.post { if (!released) jourVue.requestFocus() }
        }
        // The view that first received focus is recorded here, even when a redirect to the chosen
        // day follows.
        dernier = nouveau
        val voir = Aide(Touche.BAS, Tr.t("Voir les émissions"))
        val accueil = Aide(Touche.RETOUR, Tr.t("Accueil"))
        // The help shown depends on where focus is: the banner, the search button, a day, or
        // anything else, which is treated as a programme tile.
        when {
            nouveau === bandeau.view ->
                gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Choisir une liste")), voir, accueil)
            nouveau === boutonChercher ->
                gabarit.aide.montrer(Aide(Touche.OK, Tr.t("Chercher une émission")), voir, accueil)
            nouveau.parent === jours ->
                gabarit.aide.montrer(Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir le jour")), voir, accueil)
            else ->
                gabarit.aide.montrer(Aide(Touche.CROIX, Tr.t("Choisir une émission")),
                        Aide(Touche.HAUT, Tr.t("Tout en haut : changer de jour ou de liste")),
                        Aide(Touche.OK, Tr.t("Regarder depuis le début")), accueil)
        }
    }

    /**
     * Updates the left panel for a channel and a programme. Full details appear only when both are
     * given; otherwise the channel line and logos follow replay and the other texts are cleared.
     */
    internal fun montrerEmission(replay: ChaineReplay?, program: EpgGuideProgram?) {
        val externalId = replay?.chaine?.item?.externalId
        // Les logos ne sont rechargés que si la chaîne change.
        if (externalId != logoAffiche) {
            logoAffiche = externalId
            imageLogo.setImageDrawable(null)
            petitLogo.setImageDrawable(null)
            images.load(replay?.chaine?.item?.imageUrl, imageLogo)
            images.load(replay?.chaine?.item?.imageUrl, petitLogo)
        }
        // The number shown is the channel's position in chaines plus one, so the first channel
        // reads "1 · name"; a channel not in the list gets 0.
        val numero = if (replay != null) chaines.indexOf(replay) + 1 else null
        chaineTexte.text = if (replay == null) "" else "$numero · ${replay.nom}"
        consigne.visibility = if (program == null) View.INVISIBLE else View.VISIBLE
        if (replay != null && program != null) {
            val maintenant = System.currentTimeMillis()
            val title = program.title
            titre.text = if (title.isBlank()) Tr.t("Programme") else title
            val heureDebut = heure.format(Date(program.startMillis))
            val jourDebut = SimpleDateFormat("EEEE d MMMM", Tr.locale()).format(Date(program.startMillis))
            // RegleReplay turns the day offset between the start time and now into today,
            // yesterday or another day, and each case gets its own wording.
            diffuse.text = when (RegleReplay.jour(RegleReplay.decalageJour(program.startMillis, maintenant))) {
                RegleReplay.Jour.AUJOURDHUI -> Tr.f("Diffusé aujourd’hui à %1\$s", heureDebut)
                RegleReplay.Jour.HIER -> Tr.f("Diffusé hier, %1\$s, à %2\$s", jourDebut, heureDebut)
                RegleReplay.Jour.AUTRE -> Tr.f("Diffusé le %1\$s, à %2\$s", jourDebut, heureDebut)
            }
            val dureeMinutes = RegleReplay.dureeMinutes(program.startMillis, program.stopMillis)
            // For example, 45 minutes shows "45 min", 120 shows "2 h" and 65 shows "1 h 05",
            // because the remaining minutes are padded to two digits.
            duree.text = if (dureeMinutes < 60) {
                Tr.f("%1\$d min", dureeMinutes)
            } else {
                val minutes = dureeMinutes % 60
                if (minutes == 0) Tr.f("%1\$d h", dureeMinutes / 60)
                else Tr.f("%1\$d h %2\$02d", dureeMinutes / 60, minutes)
            }
            // More than one day left uses the plural wording, exactly one uses the singular, and
            // zero or fewer shows "a few hours".
            val joursRestants = RegleReplay.joursRestants(program.startMillis, replay.chaine.archiveDays, maintenant)
            reste.text = if (joursRestants > 1) Tr.f("Disponible encore %1\$d jours", joursRestants)
            else if (joursRestants == 1) Tr.t("Disponible encore 1 jour")
            else Tr.t("Disponible encore quelques heures")
            val texteResume = program.description.trim()
            resume.text = if (texteResume.isBlank()) Tr.t("Aucun résumé disponible pour ce programme.") else texteResume
            // Returns early so that the clearing below applies only when a channel or a programme
            // is missing.
            return
        }
        titre.text = ""
        diffuse.text = ""
        duree.text = ""
        reste.text = ""
        resume.text = ""
    }

    /**
     * While the player is open it receives every key. Otherwise only BACK (key code 4) on
     * ACTION_DOWN is consumed, and only if the list panel was open and fermer() closed it. All
     * other keys return false for the host to handle.
     */
    override fun handleKeyEvent(event: KeyEvent): Boolean {
        // Lecteur ouvert : les touches lui reviennent.
        if (lecture.isOpen) return lecture.handleKeyEvent(event)
        // Volet ouvert : RETOUR le ferme et s'arrête là.
        if (event.keyCode == 4
                && event.action == KeyEvent.ACTION_DOWN
                && liste.fermer()) { return true }
        return false
    }

    override fun lecteurOuvert(): Boolean = lecture.isOpen

    /**
     * When the host pauses with the player open, the player is closed with false, the programme is
     * marked as seen and rendreLaPage is called.
     */
    override fun onHostPause() {
        if (!released && lecture.isOpen) {
            lecture.fermer(false)
            marquerVue()
            rendreLaPage()
        }
    }

    /**
     * Can be called more than once; removing every handler message also drops a pending
     * changerDeJour before the worker is shut down.
     */
    override fun release() {
        if (released) return
        released = true
        handler.removeCallbacksAndMessages(null)
        lecture.release()
        replayRepository.cancel()
        images.release()
        worker.shutdownNow()
    }

    /**
     * Posted so it runs after the current layout pass. Focus goes to the last focused view if it
     * is still attached and shown, then to the first tile, then to the banner.
     */
    override fun requestInitialFocus() {
        view.post {
            if (!released) {
                val cible = dernier?.takeIf { it.isAttachedToWindow && it.isShown }
                        ?: premiereTuile()
                        ?: bandeau.view
                cible.requestFocus()
            }
        }
    }

    /**
     * Uses the same fallback order as requestInitialFocus, but runs at once and returns whether
     * requestFocus succeeded.
     */
    override fun restoreLastContentFocus(): Boolean {
        val derniere = dernier?.takeIf { it.isAttachedToWindow && it.isShown }
        if (derniere != null) return derniere.requestFocus()
        return (premiereTuile() ?: bandeau.view).requestFocus()
    }

}
