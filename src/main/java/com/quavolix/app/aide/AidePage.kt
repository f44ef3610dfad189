/*
 * Builds a help screen that pairs an animated drawing with a focusable list of gestures, chosen
 * for touch or remote, plus a footer link to the release notes. Every selection, by focus or
 * click, goes through choisir, which updates the drawing, highlights the row and rearms a timer on
 * the main-thread handler. While demo stays true and the view is attached, that timer steps to the
 * next gesture every five seconds. Any key or click on the list clears demo for good.
 */
package com.quavolix.app.aide

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.MenuKey
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit
import com.quavolix.app.ui.common.Viewport
import com.quavolix.app.ui.settings.Pal

/**
 * Page d'aide courte : les gestes qui marchent partout dans l'appli (la
 * télécommande OU le tactile selon l'appareil), sous forme d'une
 * animation.
 *
 * Ergonomie télé :
 *   - Le geste animé défile TOUT SEUL en boucle tant que personne n'a
 *     interagi.
 *   - La liste à droite mène : le focus sur un geste rejoue son
 *     animation.
 */
class AidePage(
    private val activity: Activity,
    private val onMenu: () -> Unit,
    ciblerCategorie: String? = null
) {
    private val ui = UiKit(activity)
    private val handler = Handler(Looper.getMainLooper())
    private val accent = ui.highlightColor()
    /**
     * When true, the title gets Toon styling and the rows and footer get extra bottom padding.
     */
    private val toon = AppTheme.fripon
    /** true sur tablette : gestes tactiles au lieu des touches de la
     *  télécommande. */
    private val tactile = Viewport.tablette
    /**
     * Picked once at construction; its order sets the row order, the demo order and the index that
     * courant refers to.
     */
    private val gestes = if (tactile) GestesAide.tactile() else GestesAide.telecommande()

    /** L'animation du geste montré. */
    private val dessin = DessinAide(activity, accent, AppTheme.dark, tactile)

    /** Les lignes cliquables du sommaire. */
    private val lignes = ArrayList<LinearLayout>()
    /** L'appel vers les nouveautés, tout en bas du sommaire. */
    private lateinit var nouveautes: TextView

    /** Index du geste montré. En mode démonstration on avance tout seul ;
     *  dès qu'il y a interaction (clic, touche), la boucle s'arrête. */
    private var courant = 0
    private var demo = true
    /**
     * Wraps from the last gesture back to the first: with five gestures, index 4 goes to 0. demo
     * is checked again when the step runs, so a step that is still posted after demo is cleared
     * does nothing.
     */
    private val avance = Runnable {
        if (demo) choisir((courant + 1) % gestes.size, aRejoue = true)
    }

    val view: FrameLayout = FrameLayout(activity).apply {
        // La démonstration ne tourne que tant que la page est affichée.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // Attaching arms the timer and detaching cancels it, so no step runs while the page is
            // off screen.
            override fun onViewAttachedToWindow(v: View) = programmer()
            override fun onViewDetachedFromWindow(v: View) { this@AidePage.handler.removeCallbacks(avance) }
        })
    }

    /**
     * construire must run first so that lignes and nouveautes exist. choisir(0) then shows the
     * first gesture, and its programmer call posts nothing yet because the view is not attached.
     */
    init {
        construire()
        choisir(0, aRejoue = false)
    }

    /** Sélectionne un geste : l'animation le rejoue, la ligne
     *  correspondante s'éclaire, puis la démonstration est reprogrammée. */
    private fun choisir(index: Int, aRejoue: Boolean) {
        courant = index
        dessin.setGeste(gestes[index])
        lignes.forEachIndexed { i, ligne ->
            ligne.background = if (i == index) Pal.card(ui, true) else null
        }
        // En démonstration, le focus suit le geste montré s'il était déjà
        // dans la liste.
        if (aRejoue && lignes.any { it.hasFocus() }) lignes[index].requestFocus()
        // Rearms from zero, so each gesture stays five seconds after its selection, whatever
        // triggered it.
        programmer()
    }

    private fun construire() {
        val liste = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        gestes.forEachIndexed { i, geste ->
            val ligne = ligne(geste, i)
            lignes.add(ligne)
            liste.addView(ligne, LinearLayout.LayoutParams(-1, -2).apply {
                if (i > 0) topMargin = ui.vh(0.008f)
            })
        }
        // Pied de liste : l'appel vers les « Nouveautés » de la version.
        nouveautes = TextView(activity).apply {
            // Needs a real id because relier points the last row's nextFocusDownId at it.
            id = View.generateViewId()
            text = "★  " + Tr.t("Nouveautés de cette version")
            ui.textPx(this, 0.020f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Pal.CTEXT)
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(ui.vw(0.020f), ui.vh(0.014f), ui.vw(0.020f),
                ui.vh(0.014f) + if (toon) ui.dp(4f) else 0)
            background = Pal.card(ui, false)
            setOnFocusChangeListener { v, hasFocus -> v.background = Pal.card(ui, hasFocus) }
            // A click ends the demo before opening the release notes.
            setOnClickListener { demo = false; Nouveautes.afficher(activity) }
            // Only key-down events are handled; other actions return false and are not consumed.
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) toucheNouveautes(keyCode) else false
            }
        }
        liste.addView(nouveautes, LinearLayout.LayoutParams(-2, -2).apply {
            topMargin = ui.vh(0.016f)
        })
        // Must follow the nouveautes assignment, because relier reads that lateinit field as well
        // as lignes, which the loop above has filled.
        relier()

        val scroll = ScrollView(activity).apply {
            // Jamais focusable : le focus doit entrer directement dans les lignes.
            isFocusable = false
            isVerticalScrollBarEnabled = false
            clipToPadding = false
            addView(liste, FrameLayout.LayoutParams(-1, -2))
        }

        val corps = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero widths with weights 0.36 and 0.64 split the row between the drawing and the
            // list.
            addView(dessin, LinearLayout.LayoutParams(0, -1, 0.36f))
            addView(scroll, LinearLayout.LayoutParams(0, -1, 0.64f).apply {
                marginStart = ui.vw(0.02f)
            })
        }

        val contenu = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.03f), ui.vh(0.03f), ui.vw(0.03f), ui.vh(0.02f))
            val titre = TextView(activity).apply {
                text = Tr.t("Aide")
                ui.textPx(this, 0.044f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Pal.TEXT)
                if (toon) Toon.titre(ui, this)
            }
            addView(titre)
            val chapeau = TextView(activity).apply {
                text = if (tactile) {
                    Tr.t("Partout dans l’appli, c’est pareil : ces quelques gestes suffisent, quelle que soit la page.")
                } else {
                    Tr.t("Partout dans l’appli, c’est pareil : ces quelques touches suffisent, quelle que soit la page.")
                }
                ui.textPx(this, 0.021f)
                setTextColor(Pal.MUTED)
            }
            addView(chapeau, LinearLayout.LayoutParams(-1, -2).apply {
                topMargin = ui.vh(0.006f)
                bottomMargin = ui.vh(0.02f)
            })
            // Zero height with weight 1 gives the body whatever height the title and lead text
            // leave.
            addView(corps, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        view.addView(contenu, FrameLayout.LayoutParams(-1, -1))
    }

    /** Chaînage vertical du focus : chaque geste mène au suivant, le dernier
     *  aux Nouveautés ; en haut, en bas et sur les côtés, le focus reste
     *  sur place. */
    private fun relier() {
        // With three rows, row 0 goes up to itself and down to row 1, and row 2 goes down to
        // nouveautes. Pointing at the view's own id keeps focus still.
        lignes.forEachIndexed { i, ligne ->
            ligne.nextFocusUpId = lignes.getOrNull(i - 1)?.id ?: ligne.id
            ligne.nextFocusDownId = (lignes.getOrNull(i + 1) ?: nouveautes).id
            ligne.nextFocusLeftId = ligne.id
            ligne.nextFocusRightId = ligne.id
        }
        // nouveautes goes back up to the last row and otherwise stays put.
        nouveautes.nextFocusUpId = lignes.last().id
        nouveautes.nextFocusDownId = nouveautes.id
        nouveautes.nextFocusLeftId = nouveautes.id
        nouveautes.nextFocusRightId = nouveautes.id
    }

    private fun toucheLigne(i: Int, keyCode: Int, event: KeyEvent): Boolean {
        // Any key-down on a row, OK included, ends the demo for good. In any focus move that
        // follows, choisir's programmer call then posts nothing.
        demo = false
        handler.removeCallbacks(avance)
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP && i == 0) {
            // Tout en haut : la flèche haut peut ouvrir le menu ; elle est
            // consommée dans tous les cas.
            if (MenuKey.upOpensMenu(event)) onMenu()
            // Consumed even when the menu stays closed, so focus cannot leave the list upward.
            return true
        }
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            // Avec le rail, la gauche ouvre le menu ; sinon elle reste sur place.
            if (AppTheme.rail) onMenu()
            // Also consumed without the rail, which matches the row's nextFocusLeftId.
            return true
        }
        // Returning false lets the default focus search run, which follows the ids set in relier.
        return false // le reste (défilement du sommaire, OK…) passe
    }

    /** Touches sur « Nouveautés » : arrêtent la démonstration ; avec le
     *  rail, la gauche ouvre le menu. */
    private fun toucheNouveautes(keyCode: Int): Boolean {
        demo = false
        handler.removeCallbacks(avance)
        return when (keyCode) {
            // Without the rail it returns false, and default navigation then uses nextFocusLeftId,
            // which is nouveautes itself.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (AppTheme.rail) { onMenu(); true } else false
            else -> false
        }
    }

    /**
     * Ligne de geste : pastille-touche colorée, titre, phrase. Le focus
     * sélectionne le geste (et rejoue son petit dessin).
     */
    private fun ligne(geste: Geste, index: Int): LinearLayout {
        val badge = TextView(activity).apply {
            text = geste.badge
            ui.textPx(this, 0.019f)
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            maxLines = 1
            includeFontPadding = false
            setPadding(ui.vw(0.008f), ui.vh(0.008f), ui.vw(0.008f), ui.vh(0.008f))
            background = ui.roundedBackground(accent, 14f)
        }
        val textes = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(activity).apply {
                text = geste.titre
                ui.textPx(this, 0.022f)
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(Pal.CTEXT)
                maxLines = 1
            })
            addView(TextView(activity).apply {
                text = geste.texte
                ui.textPx(this, 0.017f)
                setTextColor(Pal.CMUTED)
                maxLines = 2
                setPadding(0, ui.vh(0.002f), 0, 0)
            })
        }
        return LinearLayout(activity).apply {
            id = View.generateViewId()
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            isClickable = true
            contentDescription = geste.titre
            setPadding(ui.vw(0.012f), ui.vh(0.010f), ui.vw(0.012f),
                ui.vh(0.010f) + if (toon) ui.dp(4f) else 0)
            // A fixed badge width keeps the titles aligned across rows.
            addView(badge, LinearLayout.LayoutParams(ui.vw(0.085f), -2))
            addView(textes, LinearLayout.LayoutParams(0, -2, 1f).apply {
                marginStart = ui.vw(0.014f)
            })
            // Focus alone selects the gesture but leaves demo untouched; the demo itself moves
            // focus this way.
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) choisir(index, aRejoue = false)
            }
            // A click clears demo before selecting, so choisir posts no further step.
            setOnClickListener { demo = false; choisir(index, aRejoue = false) }
            setOnKeyListener { _, keyCode, event ->
                if (event.action == KeyEvent.ACTION_DOWN) toucheLigne(index, keyCode, event)
                else false
            }
        }
    }

    /**
     * Initialized after the init block. programmer reads it only once the view is attached, which
     * cannot happen during construction.
     */
    private val avancePage = 5000L // ms entre deux gestes

    private fun programmer() {
        // Removing first keeps at most one step pending, however many times this is called.
        handler.removeCallbacks(avance)
        // Posts nothing after demo is cleared or while the view is detached; attaching calls this
        // again.
        if (demo && view.isAttachedToWindow) {
            handler.postDelayed(avance, avancePage)
        }
    }

    /** Le focus revient à la ligne du geste affiché. */
    fun restoreLastContentFocus(): Boolean =
        lignes.getOrNull(courant)?.requestFocus() == true

    /** Retour physique : rend la main au menu de l'appli. */
    fun handleKeyEvent(event: KeyEvent): Boolean {
        // Handles only Back key-down; other keys return false and stay with the caller.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        if (event.keyCode != KeyEvent.KEYCODE_BACK) return false
        onMenu()
        return true
    }

    fun release() {
        // Cancels a pending step but leaves demo as it is, so a later attach or selection can post
        // again.
        handler.removeCallbacks(avance)
    }

    /**
     * Called after the view is added to the host. If the current row gains focus, its listener
     * runs choisir again for that index.
     */
    fun requestInitialFocus() {
        // Le focus se pose sur le geste affiché.
        lignes.getOrNull(courant)?.requestFocus()
    }
}
