/*
 * Draws and drives a full-screen TV overlay on top of the page's player: a scrolling channel
 * strip, a list header, a row of action buttons, a help line and a bottom panel for the playing
 * channel. A 500 ms heartbeat (tic → synchroniser) keeps the overlay in step with the page. It
 * re-attaches the root view, reopens full screen, builds the lists once, follows the current
 * channel and auto-hides. Remote keys go through touche, which asks RegleTouchesTv for an action
 * based on the focused zone. List loads run on the page's catalog worker through enFond and are
 * dropped when a newer load has started (generation). arreter ends the heartbeat and detaches
 * everything once the page is released.
 */
package com.quavolix.app.ui.marvin.tv

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.quavolix.app.catalog.CatalogItem
import com.quavolix.app.catalog.CatalogKind
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.moteur.EtatFlux
import com.quavolix.app.moteur.MotifAbandon
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.playback.DerniereFermetureFlux
import com.quavolix.app.tv.NomChaine
import com.quavolix.app.tv.TvRepository
import com.quavolix.app.ui.common.KeyRepeat
import com.quavolix.app.ui.marvin.Aide
import com.quavolix.app.ui.marvin.BandeauListe
import com.quavolix.app.ui.marvin.MarvinVues
import com.quavolix.app.ui.marvin.Touche
import com.quavolix.app.ui.tv.ChangementVersionTv
import com.quavolix.app.ui.tv.HabillagePleinEcran
import com.quavolix.app.ui.tv.TvPage
import com.quavolix.app.ui.tv.apercuFlottant
import com.quavolix.app.ui.tv.crayonChaine
import com.quavolix.app.ui.tv.reculParMinute
import com.quavolix.app.ui.tv.chaineEnCours
import com.quavolix.app.ui.tv.loadChannels
import com.quavolix.app.ui.tv.openFullscreen
import com.quavolix.app.ui.tv.ouvrirRetour
import com.quavolix.app.ui.tv.poserBoutonTeleMarvin
import com.quavolix.app.ui.tv.readChannels
import com.quavolix.app.ui.tv.rememberCategory
import com.quavolix.app.ui.tv.retourDisponible
import com.quavolix.app.ui.tv.showAudioOverlay
import com.quavolix.app.ui.tv.showInfosPage
import com.quavolix.app.ui.tv.showSoundOverlay
import com.quavolix.app.ui.tv.timelineProgramStart
import com.quavolix.app.ui.tv.updateCategoryLabel
import com.quavolix.app.ui.tv.updateFavoriteButton
import com.quavolix.app.ui.tv.zapToIndex
import com.quavolix.app.voixclaires.VoixClaires
import com.quavolix.app.zapping.Zapping
import com.quavolix.app.zapping.ZappingAide
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.concurrent.RejectedExecutionException
import kotlin.math.roundToInt

/**
 * L'habillage plein écran de la page TV : bande des chaînes, bandeau des listes, boutons, aide et
 * panneau du bas, posés par-dessus le lecteur de la page.
 */
