/*
 * Hosts the whole application as one activity: it keeps the shared state that the hote extension
 * functions read and write, and hands each lifecycle callback to the matching function there
 * (demarrerApplication, suspendreApplication, reprendreApplication, detruireApplication). Key
 * events pass through a fixed chain of handlers before the platform sees them, and touch events
 * are noted before normal dispatch. Helpers held with by lazy are built on first access, and a few
 * others are built by small getters that create and cache them. Background work goes to separate
 * single-thread executors, and the fields marked @Volatile are the ones whose writes must be
 * visible from those threads.
 */
package com.quavolix.app

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.window.OnBackInvokedCallback

import com.quavolix.app.aide.AideCoordinator
import com.quavolix.app.assistant.AssistantDemarrage
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.backup.BackupFlow
import com.quavolix.app.bandeannonce.CadreBandeAnnonce
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.catalog.CatalogStore
import com.quavolix.app.catalog.DailyRefresh
import com.quavolix.app.catalog.MediaDetailsStore
import com.quavolix.app.chargement.AffichageEnregistrement
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.confort.EcranEteintCouche
import com.quavolix.app.confort.LectureVoix
import com.quavolix.app.connection.ConnectionController
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.dessin.EtatDessin
import com.quavolix.app.epg.EpgPage
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.famille.TempsEcranMoniteur
import com.quavolix.app.fournisseur.EffaceurAndroid
import com.quavolix.app.history.HistoryStore
import com.quavolix.app.hote.CompletionPleine
import com.quavolix.app.hote.EnvoiTablette
import com.quavolix.app.hote.RotationTablette
import com.quavolix.app.hote.creerBackupFlow
import com.quavolix.app.hote.creerTmdbCompleter
import com.quavolix.app.hote.toucheTraitee
import com.quavolix.app.hote.railTouche
import com.quavolix.app.hote.boucleListes
import com.quavolix.app.hote.onProviderFileChosen
import com.quavolix.app.hote.runExternalEpgIfDue
import com.quavolix.app.hote.handleBackNavigation
import com.quavolix.app.hote.refreshTonightEntry
import com.quavolix.app.hote.programmerRappelSante
import com.quavolix.app.hote.demarrerApplication
import com.quavolix.app.hote.detruireApplication
import com.quavolix.app.hote.nouvelleIntention
import com.quavolix.app.hote.suspendreApplication
import com.quavolix.app.hote.reprendreApplication
import com.quavolix.app.hote.closeApplication
import com.quavolix.app.i18n.Tr
import com.quavolix.app.loading.LoadingController
import com.quavolix.app.maintenance.MediaCatalogBridge
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messages.ExitReports
import com.quavolix.app.messages.HealthMonitor
import com.quavolix.app.messages.MessagesPage
import com.quavolix.app.messagesclient.PageMessagesClient
import com.quavolix.app.metadata.TmdbCatalogCompleter
import com.quavolix.app.net.NetworkWatcher
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.playback.ProviderNetworkGate
import com.quavolix.app.playback.StartupSafety
import com.quavolix.app.provider.ProviderSessionModule
import com.quavolix.app.provider.RegleAbonnementFournisseur
import com.quavolix.app.recherche.TravailIndex
import com.quavolix.app.settings.RemiseReglagesSansEcran
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.settings.StartupUpdateStore
import com.quavolix.app.son.MusiqueAttente
import com.quavolix.app.telephone.AppareilTelephone
import com.quavolix.app.titres.CorrectionsTitresStore
import com.quavolix.app.titres.PrefixesFournisseur
import com.quavolix.app.ui.common.BarreEtatAccueil
import com.quavolix.app.ui.common.ExitConfirmation
import com.quavolix.app.ui.common.FullPageFrame
import com.quavolix.app.ui.connection.ConnectionPage
import com.quavolix.app.ui.connection.ProviderCatalogUpdateCoordinator
import com.quavolix.app.ui.favorites.FavoritesPage
import com.quavolix.app.ui.films.FilmPage
import com.quavolix.app.ui.history.HistoryPage
import com.quavolix.app.ui.marvin.MarvinCoordinator
import com.quavolix.app.ui.marvin.PageMarvin
import com.quavolix.app.ui.menu.AppMenu
import com.quavolix.app.ui.recherche.PageRechercheLoupe
import com.quavolix.app.ui.replay.ReplayCoordinator
import com.quavolix.app.ui.search.ActorPage
import com.quavolix.app.ui.series.SeriesPage
import com.quavolix.app.ui.settings.SettingsPage
import com.quavolix.app.ui.startup.DeferredStartup
import com.quavolix.app.ui.startup.StartupMaintenancePage
import com.quavolix.app.ui.tonight.TonightPage
import com.quavolix.app.ui.tv.TvPage

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class MainActivity : Activity() {
    /**
     * Every assignment, including one to the same or a null profile, switches the provider
     * subscription key built from the server URL and username. Provider prefixes and title
     * corrections are chosen as well, but only once catalogStore exists. A profile set before that
     * point changes only the subscription.
     */
    internal var activeProfile: ConnectionProfile? = null
        set(value) {
            field = value
            ProviderSessionModule.changerAbonnement(
                RegleAbonnementFournisseur.cle(value?.serverUrl, value?.username),
            )
            // catalogStore is lateinit, and reading it before assignment throws, so each
            // provider-keyed selection is guarded.
            if (::catalogStore.isInitialized) {
                PrefixesFournisseur.choisir(
                    applicationContext,
                    if (value != null) catalogStore.providerKey(value) else null,
                )
            }
            if (::catalogStore.isInitialized) {
                CorrectionsTitresStore.choisir(
                    applicationContext,
                    if (value != null) catalogStore.providerKey(value) else null,
                )
            }
        }
    internal var actorPage: ActorPage? = null
    @Volatile internal var appReady = false
    internal var appRoot: ViewGroup? = null
    @Volatile internal var backgroundMediaBusy = false
    @Volatile internal var backgroundMediaPending: ConnectionProfile? = null
    @Volatile internal var backgroundMediaRunning = false
    internal var barreEtat: BarreEtatAccueil? = null
    internal var cancelStartupUpdate: (() -> Unit)? = null
    /**
     * Like the other lateinit fields, this must be assigned before any read, or the read throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var catalogStore: CatalogStore
    internal var catalogSyncFuture: Future<*>? = null
    internal var completionPleine: CompletionPleine? = null
    internal var configurationTransferBusy = false
    internal lateinit var connectionController: ConnectionController
    internal var connectionFrame: FullPageFrame? = null
    internal var connectionFuture: Future<*>? = null
    internal lateinit var connectionPage: ConnectionPage
    internal var ecranEteintCouche: EcranEteintCouche? = null
    @Volatile internal var enregistrementCatalogue: AffichageEnregistrement.Etat? = null
    internal var envoiTablette: EnvoiTablette? = null
    internal lateinit var epgManager: EpgManager
    internal var epgPage: EpgPage? = null
    internal var favoritesPage: FavoritesPage? = null
    internal var filmPage: FilmPage? = null
    internal var forcedAttemptThisLaunch = false
    @Volatile internal var guideFournisseurMuet = false
    internal var historyPage: HistoryPage? = null
    internal lateinit var historyStore: HistoryStore
    @Volatile internal var hostResumed = false
    internal var lastBackHandledAt = 0L
    @Volatile internal var leftScreenDuringUpdate = false
    internal var ligneEnregistrement: TextView? = null
    internal lateinit var loadingController: LoadingController
    internal var maintenanceFuture: Future<*>? = null
    internal lateinit var marvinCoordinator: MarvinCoordinator
    internal var marvinPage: PageMarvin? = null
    internal lateinit var mediaCatalogBridge: MediaCatalogBridge
    internal lateinit var mediaDetailsStore: MediaDetailsStore
    internal lateinit var menu: AppMenu

    // Permet de savoir si le menu existe déjà sans lever d'exception avant son initialisation.
    internal val menuReady: Boolean get() = ::menu.isInitialized
    internal var messagesPage: MessagesPage? = null
    internal var networkListener: NetworkWatcher.Listener? = null

    // Hôte des pages secondaires; pageHostReady évite une exception s'il n'est pas encore créé.
    internal lateinit var pageHost: FrameLayout
    internal val pageHostReady: Boolean get() = ::pageHost.isInitialized
    internal var pageMessagesClient: PageMessagesClient? = null
    internal var parentalReopen = false
    @Volatile internal var pendingTvAfterResume = false
    internal lateinit var providerCatalogUpdateCoordinator: ProviderCatalogUpdateCoordinator
    internal var providerSession = 0L
    internal var providerSwitchInProgress = false
    internal var rappelSanteFait = false
    internal lateinit var replayCoordinator: ReplayCoordinator
    internal var searchPage: PageRechercheLoupe? = null
    internal var seriesPage: SeriesPage? = null
    internal var settingsPage: SettingsPage? = null
    internal lateinit var settingsStore: SettingsStore
    internal var splashFinished = false
    internal var startupBanner: TextView? = null
    @Volatile internal var startupBlocking = false
    internal lateinit var startupMaintenancePage: StartupMaintenancePage
    /**
     * Future that yields the profile and catalog counts prepared ahead of startup.
     */
    internal var startupPrefetch: Future<StartupSnapshot>? = null
    internal var systemBackCallback: OnBackInvokedCallback? = null
    internal var tempsEcranMoniteur: TempsEcranMoniteur? = null
    internal var tonightPage: TonightPage? = null
    @Volatile internal var tvOuverteA = 0L
    internal var tvPage: TvPage? = null
    @Volatile internal var updateId = 0L
    internal var voixLecture: LectureVoix? = null

    /**
     * Single thread, so submitted tasks run one at a time in submission order.
     */
    internal val worker: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * One core and one maximum thread with an unbounded queue, so tasks run one by one and are
     * never refused for lack of room. Typed as ThreadPoolExecutor, its queue and active count stay
     * reachable.
     */
    internal val maintenanceWorker =
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built on first access. The lambda lets the monitor ask at any time whether playback is
     * reserved through ProviderNetworkGate.
     */
    internal val healthMonitor by lazy {
        HealthMonitor(this) { ProviderNetworkGate.isPlaybackReserved() }
    }
    /**
     * Defaults to a no-op, so it can always be called without a null check.
     */
    internal var ecouteurPastille: () -> Unit = {}
    /**
     * The callback reads menu, so it must only run after menu has been assigned.
     */
    internal val aide by lazy { AideCoordinator(this) { menu.focusAction(AppMenu.Active.HELP) } }
    internal val activityLog by lazy { ActivityLog(this) }
    internal val startupSafety by lazy { StartupSafety(this) }
    internal val dailyRefresh by lazy { DailyRefresh(this) }
    internal val effaceurFournisseur by lazy { EffaceurAndroid(this) }
    internal val startupUpdate by lazy { StartupUpdateStore(this) }
    internal val travailIndex by lazy { TravailIndex(this) }
    internal var tvStartupFullscreenPending = true
    internal val tmdbCompleter: TmdbCatalogCompleter by lazy { creerTmdbCompleter() }
    internal val exitConfirmation by lazy { ExitConfirmation(this, this::closeApplication) }
    internal val backupFlow: BackupFlow by lazy { creerBackupFlow() }
    /**
     * Used as a stack: the last element is the top, which originScreen reads.
     */
    internal val originStack = ArrayDeque<Origin>()

    // Écran au sommet de la pile des origines, ou null si elle est vide.
    internal val originScreen: Screen? get() = originStack.lastOrNull()?.screen
    /**
     * Starts at CONNECTION. The initial value does not pass through the setter, so ExitReports
     * records a page only from the first assignment on, and every assignment is recorded, even a
     * repeat of the same screen.
     */
    internal var screen: Screen = Screen.CONNECTION
        set(value) {
            field = value
            ExitReports.notePage(this, value.name)
        }
    /**
     * A separate single thread, so tasks here never wait behind tasks queued on worker.
     */
    internal val cancellationWorker: ExecutorService = Executors.newSingleThreadExecutor()
    internal val deferredStartup = DeferredStartup()
    /**
     * Same shape as maintenanceWorker, one thread and an unbounded queue, kept apart so media work
     * does not queue behind maintenance.
     */
    internal val backgroundMediaWorker =
        ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())
    /**
     * Can be tested and set across threads in one atomic step.
     */
    internal val externalEpgRunning = AtomicBoolean(false)
    /**
     * A single stored instance, so a Handler can later remove it by identity with removeCallbacks.
     */
    internal val epgDueCheck = Runnable { runExternalEpgIfDue() }
    /**
     * Taken from elapsedRealtime when the activity is constructed. It is monotonic and unaffected
     * by changes to the wall clock.
     */
    internal val appStartedAt = SystemClock.elapsedRealtime()
    internal val assistant: AssistantDemarrage by lazy { AssistantDemarrage(this) }

    /**
     * Order matters: each handler that claims the event stops the chain. For example, a Back key
     * up while CadreBandeAnnonce.retour returns true ends here, while the matching key down
     * continues to the later handlers.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        EtatDessin.touche()
        // Only the ACTION_UP half of Back goes to the trailer frame, so the key is handled once
        // and not twice.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP &&
            CadreBandeAnnonce.retour()
        ) {
            return true
        }
        if (envoiTablette?.touche(event) == true) {
            return true
        }
        // While the assistant is open, toucheTraitee is skipped entirely and keys the assistant
        // refuses go straight to the platform.
        if (assistant.ouvert) {
            return assistant.touche(event) || super.dispatchKeyEvent(event)
        }
        return toucheTraitee(event) || super.dispatchKeyEvent(event)
    }

    /**
     * Touches are noted the same way as keys before normal dispatch.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        EtatDessin.touche()
        return super.dispatchTouchEvent(event)
    }

    /**
     * Created and cached on first call. Callers that must not create it, such as onStop, use the
     * field with a safe call instead.
     */
    internal fun ecranEteint(): EcranEteintCouche =
        ecranEteintCouche ?: EcranEteintCouche(this).also { ecranEteintCouche = it }

    /**
     * The first onResume creates the monitor, and onPause stops it only if it exists.
     */
    internal fun tempsEcran(): TempsEcranMoniteur =
        tempsEcranMoniteur ?: TempsEcranMoniteur(this).also { tempsEcranMoniteur = it }

    internal fun voix(): LectureVoix =
        voixLecture ?: LectureVoix(this).also { voixLecture = it }

    /**
     * Code 931 with RESULT_OK goes to onProviderFileChosen. Code 931 with any other result is
     * dropped without calling super. Any other code is offered to AutreLecteur and then
     * backupFlow, and reaches super only if neither claims it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 931 : retour du choix de fichier fournisseur.
        if (requestCode == 931) {
            if (resultCode == RESULT_OK) {
                onProviderFileChosen(data)
                return
            }
        } else if (!AutreLecteur.surResultat(requestCode, resultCode, data) &&
            !backupFlow.onActivityResult(requestCode, resultCode, data)
        ) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Back keys that reach the platform, after dispatchKeyEvent let them through, end in the
     * shared navigation handler.
     */
    override fun onBackPressed() {
        handleBackNavigation()
    }

    /**
     * Resources are already updated by super when RotationTablette adapts the layout.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        RotationTablette.surChangement(this)
    }

    /**
     * Tr.init runs first, so translated text is ready for everything that follows. envoiTablette
     * is created after super and before demarrerApplication runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // On a phone, TelephoneActivity takes over and this activity is finished before the app starts.
        if (AppareilTelephone.INSTANCE.ouvrirSiTelephone(this)) return super.onCreate(savedInstanceState)
        Tr.init(this)
        CheminReglages.telephone = false
        // A failure here is recorded under "app" and startup continues.
        runCatching { RemiseReglagesSansEcran.appliquer(this) }.exceptionOrNull()?.let {
            Erreurs.noter("app", "remettre les réglages sans écran", it)
        }
        // The callback holds this activity and refreshes the tonight entry only while a profile is
        // active.
        ParentalLock.onRelock = {
            if (activeProfile != null) {
                refreshTonightEntry()
            }
        }
        super.onCreate(savedInstanceState)
        envoiTablette = EnvoiTablette.creer(this)
        demarrerApplication(savedInstanceState)
    }

    /**
     * Tablet link, voice and waiting music are released before detruireApplication and
     * super.onDestroy.
     */
    override fun onDestroy() {
        envoiTablette?.envoi?.debrancher()
        voixLecture?.liberer()
        MusiqueAttente.liberer()
        if (::catalogStore.isInitialized) detruireApplication()
        super.onDestroy()
    }

    /**
     * Short-circuit: boucleListes sees the key only if railTouche did not take it, and super only
     * if neither did.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return railTouche(keyCode, event) || boucleListes(keyCode, event) ||
            super.onKeyDown(keyCode, event)
    }

    /**
     * After the intent is handled, the tablet remote opens if the link reports that the TV is
     * playing.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        nouvelleIntention(intent)
        val envoi = envoiTablette?.envoi
        if (envoi != null && envoi.teleLit()) {
            envoi.ouvrirTelecommande()
        }
    }

    /**
     * Music and the screen-time monitor stop before suspendreApplication, and super runs last.
     */
    override fun onPause() {
        MusiqueAttente.pause()
        tempsEcranMoniteur?.arreter()
        suspendreApplication()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        backupFlow.onRequestPermissionsResult(requestCode)
    }

    /**
     * super runs first, then the app resumes, and only then do the monitor, health reminder and
     * music start.
     */
    override fun onResume() {
        super.onResume()
        reprendreApplication()
        tempsEcran().demarrer()
        programmerRappelSante()
        MusiqueAttente.reprendre(this)
    }

    /**
     * Whether parental protection exists is captured into parentalReopen before relock, so the
     * next return can reopen it.
     */
    override fun onStop() {
        super.onStop()
        ecranEteintCouche?.allumer()
        voixLecture?.arreter()
        parentalReopen = ParentalLock.hasProtection(this)
        ParentalLock.relock()
    }

    /**
     * Every trim level is passed through to the health monitor unchanged.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        healthMonitor.onTrimMemory(level)
    }

    /**
     * One entry of originStack: the screen and view to return to, restore to bring them back, and
     * release to free them.
     */
    class Origin(
        val screen: Screen,
        val view: View,
        val restore: () -> Unit,
        val release: () -> Unit,
    )

    /**
     * Each name is what ExitReports records through the screen setter, so renaming a constant
     * changes the reported page names.
     */
    enum class Screen {
        HOME,
        TONIGHT,
        CONNECTION,
        FILMS,
        TV,
        SERIES,
        EPG,
        REPLAY,
        FAVORITES,
        HISTORY,
        SETTINGS,
        MESSAGES,
        SEARCH,
        ACTOR,
        HELP,
    }

    /**
     * Result of startupPrefetch. Either part may be null.
     */
    class StartupSnapshot(
        val profile: ConnectionProfile?,
        val counts: CatalogCounts?,
    )
}
