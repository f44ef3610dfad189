/*
 * Shows a trailer control that plays a list of trailer videos in a YouTube iframe player inside a
 * WebView, laid over the activity's content. A click on the target or a handled key is turned into
 * an action by RegleTouchesBandeAnnonce and run by agir. lancer builds the window and player
 * lazily and loads the page. The page reports back through the Pont bridge, and those reports are
 * posted to the main thread. A missing answer, a player error or a WebView that cannot be created
 * goes through echec, which asks RegleBandeAnnonce whether to try the next video or to release
 * everything and hide the control.
 */
package com.quavolix.app.bandeannonce

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TmdbClient

/**
 * Plays trailers in a player window laid over the activity. A failing video gives way to the next
 * one, and when none is left the control disappears.
 */
class CadreBandeAnnonce(
    private val activite: Activity,
    list: List<TmdbClient.VideoTmdb>,
    private val couleur: Int,
    /** Le contrôle, caché quand plus aucune vidéo ne peut être lue. */
    val vue: View,
    /** La vue dont le clic lance la bande-annonce ou la met en pause. */
    val cible: View,
    private val surDisparition: () -> Unit,
) {
    /** Videos worth trying, as chosen for the viewer's language. */
    private val choix = RegleBandeAnnonce.INSTANCE.choisir(list, Tr.language)

    /**
     * Index into choix of the video being played. It only ever increases, and only in echec.
     */
    private var rang = 0
    /**
     * The setter calls surOuverture on every assignment, so lancer reports true again even when
     * the window is already open.
     */
    var ouvert = false
        private set(value) {
            field = value
            surOuverture?.invoke(value)
        }
    /**
     * Set when the page's onReady calls the bridge, and reset by each lancer, so the timeout
     * judges only the current load.
     */
    private var pret = false
    /**
     * Key code of the last press that was kept, so its matching release can be kept too.
     */
    private var toucheGardee: Int? = null
    /**
     * Once true it stays true: lancer does nothing and disponible becomes false.
     */
    private var libere = false

    /** Prévenue à chaque ouverture ou fermeture de la fenêtre. */
    var surOuverture: ((Boolean) -> Unit)? = null
    /** Set once the next video has been tried after a failure. */
    private var suivanteEssayee = false

    /** The player, created on first play. */
    private var web: WebView? = null
    /** The window the trailer is played in, at 16/9. */
    private var boite: FrameLayout? = null
    private var calque: FrameLayout? = null

    /**
     * Everything that changes state runs on the main thread. The bridge methods are called on a
     * WebView background thread, so they post their work here.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val densite = activite.resources.displayMetrics.density

    /** A player that never answers counts as a failure. */
    private val delaiDepasse = Runnable {
        // The timeout only counts while a load is under way. Closing the window, or a ready
        // signal, cancels it first.
        if (ouvert && !pret) echec(null, "pas de réponse du lecteur")
    }

    /** Exécute une action venue d'une touche ou d'un clic. */
    private fun agir(action: RegleTouchesBandeAnnonce.Action) = when (action) {
        RegleTouchesBandeAnnonce.Action.LECTURE -> lancer()
        RegleTouchesBandeAnnonce.Action.PAUSE_REPRISE -> js("lecturePause()")
        RegleTouchesBandeAnnonce.Action.RECULER -> js("deplacer(-10)")
        RegleTouchesBandeAnnonce.Action.AVANCER -> js("deplacer(10)")
        RegleTouchesBandeAnnonce.Action.ARRET,
        RegleTouchesBandeAnnonce.Action.ARRET_ET_DEPLACER -> arreter()
        RegleTouchesBandeAnnonce.Action.RIEN -> Unit
    }

    /**
     * The same view starts playback while closed and toggles pause while open.
     */
    init {
        cible.setOnClickListener {
            agir(
                if (!ouvert) RegleTouchesBandeAnnonce.Action.LECTURE
                else RegleTouchesBandeAnnonce.Action.PAUSE_REPRISE,
            )
        }
    }

    /** The player : not focusable, JavaScript on, autoplay allowed, bridged to the page as TvZapeo. */
    @SuppressLint("SetJavaScriptEnabled")
    private fun creerWebView() = WebView(activite).apply {
        // Keeping the player out of focus leaves D-pad keys to the activity, which can pass them
        // to touche.
        isFocusable = false
        isFocusableInTouchMode = false
        isClickable = false
        setOnTouchListener { _, _ -> false }
        setBackgroundColor(Color.BLACK)
        settings.apply {
            javaScriptEnabled = true
            mediaPlaybackRequiresUserGesture = false
            domStorageEnabled = true
        }
        // The page calls pret, fin and erreur on this bridge object.
        addJavascriptInterface(Pont(), "TvZapeo")
    }

    /** The player window : black, shrunk to the video, closed by its round cross or by tapping out. */
    private fun fenetre(): FrameLayout {
        // The window is built once per opening. fermerFenetre clears boite, so the next lancer
        // builds it again.
        boite?.let { return it }
        val m = activite.resources.displayMetrics
        // Width is 92% of the screen in portrait and 70% in landscape, capped so the 16/9 height
        // stays within 85% of the screen height. For 1920×1080, min(1344, 1632) is 1344, giving a
        // 1344×756 box. For 1080×1920, 993 wins, giving 993×558.
        val cote = minOf(
            (m.widthPixels * (if (m.heightPixels > m.widthPixels) 0.92f else 0.7f)).toInt(),
            m.heightPixels * 16 / 9 * 85 / 100,
        )

        // La boîte : le film au format 16/9, en haut à droite le rond qui ferme.
        val b = FrameLayout(activite).apply {
            setBackgroundColor(Color.BLACK)
            isClickable = true
            isFocusable = false
            // Cliquée, la vidéo s'interrompt ou reprend.
            setOnClickListener { agir(RegleTouchesBandeAnnonce.Action.PAUSE_REPRISE) }
        }
        val fermer = TextView(activite).apply {
            text = "✕"; contentDescription = Tr.t("Fermer")
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(0xA0000000.toInt())
            }
            isFocusable = false
            setOnClickListener { arreter() }
        }
        b.addView(
            fermer,
            FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP or Gravity.END).apply {
                setMargins(0, dp(8), dp(8), 0)
            },
        )

        // Un clic en dehors ferme la fenêtre ; le calque est posé par-dessus l'activité (android.R.id.content).
        val calque = FrameLayout(activite).apply {
            setBackgroundColor(0xBE000000.toInt())
            isClickable = true
            isFocusable = false
            // The high elevation draws the overlay above the activity's other views.
            elevation = 2000f
            setOnClickListener { arreter() }
            // Clicks inside the box hit the box's own listener and toggle pause. Only clicks on
            // the dimmed margin reach this overlay's listener and close it.
            addView(b, FrameLayout.LayoutParams(cote, cote * 9 / 16, Gravity.CENTER))
        }
        activite.findViewById<FrameLayout>(android.R.id.content)
            ?.addView(calque, FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        this.calque = calque
        boite = b
        // The most recently built window becomes the one that retour acts on.
        enCours = java.lang.ref.WeakReference(this)
        return b
    }

    private fun fermerFenetre() {
        // Returns when no window exists, so calling it twice is harmless. The WebView is detached
        // rather than destroyed, so lancer can reuse it.
        val cal = calque ?: return
        calque = null
        boite = null
        web?.let { (it.parent as? ViewGroup)?.removeView(it) }
        (cal.parent as? ViewGroup)?.removeView(cal)
    }

    /**
     * Rounds to the nearest pixel. At density 1.5, 40 dp becomes 60.5, which truncates to 60.
     */
    private fun dp(v: Int) = (v * densite + 0.5f).toInt()

    /** One statement into the trailer page ; ignored while the window is closed. */
    private fun js(code: String) {
        if (ouvert) web?.evaluateJavascript(code, null)
    }

    /** Plays the current choice in the window. */
    private fun lancer() {
        // Returns when rang has moved past the last choice.
        val video = choix.getOrNull(rang) ?: return
        if (libere) return
        // A WebView that cannot be created is treated as a failure with no error code.
        val w = web ?: runCatching { creerWebView() }
            .onFailure { echec(null, "lecteur absent") }.getOrNull() ?: return
        web = w

        ouvert = true
        pret = false
        val b = fenetre()
        (w.parent as? ViewGroup)?.let { if (it !== b) it.removeView(w) }
        // Inserted at index 0 so the close cross, added earlier, stays drawn above the player.
        if (w.parent == null) b.addView(w, 0, FrameLayout.LayoutParams(-1, -1))

        w.visibility = View.VISIBLE
        // The base URL and the player's origin variable come from the same constant, so the page's
        // origin matches what the player is told.
        w.loadDataWithBaseURL(ORIGINE, page(video.cle), "text/html", "utf-8", null)
        // Removing before posting keeps at most one pending timeout.
        handler.removeCallbacks(delaiDepasse)
        handler.postDelayed(delaiDepasse, DELAI_MS)
    }

    /** The page embedding the YouTube player ; the key is escaped for the script string. */
    private fun page(cle: String): String {
        // Backslashes are doubled first so the backslashes added by the quote escape are not
        // doubled again. Escaping "<" keeps the key from closing the script tag.
        val cleSure = cle.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\u003c")
        return """<!doctype html><html><head><meta name="viewport" content="width=device-width,initial-scale=1">
<style>html,body{margin:0;height:100%;background:#000;overflow:hidden}#j{width:100%;height:100%}</style></head><body><div id="j"></div>
<script>
var joueur=null;
function onYouTubeIframeAPIReady(){
 joueur=new YT.Player('j',{width:'100%',height:'100%',videoId:'$cleSure',
  playerVars:{controls:0,rel:0,playsinline:1,iv_load_policy:3,hl:'${Tr.language}',autoplay:1,origin:'${ORIGINE.trimEnd('/')}'},
  events:{onReady:function(e){TvZapeo.pret();e.target.playVideo();},
   onStateChange:function(e){if(e.data===0)TvZapeo.fin();},
   onError:function(e){TvZapeo.erreur(e.data);}}});
}
function lecturePause(){if(!joueur||!joueur.getPlayerState)return;if(joueur.getPlayerState()===1)joueur.pauseVideo();else joueur.playVideo();}
function deplacer(s){if(joueur&&joueur.getCurrentTime)joueur.seekTo(Math.max(0,joueur.getCurrentTime()+s),true);}
function arreter(){if(joueur&&joueur.stopVideo)joueur.stopVideo();}
</script>
<script src="https://www.youtube.com/iframe_api"></script>
</body></html>"""
    }

    /** Logs a failure, then tries the next video or makes the control disappear. */
    private fun echec(code: Int?, quoi: String) {
        // Read before arreter so the log names the video that failed.
        val video = choix.getOrNull(rang)
        // Journal inscrit dans un bloc "runCatching" : un journal en panne ne doit ni interrompre la bande-annonce ni bloquer l'exécution.
        runCatching {
            ActivityLog(activite).record(
                ActivityLog.Event.BANDE_ANNONCE,
                "échec · $quoi" +
                    (code?.let { " · code $it" } ?: "") +
                    (video?.let { " · type ${it.type}" } ?: ""),
            )
        }
        arreter()

        // The decision uses the player's error code, whether a next video was already tried, and
        // whether another choice remains.
        when (RegleBandeAnnonce.INSTANCE.apresEchec(code, suivanteEssayee, rang + 1 < choix.size)) {
            RegleBandeAnnonce.Suite.VIDEO_SUIVANTE -> {
                suivanteEssayee = true
                rang++
                lancer()
            }
            RegleBandeAnnonce.Suite.DISPARAITRE -> {
                // Releasing before hiding means any later click or key finds lancer inert.
                liberer()
                vue.visibility = View.GONE
                surDisparition()
            }
        }
    }

    fun arreter() {
        // Returns early when closed, which is the case when the WebView could not be created, so
        // echec can always call it.
        if (!ouvert) return
        ouvert = false
        handler.removeCallbacks(delaiDepasse)
        val w = web
        if (w != null) {
            // The page's stop call runs first, then about:blank unloads the player. A failure here
            // is logged and the window still closes.
            runCatching { w.evaluateJavascript("arreter()", null); w.loadUrl("about:blank") }
                .onFailure { Erreurs.noter("bandeannonce", "arrêter la bande-annonce", it) }
            w.visibility = View.GONE
        }
        fermerFenetre()
    }

    /** Whether there is a video to offer and the player is not released. */
    val disponible: Boolean get() = choix.isNotEmpty() && !libere

    /** Releases the player for good. */
    fun liberer() {
        if (libere) return
        // arreter already closes an open window. The explicit fermerFenetre also covers a window
        // left built while ouvert is false.
        arreter()
        fermerFenetre()
        libere = true
        handler.removeCallbacks(delaiDepasse)
        web?.let {
            // Detached before destroy. Errors are logged, and web is cleared whatever happens.
            runCatching { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }
                .onFailure { e -> Erreurs.noter("bandeannonce", "libérer le lecteur", e) }
        }
        web = null
    }

    /**
     * Traite une touche ; renvoie si elle est gardée. Une touche gardée à l'appui l'est aussi
     * au relâchement.
     */
    fun touche(event: KeyEvent): Boolean {
        val touche = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE -> RegleTouchesBandeAnnonce.Touche.OK
            KeyEvent.KEYCODE_DPAD_LEFT -> RegleTouchesBandeAnnonce.Touche.GAUCHE
            KeyEvent.KEYCODE_DPAD_RIGHT -> RegleTouchesBandeAnnonce.Touche.DROITE
            KeyEvent.KEYCODE_DPAD_UP -> RegleTouchesBandeAnnonce.Touche.HAUT
            KeyEvent.KEYCODE_DPAD_DOWN -> RegleTouchesBandeAnnonce.Touche.BAS
            // Back and the key code 111 both count as RETOUR.
            KeyEvent.KEYCODE_BACK, 111 -> RegleTouchesBandeAnnonce.Touche.RETOUR
            else -> RegleTouchesBandeAnnonce.Touche.AUTRE
        }

        // A release never triggers an action. It is kept only if its press was kept, and clearing
        // toucheGardee keeps a later stray release from matching.
        if (event.action == KeyEvent.ACTION_UP) {
            val gardee = toucheGardee == event.keyCode
            toucheGardee = null
            return gardee
        }

        // Anything other than a release, repeats included, is turned into an action. The action
        // depends on the key and on whether the window is open.
        val action = RegleTouchesBandeAnnonce.INSTANCE.action(touche, ouvert)
        val gardee = RegleTouchesBandeAnnonce.INSTANCE.gardee(action)
        toucheGardee = if (gardee) event.keyCode else null
        agir(action)
        return gardee
    }

    /** The JavaScript listener for the YouTube player : the page talks, the control listens. */
    inner class Pont {
        @JavascriptInterface
        fun pret() { handler.post { pret = true; handler.removeCallbacks(delaiDepasse) } }

        @JavascriptInterface
        fun fin() { handler.post { arreter() } }

        @JavascriptInterface
        fun erreur(code: Int) { handler.post { echec(code, "erreur du lecteur") } }
    }

    companion object {
        private const val ORIGINE = "https://lecteur.example/"
        /** Passé ce délai sans réponse du lecteur, la vidéo compte comme en échec. */
        private const val DELAI_MS = 20_000L

        /**
         * A weak reference, so the companion does not keep a control or its activity from being
         * collected.
         */
        private var enCours: java.lang.ref.WeakReference<CadreBandeAnnonce>? = null

        /** Le retour coupe la bande-annonce ouverte, s'il y en a une. */
        fun retour(): Boolean {
            // Returns false when no window was ever built, the control has been collected, or its
            // window is closed. In those cases the caller handles Back itself.
            val c = enCours?.get() ?: return false
            if (!c.ouvert) return false
            c.arreter()
            return true
        }
    }
}