class HabillageTvMarvin(
    internal val page: TvPage,
    private val sorties: SortiesTvMarvin,
) : HabillagePleinEcran {

    private companion object {
        /**
         * Heartbeat period: synchroniser runs about twice a second while the overlay lives.
         */
        const val BATTEMENT_MS = 500L
        /**
         * Fade-in and fade-out durations in ms used by montrer and cacher.
         */
        const val FONDU_ENTREE_MS = 200L
        const val FONDU_SORTIE_MS = 450L
    }

    /**
     * Lit hors du thread principal, puis rend le résultat (null en cas d'échec) sur le thread
     * principal, sauf si l'habillage est arrêté ou la page rendue entre-temps.
     */
    internal fun <T> enFond(charger: () -> T, puis: (T?) -> Unit) {
        // If the worker rejects the task, puis is never called at all, not even with null, so
        // callers must tolerate getting no answer.
        try {
            page.catalogWorker.execute {
                // runCatching turns any failure of charger into a null result after it has been
                // logged, so puis sees null rather than an exception.
                val resultat = runCatching { charger() }
                resultat.exceptionOrNull()?.let { Erreurs.noter("marvin", "lire la base pour la page TV", it) }
                val lu = resultat.getOrNull()
                // The callback always runs on the UI thread and is skipped once the overlay is
                // stopped or the page released, so callbacks may touch views without checking
                // again.
                page.activity.runOnUiThread {
                    if (!arrete && !page.released) puis(lu)
                }
            }
        } catch (sature: RejectedExecutionException) {
            // Le worker refuse la tâche : rien n'est lu.
        }
    }

    /**
     * Read from the page on every access, never cached here.
     */
    private val versions: ChangementVersionTv get() = page.versionsChaine

    internal var apercuDemande: String? = null
    internal var apercuGuide: Pair<String, List<TvRepository.EpgProgram>?>? = null
    internal var arrete = false
    /**
     * Index into boutonsVisibles(), not into the full button list; peindreBoutons clamps it
     * whenever that list shrinks.
     */
    private var bouton = 0
    /**
     * Set when a definition is picked from this overlay, or when DefinitionMarvin.INSTANCE.remettreToutes
     * reports a reset. While set, chargerListe never reuses page.channels, and CH+/CH- may zap
     * from the selected row.
     */
    private var definitionChoisieIci = false
    private var dernierEnCours: String? = null
    /**
     * Last panel pushed to the views; peindrePanneau repaints only when the new one differs, and
     * basculerFavori clears it to force a repaint.
     */
    private var dernierPanneau: PanneauBasTv? = null
    /**
     * Makes poserBoutonTeleMarvin run once, on the first heartbeat where the button row exists.
     */
    private var envoiPose = false
    /**
     * elapsedRealtime of the last fenetreFermee, used to swallow OK keys and clicks that arrive
     * just after a window closed.
     */
    private var fenetreFermeeLe = 0L
    /**
     * Load token: each chargerListe takes the next value, and any delayed or background step whose
     * token is no longer current throws its result away.
     */
    private var generation = 0
    internal var indexListe = 0
    internal var messageArret: String? = null
    /**
     * Hold-OK state: okAppuye marks a press in progress, okMenu marks that the hold already opened
     * the channel menu, so the release must not also zap.
     */
    private var okAppuye = false
    private var okMenu = false
    /**
     * Bumped each time the stream opens or starts playing.
     */
    internal var questionCompte = 0
    /**
     * Which half of the DEFINITION zone has focus: false for the quality button, true for the
     * display toggle.
     */
    private var triADroite = false

    private val v = MarvinVues(page.activity)
    internal val vues = VuesTvMarvin(v, page.imageLoader)
    /**
     * Subscription-busy screen; its exit callback leaves for the home screen.
     */
    internal val occupe = EcranAbonnementOccupe(v, page.stateProviderKey) { sortir(sorties.accueil) }
    private val deroulante by lazy { ListeDeroulanteTv(v, vues.racine) }
    private val guideJour by lazy { GuideDuJourTv(page, v, vues.racine) }
    private val langue = LangueTvMarvin({ page.playerEngine }, vues.boutonLangue, { vues.rangeeBoutons })
    /**
     * Starts from the stored preference and is written back to it in basculerAffichage.
     */
    private var regrouper = versions.uneLigneParChaine
    /**
     * Main-looper handler carrying the heartbeat, deferred list loads and deferred syncs; arreter
     * removes all its callbacks at once.
     */
    private val battement = Handler(Looper.getMainLooper())
    private val heureFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * The clock uses the device locale, while the date line uses the app's translation locale.
     */
    private val dateFormat = SimpleDateFormat("EEEE d MMMM", Tr.locale())

    /** Une liste TV ; l'id absent est "Toutes les chaînes". */
    class ListeTv(val id: String?, val nom: String)

    /**
     * Index 0 is always "All channels" (null id), followed by the page categories in order, built
     * once in synchroniser.
     */
    private var listes: List<ListeTv> = emptyList()
    /**
     * chaines holds one row per strip line. groupes and numeros follow the same row order, and
     * ligneDe maps a channel externalId to its row. All four are replaced together when a list
     * load completes.
     */
    internal var chaines: List<CatalogItem> = emptyList()
    internal var groupes: List<List<CatalogItem>> = emptyList()
    internal var numeros: List<Int> = emptyList()
    private var ligneDe: Map<String, Int> = emptyMap()
    /**
     * Selected row in chaines; -1 means none.
     */
    internal var choisie = -1
    internal var zone = RegleTouchesTv.Zone.BANDE
    internal var visible = true
    /**
     * Time of the last user activity; montrer refreshes it and the auto-hide check in synchroniser
     * measures from it.
     */
    private var derniereTouche = SystemClock.elapsedRealtime()
    /**
     * Program titles by channel externalId for the strip, emptied on each list load so stale
     * titles never show against a new list.
     */
    internal val programmes = HashMap<String, TvRepository.EpgProgram>()

    /** Les listes déjà lues, par liste et par définition choisie. */
    private val listesLues = HashMap<String, List<CatalogItem>>()
    /**
     * Identity-only key for the KeyRepeat.settle calls in peindreBande, cancelled in arreter.
     */
    private val cleApercu = Any()
    private val zapping = SurcoucheZapping()

    /** Resynchronise l'habillage avec la page à chaque battement, tant qu'il n'est pas arrêté. */
    private val tic = object : Runnable {
        // Re-posts itself only while synchroniser returns true, so the loop stops on its own once
        // the overlay is stopped.
        override fun run() {
            if (synchroniser()) battement.postDelayed(this, BATTEMENT_MS)
        }
    }

    /**
     * Built on first use; the guard makes the rewind action do nothing after the overlay stops.
     */
    private val appuiRecul by lazy { page.reculParMinute { !arrete } }

    private fun sortir(sortie: () -> Unit) {
        // Posted rather than run inline so the exit happens after the current key or click
        // handling, and skipped if the page was released meanwhile.
        page.view.post { if (!page.released) sortie() }
    }

    /**
     * Must run once, before any other use: it registers this overlay on the page, adds the busy
     * screen above the other views, wires every listener and starts the heartbeat.
     */
    fun brancher() {
        page.habillage = this
        // The preview's picture goes behind the page, so it never covers this overlay or its busy screen.
        apercuFlottant(page)?.setDerriereLaPage(true)
        vues.racine.addView(occupe.view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        vues.racine.setOnClickListener {
            // A tap closes the day guide first. Otherwise it hides the overlay only when a picture
            // is showing behind it, else it shows the overlay.
            if (guideJour.ouvert) {
                guideJour.fermer()
            } else if (visible && imageDerriere()) {
                cacher()
            } else {
                montrer()
            }
        }
        // Consumes every touch on the list header but reacts only on finger-up, opening the lists
        // dropdown unless the day guide is open.
        vues.bandeau.view.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_UP) {
                if (guideJour.ouvert) {
                    guideJour.fermer()
                } else {
                    montrer()
                    ouvrirListes()
                }
            }
            true
        }
        vues.boutonRevoir.vue.setOnClickListener {
            // Replay and rewind honour clicPermis, so a click right after a window closes is
            // ignored; the other buttons act at once.
            if (clicPermis()) {
                montrer()
                revoir()
            }
        }
        vues.boutonFavori.vue.setOnClickListener { montrer(); basculerFavori() }
        vues.boutonReculer.vue.setOnClickListener {
            if (clicPermis()) {
                montrer()
                reculer()
            }
        }
        vues.boutonGuide.vue.setOnClickListener { montrer(); ouvrirGuideJour() }
        vues.boutonDefinition.vue.setOnClickListener { montrer(); choisirDefinition() }
        // Tapping the quality half focuses the left side of the DEFINITION zone before opening the
        // chooser.
        vues.surDefinition = {
            montrer()
            zone = RegleTouchesTv.Zone.DEFINITION
            triADroite = false
            peindreBande()
            choisirDefinition()
        }
        // Tapping the display half focuses the right side and flips between one line per channel
        // and all versions.
        vues.surAffichage = {
            montrer()
            zone = RegleTouchesTv.Zone.DEFINITION
            triADroite = true
            basculerAffichage()
        }
        vues.boutonSon.vue.setOnClickListener { montrer(); page.showSoundOverlay() }
        vues.boutonLangue.vue.setOnClickListener { montrer(); page.showAudioOverlay() }
        vues.boutonInfos.vue.setOnClickListener { montrer(); page.showInfosPage(vues.boutonInfos.vue) }
        vues.boutonVoix.vue.setOnClickListener { montrer(); basculerVoix() }
        brancherDoigtBande()
        vues.pastille.suivre(page.stateProviderKey)
        // Starts the heartbeat; without this post the overlay never syncs, never places itself and
        // never auto-hides.
        battement.post(tic)
    }

    /**
     * Reacts to stream state changes from the engine; ignored once stopped.
     */
    override fun etat(flux: EtatFlux) {
        if (arrete) return
        // On abandon, RegleAbonnementOccupe.decider chooses the response from four inputs: whether
        // it was a refusal, the refusal code, connectivity, and the time since the last stream
        // close. repondre then applies it.
        if (flux is EtatFlux.Abandon) {
            zapping.abandon()
            val refus = flux.motif as? MotifAbandon.Refus
            repondre(
                RegleAbonnementOccupe.decider(
                    refus != null,
                    refus?.code,
                    vues.pastille.internet(),
                    DerniereFermetureFlux(page.activity).depuisMs(),
                ),
                refus?.code,
            )
            return
        }
        val ouverture = flux is EtatFlux.Ouverture
        // Opening or playing clears the busy screen and any stop message.
        if (ouverture || flux == EtatFlux.EnLecture) {
            occupe.cacher()
            messageArret = null
            questionCompte++
            if (flux is EtatFlux.Ouverture && !flux.apresLecture) {
                zapping.ouverture()
                montrer()
                return
            }
            if (flux == EtatFlux.EnLecture) {
                // The first frame time is reported only on the EnLecture state.
                zapping.premiereImage(SystemClock.elapsedRealtime())
            }
        }
    }

    override fun touche(event: KeyEvent): Boolean {
        // Returning false leaves the key to the page; with a modal overlay up the page owns all
        // keys.
        if (arrete || page.released) return false
        if (page.fullscreenModalOverlay != null) return false
        // An open dropdown or day guide consumes every key, acting on key-down only, so nothing
        // below sees them.
        if (deroulante.ouverte) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                montrer()
                deroulante.touche(event.keyCode)
            }
            return true
        }
        if (guideJour.ouvert) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                montrer()
                guideJour.touche(event.keyCode)
            }
            return true
        }

        val touche = event.keyCode.toucheDe()
        // OK right after a window closed is swallowed so the closing press does not also act on
        // the strip.
        if (touche == RegleTouchesTv.Touche.OK && RegleFenetreFermee.garder(fenetreFermeeLe, SystemClock.elapsedRealtime())) return true
        // CH+/CH- may be handled per strip row before the general rules run.
        if (touche == RegleTouchesTv.Touche.CHAINE_PLUS_MOINS && zapperParLigne(event)) return true

        // The action depends on the key and the effective zone, plus six flags: overlay visible,
        // selection is the current channel, full-screen overlay present, strip arrow shown, last
        // button focused, and triADroite.
        val action = RegleTouchesTv.action(
            touche,
            zoneActuelle(),
            visible,
            choisieEstEnCours(),
            page.fullscreenOverlay != null,
            RegleBandeTv.fleche(choisie),
            bouton == boutonsVisibles().size - 1,
            triADroite,
        )

        // OK sur la bande : un appui tenu ouvre le menu de la chaîne, un appui court bascule au relâché.
        val okTenable = touche == RegleTouchesTv.Touche.OK && zoneActuelle() == RegleTouchesTv.Zone.BANDE &&
            visible && choisie in chaines.indices
        // On the strip, key-down never acts directly. Depending on repeatCount, RegleOkMaintenuTv
        // either marks the press held or, for a long enough hold, opens the channel's guide menu.
        if (okTenable && event.action == KeyEvent.ACTION_DOWN) {
            when (RegleOkMaintenuTv.surAppui(event.repeatCount, okMenu)) {
                RegleOkMaintenuTv.Decision.RETENIR -> {
                    okAppuye = true
                    okMenu = false
                }
                RegleOkMaintenuTv.Decision.MENU -> {
                    okMenu = true
                    montrer()
                    page.crayonChaine(chaines[choisie])
                }
                else -> {}
            }
            return true
        }
        // On release, only a COURT decision continues to the action below; after a menu hold or
        // any other outcome the key is just consumed. Both flags reset either way.
        if (okTenable && event.action == KeyEvent.ACTION_UP) {
            val decision = RegleOkMaintenuTv.surRelache(okMenu, okAppuye)
            okAppuye = false
            okMenu = false
            if (decision != RegleOkMaintenuTv.Decision.COURT) return true
        }

        // Laisser hands the key back to the page; digits and channel keys still bring up the strip
        // on key-down so the user sees the change.
        if (action == RegleTouchesTv.Action.Laisser) {
            if (event.action == KeyEvent.ACTION_DOWN &&
                (touche == RegleTouchesTv.Touche.CHIFFRE || touche == RegleTouchesTv.Touche.CHAINE_PLUS_MOINS)
            ) {
                montrer()
            }
            return false
        }
        // Key-up and repeat-type events are consumed without acting, except OK-up on the strip,
        // which carries the short press.
        if (event.action != KeyEvent.ACTION_DOWN && (!okTenable || event.action != KeyEvent.ACTION_UP)) return true
        when (action) {
            RegleTouchesTv.Action.Montrer -> montrer()
            is RegleTouchesTv.Action.Parcourir -> {
                montrer()
                // Moving past the top of the strip jumps focus to the quality button instead of
                // moving the selection.
                if (RegleBandeTv.versBandeau(choisie, action.sens)) {
                    zone = RegleTouchesTv.Zone.DEFINITION
                    triADroite = false
                } else {
                    choisie = RegleBandeTv.deplacer(choisie, action.sens, chaines.size)
                }
                peindreBande()
            }
            is RegleTouchesTv.Action.ChangerListe -> {
                montrer()
                // listeVoisine returns null at the ends, and then nothing changes.
                RegleBandeTv.listeVoisine(indexListe, action.sens, listes.size)?.let { changerVers(it) }
            }
            RegleTouchesTv.Action.OuvrirListes -> { montrer(); ouvrirListes() }
            RegleTouchesTv.Action.Basculer -> { montrer(); basculer() }
            RegleTouchesTv.Action.VersBoutons -> { montrer(); zone = RegleTouchesTv.Zone.BOUTONS; bouton = 0; peindreBoutons() }
            RegleTouchesTv.Action.VersBande -> { montrer(); zone = RegleTouchesTv.Zone.BANDE; peindreBande(); peindreBoutons() }
            RegleTouchesTv.Action.VersFleche -> { montrer(); zone = RegleTouchesTv.Zone.FLECHE; peindreBande() }
            RegleTouchesTv.Action.HautDeListe -> { montrer(); hautDeListe() }
            RegleTouchesTv.Action.VersBandeau, RegleTouchesTv.Action.VersDefinition -> {
                montrer()
                zone = if (action == RegleTouchesTv.Action.VersBandeau) RegleTouchesTv.Zone.BANDEAU else RegleTouchesTv.Zone.DEFINITION
                triADroite = false
                peindreBande()
            }
            RegleTouchesTv.Action.ChoisirDefinition -> { montrer(); choisirDefinition() }
            RegleTouchesTv.Action.BasculerAffichage -> { montrer(); basculerAffichage() }
            is RegleTouchesTv.Action.BoutonDuTri -> { montrer(); triADroite = action.droite; peindreBande() }
            is RegleTouchesTv.Action.BoutonVoisin -> {
                // When the busy screen is up, left/right and OK drive its own buttons instead of
                // the overlay row.
                if (occupe.visible) occupe.voisin(action.sens) else {
                    montrer()
                    bouton = RegleTouchesTv.boutonVoisin(bouton, action.sens, boutonsVisibles().size)
                    peindreBoutons()
                }
            }
            RegleTouchesTv.Action.Activer ->
                if (occupe.visible) occupe.activer() else { montrer(); activerBouton() }
            RegleTouchesTv.Action.FermerExplication -> occupe.fermerExplication()
            RegleTouchesTv.Action.Pause -> { montrer(); page.playerEngine.basculerPause() }
            RegleTouchesTv.Action.Quitter -> sortir(sorties.retour)
            RegleTouchesTv.Action.Cacher -> cacher()
            RegleTouchesTv.Action.Ignorer, RegleTouchesTv.Action.Laisser -> {}
        }
        return true
    }

    /**
     * Records the closing time for the OK and click guards and lets RegleFenetreFermee pick the
     * zone to land on.
     */
    override fun fenetreFermee() {
        if (arrete) return
        fenetreFermeeLe = SystemClock.elapsedRealtime()
        zone = RegleFenetreFermee.zoneApres(zone)
        peindreBoutons()
    }

    override fun focusBoutonTunnel() {}

    /**
     * Claims the page's full-screen mode by hiding the page's own bar, moving the root into the
     * overlay layer and focusing it; false once stopped lets the page handle it.
     */
    override fun pleinEcranOuvert(couche: FrameLayout): Boolean {
        if (arrete) return false
        masquerBarrePage()
        placer()
        couche.requestFocus()
        montrer()
        return true
    }

    override fun pleinEcranFerme() {
        // Deferred to the heartbeat handler so the sync sees the state after the close has
        // finished.
        battement.post { synchroniser() }
    }

    private fun placer() {
        // The target is the full-screen overlay, else the page view's parent; with neither there
        // is nowhere to attach and nothing changes.
        val couche = page.fullscreenOverlay ?: (page.view.parent as? ViewGroup) ?: return
        val racine = vues.racine
        if (racine.parent === couche) return
        (racine.parent as? ViewGroup)?.removeView(racine)
        couche.addView(racine, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Idempotent: the first call stops everything, later calls return.
     */
    private fun arreter() {
        if (arrete) return
        arrete = true
        KeyRepeat.cancel(cleApercu)
        battement.removeCallbacksAndMessages(null)
        vues.pastille.arreter()
        occupe.arreter()
        vues.attente(false, null)
        // Undoes masquerBarrePage, which set the page's status text to transparent.
        page.fullscreenStatusText?.alpha = 1f
        // Clears the page's link only if it still points here, so a newer overlay already
        // registered is kept.
        if (page.habillage === this) page.habillage = null
        (vues.racine.parent as? ViewGroup)?.removeView(vues.racine)
    }

    /** Aligne l'habillage sur l'état de la page ; false une fois l'habillage arrêté. */
    private fun synchroniser(): Boolean {
        if (arrete) return false
        if (page.released) {
            arreter()
            return false
        }
        placer()
        if (page.fullscreenOverlay == null) {
            val url = page.currentStreamUrl
            // Full screen is reopened only when a stream URL exists, the replay view is closed and
            // the host is not paused.
            if (url != null && !url.isBlank() && !page.retour.isOpen() && !page.hostPaused) {
                page.openFullscreen()
            }
        }
        if (page.fullscreenControlsShown) masquerBarrePage()
        // Lists are built only once, the first time the page has categories; the page's
        // categoryIndex is used directly as an index into listes.
        if (listes.isEmpty() && page.categories.isNotEmpty()) {
            listes = listOf(ListeTv(null, Tr.t("Toutes les chaînes"))) + page.categories.map { categorie ->
                ListeTv(
                    categorie.externalId,
                    if (categorie.externalId == "__quavolix_local_favorites__") Tr.t("Préférées") else categorie.name,
                )
            }
            chargerListe(page.categoryIndex)
        }
        val attente = page.previewStatus.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        vues.attente(page.fullscreenOverlay == null, attente)
        if (!envoiPose) {
            vues.rangeeBoutons?.let { rangee ->
                envoiPose = true
                // Done once; envoiPose stays false until the button row exists.
                page.poserBoutonTeleMarvin(rangee, v.px(80))
            }
        }
        // A change in audio-language availability changes boutonsVisibles, so the buttons are
        // repainted.
        if (langue.actualiser()) peindreBoutons()
        if (visible) habiller()
        // A stop message set here takes priority over the page's status text.
        vues.messageLecteur(
            messageArret ?: page.fullscreenStatusText?.takeIf { it.visibility == View.VISIBLE }?.text?.toString()
        )
        val enCours = idEnCours()
        // When the playing channel changes, the selection moves to its row if that row is in the
        // current list, and the strip is repainted.
        if (enCours != dernierEnCours) {
            dernierEnCours = enCours
            indexEnCours().takeIf { it >= 0 }?.let { choisie = it }
            peindreBande()
        }
        // Auto-hides after inactivity while a picture is behind, unless the zapping overlay asks
        // to keep it; with no picture behind it is forced back on screen.
        if (visible && RegleBandeTv.masquer(derniereTouche, SystemClock.elapsedRealtime(), imageDerriere()) &&
            !zapping.garder(SystemClock.elapsedRealtime())
        ) {
            cacher()
        } else if (!visible && !imageDerriere()) {
            montrer()
        }
        garderFocus()
        return true
    }

    private fun garderFocus() {
        val racine = vues.racine
        // Refocuses the root only outside the full-screen overlay, when attached, not in touch
        // mode and with window focus, so it never steals focus from another window.
        if (page.fullscreenOverlay == null && racine.isAttachedToWindow && !racine.isFocused &&
            !racine.isInTouchMode && page.activity.hasWindowFocus()
        ) {
            racine.requestFocus()
        }
    }

    private fun activerBouton() {
        // Dispatches on the identity of the button at the focused index of the visible list, so
        // the index means different buttons as visibility changes.
        when (boutonsVisibles().getOrNull(bouton)) {
            vues.boutonRevoir -> revoir()
            vues.boutonFavori -> basculerFavori()
            vues.boutonReculer -> reculer()
            vues.boutonGuide -> ouvrirGuideJour()
            vues.boutonDefinition -> choisirDefinition()
            vues.boutonSon -> page.showSoundOverlay()
            vues.boutonLangue -> page.showAudioOverlay()
            vues.boutonInfos -> page.showInfosPage(vues.boutonInfos.vue)
            vues.boutonVoix -> basculerVoix()
        }
    }

    private fun reculer() {
        // Does nothing when replay is not available for the channel.
        if (!page.retourDisponible()) return
        appuiRecul()
    }

    private fun revoir() {
        if (!page.retourDisponible()) return
        // Focus returns to the strip before opening replay at the current program's start; nothing
        // opens when timelineProgramStart returns null.
        zone = RegleTouchesTv.Zone.BANDE
        peindreBoutons()
        page.timelineProgramStart()?.let { page.ouvrirRetour(it) }
    }

    /** Zappe vers la chaîne choisie, ou charge sa liste dans la page si elle n'y est pas. */
    private fun basculer() {
        val chaine = chaines.getOrNull(choisie) ?: return
        occupe.cacher()
        // When this overlay shows the page's own list and the channel is in it, zapping by index
        // is enough.
        if (indexListe == page.categoryIndex) {
            val index = page.channels.indexOfFirst { it.externalId == chaine.externalId }
            if (index >= 0) {
                page.zapToIndex(index)
                return
            }
        }
        val liste = listes.getOrNull(indexListe)
        // Otherwise the page switches to this list, remembers it and reloads with
        // pendingInitialChannelId, so playback moves to the chosen channel after that load.
        page.categoryIndex = indexListe
        page.updateCategoryLabel()
        page.rememberCategory(liste?.id)
        page.pendingInitialChannelId = chaine.externalId
        page.loadChannels(liste?.id)
    }

    private fun basculerAffichage() {
        // Flips grouping, stores it as the preference and reloads the list in the new layout.
        regrouper = !regrouper
        versions.uneLigneParChaine = regrouper
        chargerListe(indexListe)
        peindreBande()
    }

    private fun basculerFavori() {
        // Acts on the playing channel (chaineBas), not on the strip selection.
        val chaine = chaineBas() ?: return
        // Une chaîne à plusieurs versions : on retire l'étoile de toutes ses versions favorites,
        // sinon on l'ajoute à la chaîne elle-même.
        val versionsFavorites = versions.versionsDe(chaine.externalId)
            .map { it.externalId }
            .filter { page.favoriteStore.contains(CatalogKind.LIVE, it) }
        // Example: versions A and B with only B a favorite toggles [B], removing the star. With no
        // favorite version, or no versions known, it toggles the channel itself, adding it.
        page.favoriteStore.toggle(CatalogKind.LIVE, versionsFavorites.ifEmpty { listOf(chaine.externalId) })
        page.updateFavoriteButton()
        dernierPanneau = null
        peindrePanneau()
        // The favorites list is reloaded so the strip reflects the change at once.
        if (listes.getOrNull(indexListe)?.id == "__quavolix_local_favorites__") chargerListe(indexListe)
    }

    private fun basculerVoix() {
        VoixClaires.basculer(page.activity)
        peindreBoutons()
    }

    /**
     * Order here is the left-to-right order of button focus; the replay buttons need replay,
     * language needs several tracks, voice needs VoixClaires.
     */
    private fun boutonsVisibles(): List<VuesTvMarvin.BoutonVue> = listOfNotNull(
        vues.boutonRevoir.takeIf { page.retourDisponible() },
        vues.boutonReculer.takeIf { page.retourDisponible() },
        vues.boutonGuide,
        vues.boutonSon,
        vues.boutonLangue.takeIf { langue.disponible },
        vues.boutonInfos,
        vues.boutonVoix.takeIf { VoixClaires.disponible() },
        vues.boutonFavori,
    )

    private fun cacher() {
        // Marks hidden at once; INVISIBLE is applied at fade end only if still hidden, so montrer
        // during the fade keeps the overlay shown.
        visible = false
        val habits = vues.habits
        val materiel = habits.animate()
        materiel.cancel()
        materiel.alpha(0f).setDuration(FONDU_SORTIE_MS).withEndAction { if (!visible) habits.visibility = View.INVISIBLE }.start()
    }

    private fun changerVers(cible: Int) {
        if (cible !in listes.indices) return
        // remettreToutes receives whether the list actually changes; when it reports a reset,
        // later loads skip the page's channel list.
        if (DefinitionMarvin.INSTANCE.remettreToutes(page, cible != indexListe)) definitionChoisieIci = true
        val liste = listes[cible]
        // The all-channels list is never checked. Otherwise blocksList gets chargerListe as its
        // continuation; when it reports the list blocked, loading happens only through that
        // callback.
        if (liste.id == null || !ParentalLock.blocksList(
                page.activity, page.stateProviderKey, "LIVE", liste.id, liste.nom,
            ) { chargerListe(cible) }
        ) {
            chargerListe(cible)
        }
    }

    private fun chargerListe(indexListe: Int, haute: Boolean = false) {
        val liste = listes.getOrNull(indexListe) ?: return
        // Taking the next generation makes every earlier pending load stale.
        val etape = ++generation
        this.indexListe = indexListe
        // The header is updated immediately, before any channels are read.
        vues.bandeau.remplir(listes.map { BandeauListe.Liste(it.nom) }, indexListe)

        // Captured now so a display toggle during the delay cannot mix layouts inside this load.
        val regrouper = this.regrouper
        val cle = liste.id + "|" + page.definitionChoice
        // haute forces a fresh read; otherwise the cache is tried, then the page's current
        // channels when RegleBandeTv.listeDeLaPage accepts them with a limit of 300 and no
        // definition was chosen here.
        val enMemoire = if (haute) null else listesLues[cle]
            ?: page.channels.takeUnless { definitionChoisieIci || !RegleBandeTv.listeDeLaPage(indexListe == page.categoryIndex, it.size, 300) }

        // The read is delayed by attenteLecture and checked for staleness both before and after
        // the background work.
        battement.postDelayed({
            if (etape != generation || arrete) return@postDelayed
            enFond({
                val lue = enMemoire ?: page.readChannels(liste.id)
                lue to BandeTv.lire(lue, regrouper, { it.externalId }, { it.name }, versions::representant)
            }) { resultat ->
                if (etape != generation) return@enFond
                resultat?.first?.let { lue ->
                    if (RegleBandeTv.garder(liste.id, "__quavolix_local_favorites__")) listesLues[cle] = lue
                }
                val bande = resultat?.second
                    ?: BandeTv.lire(emptyList(), false, { it.externalId }, { it.name }, versions::representant)
                chaines = bande.lignes
                groupes = bande.groupes
                numeros = bande.numeros
                ligneDe = bande.ligneDe
                vues.bandeau.nombre(chaines.size)
                // The new selection comes from RegleBandeTv.choisieAuDepart, given the new ids and
                // the current channel's id.
                choisie = RegleBandeTv.choisieAuDepart(chaines.map { it.externalId }, idEnCoursBande())
                programmes.clear()
                peindreBande()
            }
        }, RegleBandeTv.attenteLecture(chaines.isEmpty() || enMemoire != null))
    }

    private fun choisirDefinition() {
        // Counts are computed in the background; on failure the chooser opens with an empty map. A
        // pick reloads with haute so the cache is bypassed.
        enFond({ DefinitionMarvin.INSTANCE.compter(page, listes.getOrNull(indexListe)?.id) }) { compte ->
            DefinitionMarvin.INSTANCE.ouvrir(page, compte ?: emptyMap(), deroulante) {
                definitionChoisieIci = true
                chargerListe(indexListe, haute = true)
            }
        }
    }

    private fun clicPermis(): Boolean =
        RegleFenetreFermee.clicPermis(visible, page.fullscreenModalOverlay != null, fenetreFermeeLe, SystemClock.elapsedRealtime())

    internal fun peindreBande() {
        val indexEnCours = indexEnCours()
        // Only a window of rows is drawn, from the selection, the count, the scroll state and the
        // list index.
        val montrees = RegleBandeTv.fenetreMontree(choisie, chaines.size, vues.glisse, indexListe)
        // FLECHE focus is dropped back to the strip when the arrow is no longer shown.
        if (zone == RegleTouchesTv.Zone.FLECHE && !RegleBandeTv.fleche(choisie)) zone = RegleTouchesTv.Zone.BANDE
        vues.bandeau.dessinerChoisi(zone == RegleTouchesTv.Zone.BANDEAU)
        // Third argument is the focused half: -1 when the DEFINITION zone lacks focus, 0 for
        // quality, 1 for display.
        vues.definition(
            DefinitionMarvin.INSTANCE.ligne(page.definitionChoice) + "  ▾",
            texteAffichage(),
            if (zone != RegleTouchesTv.Zone.DEFINITION) -1 else if (triADroite) 1 else 0,
        )
        vues.fleche(RegleBandeTv.fleche(choisie), zone == RegleTouchesTv.Zone.FLECHE)
        vues.bande(
            montrees.map { index ->
                val chaine = chaines[index]
                // Playing row gets the on-screen label plus its version; a row never fetched shows
                // nothing; a fetched row with no title shows "Programme indisponible".
                val emission = when {
                    index == indexEnCours -> Tr.t("En cours sur votre écran") + versionEnCours(this, index)
                    !programmes.containsKey(chaine.externalId) -> ""
                    else -> programmes[chaine.externalId]?.title ?: Tr.t("Programme indisponible")
                }
                LigneBandeTv(
                    numeros.getOrNull(index)?.takeIf { it > 0 } ?: index + 1,
                    nomLigne(this, index),
                    chaine.imageUrl,
                    emission,
                    index == indexEnCours,
                    index == choisie && zone != RegleTouchesTv.Zone.BANDEAU && zone != RegleTouchesTv.Zone.DEFINITION,
                )
            },
            RegleBandeTv.restantes(montrees, chaines.size),
        )
        montrees.forEachIndexed { position, index ->
            vues.surClicLigne(position) {
                montrer()
                choisie = index
                // Tapping the playing row only repaints; any other row zaps to it.
                if (index == indexEnCours()) peindreBande() else basculer()
            }
        }
        lireProgrammesManquants(montrees.map { chaines[it] })
        // Preview and help are repainted through KeyRepeat.settle under cleApercu, and skipped
        // once stopped.
        KeyRepeat.settle(cleApercu) {
            if (!arrete) {
                peindreApercu()
                peindreAide()
            }
        }
    }

    internal fun peindreBoutons() {
        if (VoixClaires.disponible()) {
            vues.boutonVoix.voix(VoixClaires.libelle(page.activity), VoixClaires.actif(page.activity))
        }
        val visibles = boutonsVisibles()
        // With no visible buttons the BOUTONS zone is left for the strip.
        if (zone == RegleTouchesTv.Zone.BOUTONS && visibles.isEmpty()) zone = RegleTouchesTv.Zone.BANDE
        // Example: three visible buttons with bouton at 5 gives 2; no visible button gives 0.
        bouton = bouton.coerceIn(0, (visibles.size - 1).coerceAtLeast(0))
        // All nine buttons are painted, so any hidden or non-focusable one is left unselected.
        for (vue in listOf(
            vues.boutonRevoir, vues.boutonReculer, vues.boutonGuide, vues.boutonDefinition, vues.boutonSon,
            vues.boutonLangue, vues.boutonInfos, vues.boutonVoix, vues.boutonFavori,
        )) {
            vue.choisi(zone == RegleTouchesTv.Zone.BOUTONS && visibles.getOrNull(bouton) === vue)
        }
        peindreAide()
    }

    private fun peindreAide() {
        // The Back label says Home when leaving this page goes to the home screen.
        val retour = Tr.t(if (sorties.retourVaALAccueil) "Accueil" else "Retour")
        // Read once so every branch below works on the same zone.
        val zone = this.zone
        if (zone == RegleTouchesTv.Zone.BANDEAU) {
            vues.aide.montrer(
                Aide(Touche.OK, Tr.t("Choisir une liste")),
                Aide(Touche.GAUCHE_DROITE, Tr.t("Changer de liste")),
                Aide(Touche.BAS, Tr.t("Revenir aux chaînes")),
            )
            return
        }
        if (zone == RegleTouchesTv.Zone.FLECHE) {
            vues.aide.montrer(
                Aide(Touche.OK, Tr.t("Haut de la liste")),
                Aide(Touche.GAUCHE, Tr.t("Revenir aux chaînes")),
            )
            return
        }
        if (zone == RegleTouchesTv.Zone.DEFINITION && !triADroite) {
            vues.aide.montrer(
                Aide(Touche.OK, Tr.t("Choisir la qualité")),
                Aide(Touche.DROITE, Tr.t("Affichage")),
                Aide(Touche.BAS, Tr.t("Revenir aux chaînes")),
            )
            return
        }
        if (zone == RegleTouchesTv.Zone.DEFINITION) {
            vues.aide.montrer(
                Aide(Touche.OK, Tr.t("Changer l’affichage")),
                Aide(Touche.GAUCHE, Tr.t("Qualité")),
                Aide(Touche.BAS, Tr.t("Revenir aux chaînes")),
            )
            return
        }
        if (zone == RegleTouchesTv.Zone.BOUTONS) {
            val nom = boutonsVisibles().getOrNull(bouton)?.nom ?: ""
            vues.aide.montrer(
                Aide(Touche.GAUCHE_DROITE, Tr.t("Choisir")),
                Aide(Touche.OK, nom),
                Aide(Touche.RETOUR, Tr.t("Revenir aux chaînes")),
            )
            return
        }
        val ok = when {
            // OK reads "Watch <name>" for another row, empty without a valid selection, and names
            // replay or favorite on the playing row.
            !choisieEstEnCours() -> if (choisie in chaines.indices) Tr.f("Regarder %1\$s", nomLigne(this, choisie)) else ""
            page.retourDisponible() -> Tr.t("Revoir ou chaîne préférée")
            else -> Tr.t("Chaîne préférée")
        }
        vues.aide.montrer(
            Aide(Touche.HAUT_BAS, Tr.t("Parcourir les chaînes")),
            Aide(Touche.GAUCHE, Tr.t("Boutons")),
            Aide(Touche.OK, ok),
            Aide(Touche.RETOUR, retour),
        )
    }

    /** Le panneau du bas, repeint seulement quand son contenu change. */
    private fun peindrePanneau() {
        val chaine = chaineBas() ?: return
        val maintenant = System.currentTimeMillis()
        val programme = page.currentProgram
        val nom = NomChaine.affiche(chaine)
        val imageUrl = chaine.imageUrl
        val titre = programme?.title ?: Tr.t("Programme indisponible")
        val phrase = RegleBandeTv.premierePhrase(programme?.description)
        val debut = heure(programme?.startMillis)
        val fin = heure(programme?.endMillis)
        // Rounded to steps of 1/500 so small drifts between heartbeats need not produce a new
        // panel; example 0.12345 → 61.7 → 62 → 0.124.
        val avancement = (RegleBandeTv.avancement(programme?.startMillis, programme?.endMillis, maintenant) * 500f).roundToInt() / 500f
        val restant = RegleBandeTv.minutesRestantes(programme?.endMillis, maintenant)
            ?.let { "· " + Tr.f("encore %1\$d min", it) } ?: ""
        val retourDisponible = page.retourDisponible()
        // A channel without known versions is treated as its own single version; any favorite
        // version fills the star.
        val versionsChaine = versions.versionsDe(chaine.externalId).ifEmpty { listOf(chaine) }
        val favorite = versionsChaine.any { page.favoriteStore.contains(CatalogKind.LIVE, it.externalId) }
        val guide = RegleBandeTv.autour(page.currentEpgPrograms, maintenant, { startMillis }, { endMillis })
            .map { (prog, place) -> LigneGuideTv(heure(prog.startMillis), prog.title, place) }
        val panneau = PanneauBasTv(nom, imageUrl, titre, phrase, debut, fin, avancement, restant, retourDisponible, favorite, guide)
        // Buttons are repainted with the panel because replay availability may have changed.
        if (panneau != dernierPanneau) {
            dernierPanneau = panneau
            vues.panneau(panneau)
            peindreBoutons()
        }
    }

    /** La chaîne que lit la page, ou à défaut celle qu'elle a sous le curseur. */
    private fun chaineBas(): CatalogItem? =
        page.channels.getOrNull(page.playingChannelIndex.takeIf { it >= 0 } ?: page.channelIndex)

    /**
     * False when no row is selected or the playing channel is not in the current list.
     */
    private fun choisieEstEnCours() = choisie >= 0 && choisie == indexEnCours()

    /**
     * Runs each heartbeat while visible: clock, cache status and panel.
     */
    private fun habiller() {
        val maintenant = Date()
        val texteHeure = heureFormat.format(maintenant)
        val texteDate = dateFormat.format(maintenant)
        vues.horloge(texteHeure, texteDate)
        vues.cache(page.playerEngine.etatCache()?.texte())
        peindrePanneau()
    }

    private fun idEnCours(): String? {
        // The playing channel wins; the cursor channel counts only while a stream switch is
        // pending.
        val cible = page.channels.getOrNull(page.playingChannelIndex)?.externalId
        if (cible != null) return cible
        return page.channels.getOrNull(page.channelIndex)?.externalId.takeIf { page.streamSwitchPending }
    }

    /**
     * True only in full screen with a channel playing and no busy screen covering it; gates
     * auto-hide and tap-to-hide.
     */
    private fun imageDerriere() = page.fullscreenOverlay != null && page.chaineEnCours() && !occupe.visible

    private fun masquerBarrePage() {
        // Cancels the page's idle timer so its own controls do not reappear over this overlay.
        page.controlsIdle.cancel()
        page.fullscreenControlsShown = false
        page.fullscreenTopView?.visibility = View.GONE
        page.fullscreenControlsView?.visibility = View.GONE
        page.fullscreenInfoText?.visibility = View.GONE
        page.fullscreenStatusText?.alpha = 0f
    }

    private fun ouvrirGuideJour() {
        chaineBas()?.let(guideJour::ouvrir)
    }

    private fun ouvrirListes() {
        // Nothing to open before the lists are built.
        if (listes.isEmpty()) return
        // La première entrée du menu est la définition, les suivantes sont les listes.
        val entrees = listOf(DefinitionMarvin.INSTANCE.ligne(page.definitionChoice)) + listes.map { it.nom }
        // RangsMenuListes converts between list index and menu row, because row 0 is the
        // definition entry.
        deroulante.ouvrir(entrees, RangsMenuListes.rangDeLaListe(indexListe)) { position ->
            when (val choix = RangsMenuListes.choix(position, listes.size)) {
                is RangsMenuListes.Choix.Definition -> choisirDefinition()
                is RangsMenuListes.Choix.Liste -> if (choix.index != indexListe) changerVers(choix.index)
            }
        }
    }

    private fun texteAffichage(): String =
        Tr.t(if (regrouper) "1 ligne par chaîne" else "Toutes les versions")

    /** CH+/CH- par ligne de la bande quand la liste affichée est celle de la page. */
    private fun zapperParLigne(event: KeyEvent): Boolean {
        // Works only when rows group versions or a definition was chosen here, and the strip shows
        // the page's list; otherwise the page zaps on its own.
        if ((regrouper || definitionChoisieIci) && indexListe == page.categoryIndex && chaines.isNotEmpty()) {
            val depart = indexEnCours().takeIf { it >= 0 }
                ?: if (definitionChoisieIci) choisie else return false
            // Key-up is consumed so the page does not zap as well.
            if (event.action != KeyEvent.ACTION_DOWN) return true
            val sens = Zapping.sens(event.keyCode, true)
            if (sens != null) {
                montrer()
                // page.zapping.pas either warns at a list end, or moves to a row and zaps there;
                // null does nothing.
                when (val pas = page.zapping.pas(depart, sens, chaines.size)) {
                    is Zapping.Pas.Avertir -> vues.messageLecteur(ZappingAide.avertissement(pas.finDeListe))
                    is Zapping.Pas.Aller -> {
                        choisie = pas.index
                        basculer()
                    }
                    null -> {}
                }
                return true
            }
        }
        return false
    }

    /**
     * The busy screen and its explanation override the stored zone for key handling without
     * changing it.
     */
    private fun zoneActuelle(): RegleTouchesTv.Zone = when {
        occupe.explicationOuverte -> RegleTouchesTv.Zone.COMMENT_FAIRE
        occupe.visible -> RegleTouchesTv.Zone.ABONNEMENT_OCCUPE
        else -> zone
    }

    internal fun hautDeListe() {
        choisie = 0
        zone = RegleTouchesTv.Zone.BANDEAU
        // Clearing glisse resets the strip scroll so row 0 is in view.
        vues.glisse = null
        peindreBande()
    }

    /**
     * Null gives an empty string.
     */
    internal fun heure(millis: Long?): String = millis?.let { heureFormat.format(Date(it)) } ?: ""

    internal fun idEnCoursBande(): String? = chaines.getOrNull(indexEnCours())?.externalId

    /**
     * -1 when nothing plays or the playing channel has no row in the current list.
     */
    internal fun indexEnCours(): Int = idEnCours()?.let { ligneDe[it] } ?: -1

    internal fun montrer() {
        // Always resets the inactivity clock, even when already visible, so each key postpones
        // auto-hide.
        derniereTouche = SystemClock.elapsedRealtime()
        if (visible) return
        visible = true
        zone = RegleTouchesTv.Zone.BANDE
        // Showing again resets focus to the strip on the playing row, refreshes programs and
        // clock, then fades in.
        indexEnCours().takeIf { it >= 0 }?.let { choisie = it }
        peindreBande()
        relireProgrammesBande()
        habiller()
        vues.habits.animate().cancel()
        vues.habits.visibility = View.VISIBLE
        vues.habits.animate().alpha(1f).setDuration(FONDU_ENTREE_MS).start()
    }
}
