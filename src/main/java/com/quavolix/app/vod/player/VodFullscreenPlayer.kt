/*
 * The fullscreen VOD player: the screen over the activity that shows the engine's picture, the
 * controls, the timeline and the modals. open starts a film, close hides the screen and tells the
 * page through onClose. The vod.player files add the display, modals, skips and subtitles.
 */
package com.quavolix.app.vod.player

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.graphics.Color
import android.graphics.Typeface
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.quavolix.app.equalizer.EqualizerSettings
import com.quavolix.app.i18n.Tr
import com.quavolix.app.lofavod.LofaVod
import com.quavolix.app.opensubtitles.OnlineSubtitleOverlay
import com.quavolix.app.opensubtitles.OnlineSubtitleStore
import com.quavolix.app.opensubtitles.SubtitleRequest
import com.quavolix.app.settings.SettingsStore
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import java.text.SimpleDateFormat
import java.util.Locale

class VodFullscreenPlayer(
    internal val activity: Activity,
    internal val engine: VodPlayerEngine = VodPlayerEngine(activity),
    /** Un film ou un épisode : la reprise des films (LofaVod) suit la lecture ; pas un replay. */
    repriseFilm: Boolean = true,
    private val onClose: () -> Unit,
) {
    internal val ui = UiKit(activity, true)
    internal val handler = Handler(Looper.getMainLooper())
    internal val settings = SettingsStore(activity)
    internal val toon: Boolean get() = AppTheme.fripon
    internal val accent: Int get() = ui.highlightColor()
    internal val player: ExoPlayer get() = engine.player
    internal val equalizer: EqualizerSettings.State get() = EqualizerSettings(activity).state()
    internal val clock = SimpleDateFormat("HH:mm", Locale.FRANCE)
    internal val onlineStore = OnlineSubtitleStore(activity)
    private val images = RemoteImageLoader()
    internal var horloge: Horloge = HorlogeExo({ engine.player }, { surSautDemande?.invoke() })

    var isOpen: Boolean = false
        private set

    // Vues de l'écran, construites à l'ouverture.
    internal var overlay: FrameLayout? = null
    internal var topBlock: View? = null
    internal var bottomBlock: View? = null
    internal var playButton: Button? = null
    internal var nextButton: Button? = null
    internal var plusButton: Button? = null
    internal var subtitleButton: Button? = null
    internal var autreButton: Button? = null
    internal var lastControlFocus: View? = null
    internal var timeline: VodTimeline? = null
    internal var splash: PreparingSplash? = null
    internal var centerBadge: TextView? = null
    internal var titleText: TextView? = null
    internal var stateText: TextView? = null
    internal var clockText: TextView? = null
    internal var endText: TextView? = null
    internal var elapsedText: TextView? = null
    internal var remainingText: TextView? = null
    internal var soundChip: TextView? = null
    internal var audioChip: TextView? = null
    internal var subtitleChip: TextView? = null

    // Fenêtre modale ouverte et vue qui reprend le focus à sa fermeture.
    internal var modal: View? = null
    internal var modalReturnFocus: View? = null
    var surFermetureModal: (() -> Unit)? = null

    // Saut en attente : la cible s'affiche au lieu de la position.
    internal var skipPending = false
    internal var skipTargetMs = 0L
    internal var skipBaseMs = 0L
    internal val skipStepMs = 10_000L
    val delaiRegroupementSauts = 700L
    internal val commitSkip = Runnable { VodSautsKt.applyPendingSkip(this) }
    internal val hideBadge = Runnable { if (!skipPending) centerBadge?.visibility = View.GONE }
    internal val autoHide = Runnable { if (canAutoHide()) hideControls() }
    internal val splashTimeout = Runnable { hideSplash() }

    // La lecture en cours.
    internal var lastUrl: String? = null
    internal var failed = false
    internal var failedPositionMs = 0L
    internal var infoProvider: () -> Info? = InfoProviderNullAction
    internal var next: Next? = null
    internal var subtitleRequest: SubtitleRequest? = null
    internal var onlineSubtitles: OnlineSubtitleOverlay? = null
    internal var onlineLabel = ""
    internal var onlineGeneration = 0
    internal var remplir = false

    // Garde anti-enchaînement des épisodes.
    internal var bingeModalActif = false
    internal var bingeDecompte: Runnable? = null
    internal var bingeSansAppui = 0

    // Autre lecteur (application externe).
    var autreLecteurPossible = true
    internal var autreLecteurAffiche = false
    internal var autreLecteurDepuis = 0L
    internal var autreLecteurDirect = false
    internal var autreLecteurFocusPerdu = false
    internal var autreLecteurFocusRetrouve = 0L
    internal var conseilPourUrl: String? = null
    internal var mentionPourUrl: String? = null
    var surAutreLecteur: (() -> Unit)? = null
    var surLoopingAlternatif: ((RegleLoopingAlternatif.Entree, Long) -> Boolean)? = null
    var surLancementAutreLecteur: (() -> Unit)? = null
    var surLecteurExterne: (() -> Unit)? = null
    var surRetourExterne: ((Long, Long, Boolean) -> Unit)? = null

    // Ce que la reprise (LofaVod) suit de la lecture.
    var surOuverture: ((String, Long) -> Unit)? = null
    var surReessai: (() -> Boolean)? = null
    var surFermeture: (() -> Unit)? = null
    var bloquerLecture: ((String) -> Boolean)? = null
    var surSautDemande: (() -> Unit)? = null
    var onEnded: (() -> Boolean)? = null
    var erreurGeree: ((PlaybackException) -> Boolean)? = null

    /** Les évènements du lecteur : état, erreur, taille et première image. */
    private val ecoute = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            if (!isOpen) return
            // 4 : fin du film ; une fin gérée par la reprise (coupure) ne ferme rien.
            if (playbackState == 4 && onEnded?.invoke() != true) finApresCoupure()
            refreshStatus()
        }

        override fun onPlayerError(error: PlaybackException) {
            if (!isOpen) return
            if (erreurGeree?.invoke(error) == true) return
            montrerEchec(error, Tr.t("La lecture a échoué."))
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (videoSize.width > 0 && videoSize.height > 0) onVideoSize?.invoke(videoSize.width, videoSize.height)
        }

        override fun onRenderedFirstFrame() {
            if (!isOpen) return
            hideSplash()
            refreshStatus()
        }
    }

    init {
        engine.player.addListener(ecoute)
        engine.quandLecteurReconstruit { ancien, nouveau ->
            ancien.removeListener(ecoute)
            nouveau.addListener(ecoute)
        }
        if (repriseFilm) LofaVod.brancher(this, engine, activity)
    }

    // Ce que la page fiche confie au lecteur.
    var vueEnvoi: View? = null
    var autresQualites: () -> List<AutreQualite> = { emptyList() }
    var autresVersions: () -> List<AutreQualite> = { emptyList() }
    var rangQualiteEnCours: () -> Int = { 0 }
    var onVideoSize: ((Int, Int) -> Unit)? = null

    /** Ouvre l'écran et lance l'adresse à la position donnée. */
    fun open(
        url: String,
        startPositionMs: Long,
        title: String,
        subtitle: String?,
        infoLabel: () -> Any? = InfoProviderNullAction,
        next: Next? = null,
        sousTitres: SubtitleRequest? = null,
        fiche: (() -> Info?)? = null,
    ) {
        if (!isOpen) {
            val root = overlay ?: FrameLayout(activity).apply {
                isFocusable = true
                setBackgroundColor(0xFF000000.toInt())
            }.also { overlay = it }
            (activity.window.decorView as ViewGroup).addView(root, ViewGroup.LayoutParams(-1, -1))
            isOpen = true
            // L'écran lit l'adresse et la suite de la lecture qu'il ouvre.
            lastUrl = url
            this.next = next
            buildScreen(root)
            // Les commandes se masquent 7 s après l'ouverture, même sans focus sur ❚❚ (écran tactile).
            touch()
        }
        switchTo(url, startPositionMs, title, subtitle, infoLabel, next, sousTitres, fiche)
    }

    /** Passe à une autre adresse sans refermer l'écran (épisode suivant, autre qualité). */
    fun switchTo(
        url: String,
        startPositionMs: Long,
        title: String,
        subtitle: String?,
        infoLabel: () -> Any? = InfoProviderNullAction,
        next: Next? = null,
        sousTitres: SubtitleRequest? = null,
        fiche: (() -> Info?)? = null,
    ) {
        closeModal(false)
        // ⏭ montre qu'il y a un épisode suivant, à chaque lecture et pas seulement à la construction de l'écran ;
        // caché avec le focus, il le laisse à la fiche dessous, que reprendreFocus rend à l'écran.
        nextButton?.visibility = if (next != null) View.VISIBLE else View.GONE
        wireControlFocus()
        // La télécommande passe à l'écran, pas à la fiche dessous (une modale fermée la lui laisse).
        reprendreFocus()
        lastUrl = url
        failed = false
        failedPositionMs = 0L
        // Sans fiche donnée, la fiche « infos » reprend le titre et la ligne d'infos de la page ;
        // une lecture qui a une suite est un épisode.
        infoProvider = fiche ?: {
            Info(Tr.t(if (next != null) "Série" else "Film"), title, subtitle, null,
                listOfNotNull(infoLabel()?.toString()), null, null, emptyList(), emptyList())
        }
        this.next = next
        subtitleRequest = sousTitres
        onlineGeneration++
        titleText?.text = if (subtitle.isNullOrBlank()) title else "$title · $subtitle"
        showSplash(isSeries())
        engine.titreCourant = title
        surOuverture?.invoke(url, startPositionMs)
        // Un format déjà connu comme illisible n'est pas relancé : le message est posté.
        if (bloquerLecture?.invoke(url) == true) return
        engine.play(url, startPositionMs)
        applySavedOnlineSubtitle()
    }

    /** Une liste de choix dans une fenêtre défilante, la ligne choisie ayant le focus. */
    fun montrerListe(titre: String, note: String?, lignes: List<LigneChoix>, choisie: Int) {
        val panel = modalPanel(titre, note)
        val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        var focus: View? = null
        lignes.forEachIndexed { i, ligne ->
            lateinit var bouton: Button
            bouton = choiceButton(ligne.libelle, ligne.marquee) {
                val libelle = ligne.action()
                if (libelle == null) closeModal() else bouton.text = libelle
            }
            if (!ligne.lisible) bouton.alpha = 0.6f
            addChoice(liste, bouton)
            if (i == choisie) focus = bouton
        }
        panel.addView(ScrollView(activity).apply { addView(liste) },
            LinearLayout.LayoutParams(-1, ui.vh(0.62f)))
        openModal(panel, playButton, focus, 0.62f)
    }

    /** Montre l'échec de la lecture et retient la position où elle s'est arrêtée. */
    fun montrerEchec(erreur: PlaybackException, texte: String) {
        failed = true
        failedPositionMs = player.currentPosition
        engine.noteJournal("Échec : ${erreur.errorCodeName} ${erreur.message}")
        hideSplash()
        splash?.show(texte)
        showControls(true)
    }

    fun handleKeyEvent(event: KeyEvent): Boolean {
        if (!isOpen) return false
        if (event.action != KeyEvent.ACTION_DOWN) return true
        return when (event.keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                when {
                    modal != null -> closeModal()
                    skipPending -> VodSautsKt.cancelPendingSkip(this)
                    controlsVisible() -> hideControls()
                    else -> close()
                }
                true
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                VodSautsKt.togglePlay(this); true
            }
            KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_MEDIA_REWIND ->
                if (modal == null && !controlsVisible()) { VodSautsKt.skip(this, -1); true } else { touch(); false }
            KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ->
                if (modal == null && !controlsVisible()) { VodSautsKt.skip(this, 1); true } else { touch(); false }
            else -> {
                if (modal == null && !controlsVisible()) showControls(true) else touch()
                false
            }
        }
    }

    /** Ferme l'écran ; notify prévient la page par onClose. */
    fun close(notify: Boolean = true) {
        if (!isOpen) return
        closeModal(false)
        handler.removeCallbacksAndMessages(null)
        onlineSubtitles?.release()
        onlineSubtitles = null
        engine.stop()
        isOpen = false
        overlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        surFermeture?.invoke()
        if (notify) onClose()
    }

    internal fun loadImage(url: String?, view: ImageView) = images.load(url, view)

    /** Un texte à la taille donnée en part de l'écran. */
    internal fun text(fraction: Float, bold: Boolean = false, color: Int = Color.WHITE): TextView =
        TextView(activity).apply {
            setTextColor(color)
            ui.textPx(this, fraction)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
        }

    /** Une pastille de caractéristique de la fiche. */
    internal fun chip(): TextView = text(0.020f, bold = true).apply {
        setPadding(ui.vw(0.008f), ui.vh(0.006f), ui.vw(0.008f), ui.vh(0.006f))
        background = ui.roundedBackground(Color.argb(60, 255, 255, 255), 14f)
    }

    /** L'encre douce : blanc de l'opacité donnée, ou l'encre douce du thème toon. */
    internal fun doux(alpha: Int): Int = if (toon) Toon.ENCRE_DOUCE else Color.argb(alpha, 255, 255, 255)

    /** Met l'icône sur le bouton de commande et son nom en description. */
    internal fun setControlLabel(button: Button, icone: String, libelle: String) {
        button.text = icone
        button.contentDescription = libelle
    }

    /** Une fiche d'information montrée par le bouton « infos ». */
    class Info(
        val kindLabel: String,
        val title: String,
        val subtitle: String?,
        val posterUrl: String?,
        val facts: List<String>,
        val rating: String?,
        val overview: String?,
        val extraLines: List<String>,
        val people: List<Person>,
    )

    class Person(val name: String, val photoUrl: String?)

    /** L'épisode suivant proposé en fin de lecture. */
    class Next(val label: String, val start: () -> Unit)

    /** Une autre qualité ou version du même film, lancée à la position donnée. */
    class AutreQualite(val libelle: String, val rang: Int, val lancer: (Long) -> Unit)

    /**
     * Une ligne d'une liste de choix : marquee la met en avant, une ligne non lisible est atténuée.
     * action rend le nouveau libellé de la ligne, ou null pour fermer la liste.
     */
    class LigneChoix(
        val libelle: String,
        val marquee: Boolean = false,
        val lisible: Boolean = true,
        val action: () -> String? = LigneChoixNullAction,
    )

    companion object {
        const val INK_SOFT = 0xB3FFFFFF.toInt()

        /** 3 725 000 ms → "1:02:05", 65 000 ms → "01:05". */
        fun formatTime(ms: Long): String {
            val s = (ms / 1000L).coerceAtLeast(0L)
            return if (s >= 3600L) String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600L, s / 60L % 60L, s % 60L)
            else String.format(Locale.ROOT, "%02d:%02d", s / 60L, s % 60L)
        }
    }
}
