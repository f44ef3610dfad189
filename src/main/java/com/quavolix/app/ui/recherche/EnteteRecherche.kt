/*
 * Builds the search header row and routes all of its input. The constructor creates a title, a
 * text field that stretches to fill the row, a primary search button, a new-search button and,
 * only when a dictation callback is given, a microphone button. It then chains their left/right
 * focus and wires the field. Clicks, IME validation and remote keys leave the header only through
 * the constructor callbacks, usually after closing the soft keyboard. The marvin flag switches the
 * field to a keyboard-on-demand mode: no soft input on focus, DONE instead of SEARCH, validation
 * that moves focus to the search button instead of searching, and touch or OK opening the
 * keyboard. Every focus gain is recorded in dernierFocus and dernierFocusA and reported through
 * surFocus.
 */
package com.quavolix.app.ui.recherche

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.SystemClock
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon
import com.quavolix.app.ui.common.UiKit

import unnamed.ThemeColors
import unnamed.styleText

/**
 * Barre de saisie de la vue Recherche : titre, champ de texte, bouton « Rechercher »,
 * bouton « Nouvelle recherche » et, si disponible, bouton « Dicter ». Gère aussi la
 * télécommande (flèches, clavier) et le clavier logiciel.
 *
 * Communique avec le reste de l'écran via des callbacks (rechercher, nouvelle,
 * versResultats, haut, …).
 */
internal class EnteteRecherche(
    private val activity: Activity,
    private val ui: UiKit,
    private val teintes: Teintes,
    private val marvin: Boolean,
    private val rechercher: () -> Unit,
    private val nouvelle: () -> Unit,
    /** Dictée vocale ; null si indisponible. */
    private val dicter: (() -> Unit)?,
    private val haut: () -> Unit,
    private val versResultats: () -> Unit,
    private val surFocus: (View) -> Unit,
) {
    /**
     * Read once at construction; every later colour and background choice branches on this value
     * first.
     */
    private val toon = AppTheme.fripon

    /**
     * Root row returned to the screen; children are added in left-to-right order during init.
     */
    val vue: LinearLayout = ThemeColors.linearLayout(activity, 0, 16)
    val champ: EditText
    val bouton: Button
    val nouvelleRecherche: Button

    /**
     * Bouton « Dicter » (icône micro) — non nul uniquement quand dicter != null.
     * Focusable au D-pad, pas en mode tactile.
     */
    val micro: Button?

    /**
     * Fabricant dont le clavier logiciel demande un traitement « fort » (cf. [RegleClavierFort]) :
     * `showSoftInput` est posté et forcé, et le masquage se rabat sur la fenêtre de l'activité.
     */
    val demandeForte = RegleClavierFort.demandeForte(Build.MANUFACTURER)

    /** Dernière vue de l'en-tête (champ ou bouton) ayant reçu le focus. */
    var dernierFocus: View? = null
        private set

    /** Instant (elapsedRealtime) du dernier focus capture dans [dernierFocus]. */
    var dernierFocusA: Long = 0
        private set

    init {
        // The title is added first so that it sits at the left end of the row, before the field.
        val titre = TextView(activity).apply {
            text = Tr.t("Recherche")
            setTextColor(teintes.texte)
            if (toon) {
                Toon.titre(ui, this)
            }
            ui.styleText(this, 0.038f, 1, false)
            gravity = Gravity.CENTER_VERTICAL
        }
        vue.addView(
            titre,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
            ).apply { marginEnd = ui.vw(0.02f) },
        )

        // The field gets a generated id because nextFocusLeftId and nextFocusRightId below refer
        // to views by id.
        champ = EditText(activity).apply {
            id = View.generateViewId()
            hint = Tr.t("Titre, acteur ou chaîne…")
            setSingleLine(true)
            // Suggestions are turned off, which keeps the keyboard from proposing completions for
            // titles and names.
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            // The action chosen here must match a case accepted in brancherChamp: DONE under
            // marvin, SEARCH otherwise; both are handled there.
            imeOptions =
                (if (marvin) EditorInfo.IME_ACTION_DONE else EditorInfo.IME_ACTION_SEARCH) or
                    EditorInfo.IME_FLAG_NO_EXTRACT_UI
            if (marvin) {
                // Under marvin, focusing the field never raises the keyboard by itself; only
                // champTouch, OK/Enter in champKey or a direct montrerClavier call do.
                showSoftInputOnFocus = false
            }
            setTextColor(if (toon) Toon.ENCRE else teintes.texte)
            setHintTextColor(if (toon) Color.rgb(140, 120, 170) else teintes.gris)
            ui.textPx(this, 0.024f)
            includeFontPadding = false
            setPadding(ui.vw(0.012f), 0, ui.vw(0.012f), if (toon) ui.dp(4f) else 0)
            // Starts in the unfocused look; champFocus swaps the background on each focus change.
            background = fondChamp(false)
            setOnFocusChangeListener { v, hasFocus -> champFocus(v, hasFocus) }
        }
        // Zero width with weight 1 lets the field take whatever width the title and buttons leave
        // free.
        vue.addView(champ, LinearLayout.LayoutParams(0, ui.vh(0.072f), 1f))

        bouton = bouton(Tr.t("RECHERCHER"), primaire = true).apply {
            setOnClickListener { rechercherClick(it) }
        }
        nouvelleRecherche = bouton(Tr.t("NOUVELLE RECHERCHE"), primaire = false).apply {
            setOnClickListener { nouvelleClick(it) }
        }
        // Stays null when dicter is null, so neither the button nor its focus slot is created.
        micro = dicter?.let { d ->
            bouton(Tr.t("DICTER"), primaire = false, micro = true).apply {
                setOnClickListener { onMicroClick(d, it) }
            }
        }

        vue.addView(
            bouton,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                ui.vh(0.072f),
            ).apply { marginStart = ui.vw(0.014f) },
        )
        vue.addView(
            nouvelleRecherche,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                ui.vh(0.072f),
            ).apply { marginStart = ui.vw(0.010f) },
        )
        // Bouton Dicter juste après « Nouvelle recherche », même hauteur que les autres boutons.
        micro?.let {
            vue.addView(
                it,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    ui.vh(0.072f),
                ).apply {
                    marginStart = ui.vw(0.010f)
                    marginEnd = ui.vw(0.006f)
                },
            )
        }

        // Navigation horizontale D-pad entre champ et boutons ; aux extrémités, le focus
        // reste sur la vue courante.
        val focusables = listOf<TextView>(champ, bouton, nouvelleRecherche) + listOfNotNull(micro)
        // Example with a microphone: champ's left target is itself, bouton points left to champ
        // and right to nouvelleRecherche, and micro's right target is itself, so focus stops at
        // both ends.
        focusables.forEachIndexed { i, v ->
            v.nextFocusLeftId = focusables.getOrNull(i - 1)?.id ?: v.id
            v.nextFocusRightId = focusables.getOrNull(i + 1)?.id ?: v.id
        }
        // Installs the editor, touch and key listeners last, once every control has been assigned.
        brancherChamp()
    }

    // ------------------------ construction des contrôles ----------------------

    private fun bouton(libelle: String, primaire: Boolean, micro: Boolean = false): Button =
        Button(activity).apply {
            // Also needed for the focus chain, which links views by id.
            id = View.generateViewId()
            text = libelle
            isAllCaps = false
            isFocusable = true
            // Not focusable in touch mode, so a tap fires the click at once instead of first
            // spending the tap on taking focus.
            isFocusableInTouchMode = false
            ui.textPx(this, 0.022f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            maxLines = 1
            // Both the TextView minimum and the View minimum are cleared so that only the layout
            // height sizes the button.
            minHeight = 0
            minimumHeight = 0
            minWidth = 0
            minimumWidth = 0
            // Removing the state-list animator and elevation keeps the default pressed shadow from
            // showing over the custom background.
            stateListAnimator = null
            elevation = 0f
            setPadding(ui.vw(0.018f), 0, ui.vw(0.018f), if (toon) ui.dp(4f) else 0)

            // Only the dictation button carries an icon; the same instance is kept so that peindre
            // can recolour it on each focus change.
            val icone = if (micro) IconeMicro(18, resources.displayMetrics.density) else null
            if (icone != null) {
                setCompoundDrawablesRelativeWithIntrinsicBounds(icone, null, null, null)
                compoundDrawablePadding = ui.vw(0.006f)
            }
            // Paints the unfocused look once at creation; later changes come only from the focus
            // listener.
            peindre(primaire, icone, false)
            // Repaints before calling focus, so the new colours are already applied when surFocus
            // runs.
            setOnFocusChangeListener { v, hasFocus ->
                peindre(primaire, icone, hasFocus)
                focus(v, hasFocus)
            }
            // Handles only vertical moves; left and right are not consumed, so the nextFocus ids
            // above take over.
            setOnKeyListener { v, k, e -> boutonKey(v, k, e) }
        }

    /**
     * Rebuilds the background on each call and tints the icon with the text colour so that icon
     * and label always match.
     */
    private fun Button.peindre(primaire: Boolean, icone: IconeMicro?, focused: Boolean) {
        val (fond, couleurTexte) = couleurs(primaire, focused)
        background = if (toon) {
            Toon.carte(ui, fond, 22f, 3, 4)
        } else {
            ui.roundedBackground(fond, 16f)
        }
        setTextColor(couleurTexte)
        icone?.setCouleur(couleurTexte)
    }

    /** Couleurs (fond, texte) d'un bouton selon la règle Fripon / Immersif / Clair. */
    private fun couleurs(primaire: Boolean, focused: Boolean): Pair<Int, Int> {
        val accent = teintes.accent
        // The order of the cases matters: toon wins over primaire, and primaire wins over focus.
        // For example, a focused non-primary button outside toon gets the accent background with
        // white text, and an unfocused one on a dark theme gets white at alpha 40.
        return when {
            toon && primaire -> Pair(
                if (focused) Toon.JAUNE else accent,
                if (focused) Toon.ENCRE else Toon.surAccent(accent),
            )
            toon -> Pair(if (focused) Toon.JAUNE else Toon.CREME, Toon.ENCRE)
            primaire -> Pair(
                if (focused) ui.highlightDarkColor() else accent,
                Color.WHITE,
            )
            focused -> Pair(accent, Color.WHITE)
            else -> Pair(
                if (teintes.clair) Color.rgb(232, 237, 245) else Color.argb(40, 255, 255, 255),
                teintes.texte,
            )
        }
    }

    /**
     * Same toon-first rule as couleurs; outside toon, focus adds the accent colour as the border
     * and raises the fill alpha from 40 to 70 on dark themes.
     */
    private fun fondChamp(focused: Boolean): Drawable = when {
        toon -> Toon.carte(ui, if (focused) Toon.CREME2 else Toon.CREME, 22f, 3, 4)
        focused -> ui.roundedBackground(
            if (teintes.clair) Color.WHITE else Color.argb(70, 255, 255, 255),
            16f, teintes.accent, 2,
        )
        else -> ui.roundedBackground(
            if (teintes.clair) Color.WHITE else Color.argb(40, 255, 255, 255),
            16f,
            if (teintes.clair) Color.rgb(214, 221, 232) else Color.argb(60, 255, 255, 255),
            1,
        )
    }

    // ------------------------ clavier logiciel & secours ----------------------

    /** Donne le focus au champ et affiche le clavier logiciel. */
    fun montrerClavier() {
        // If the service cannot be obtained, the call does nothing at all.
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager ?: return
        // Focus is requested first because showSoftInput acts on the focused view.
        champ.requestFocus()
        // Clavier « fort » : l'affichage est posté puis forcé si le champ a toujours le focus.
        if (demandeForte) {
            // Posting lets the focus change settle before the keyboard is requested.
            champ.post { afficherClavier(imm) }
        } else {
            imm.showSoftInput(champ, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun afficherClavier(imm: InputMethodManager) {
        // Checked again because focus may have moved between the post and its run; the forced show
        // then applies only to the field.
        if (champ.hasFocus()) {
            imm.showSoftInput(champ, InputMethodManager.SHOW_FORCED)
        }
    }

    /**
     * Ferme le clavier logiciel via la fenêtre du champ ; si le champ n'est pas attaché,
     * via la fenêtre de l'activité sur les appareils à clavier « fort ».
     */
    fun cacherClavier() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE)
            as? InputMethodManager ?: return
        // Without a token for the field (not attached), the activity's window token is used only
        // when demandeForte is set; otherwise null is passed.
        imm.hideSoftInputFromWindow(
            champ.windowToken ?: if (demandeForte) activity.window?.decorView?.windowToken else null,
            0,
        )
    }

    /** Remplace le texte du champ s'il diffère. */
    fun ecrire(texte: String) {
        // Skipping identical text avoids resetting the cursor and notifying text watchers for
        // nothing.
        if (champ.text?.toString() != texte) {
            champ.setText(texte)
            champ.setSelection(texte.length) // curseur en fin de texte
        }
    }

    /**
     * Returns an empty string when the field has no text, never null.
     */
    fun texte(): String = champ.text?.toString().orEmpty()

    // ------------------------ télécommande & clics ----------------------------

    private fun rechercherClick(@Suppress("UNUSED_PARAMETER") v: View) {
        // The keyboard is closed before the search runs, so the results are not hidden behind it.
        cacherClavier()
        rechercher()
    }

    private fun nouvelleClick(@Suppress("UNUSED_PARAMETER") v: View) = nouvelle()

    private fun champFocus(v: View, hasFocus: Boolean) {
        // The field's look and the focus record change together on every focus gain or loss.
        v.background = fondChamp(hasFocus)
        focus(v, hasFocus)
    }

    /** Mémorise la vue qui prend le focus et prévient l'écran. */
    private fun focus(v: View, hasFocus: Boolean) {
        // Losses are ignored, so dernierFocus keeps the last header view even after focus has left
        // the header.
        if (hasFocus) {
            dernierFocus = v
            dernierFocusA = SystemClock.elapsedRealtime()
            surFocus(v)
        }
    }

    /**
     * Touches du champ : ↑/↓ quittent l'en-tête, → passe au bouton en fin de texte,
     * OK/Entrée et Recherche ont un rôle propre sur Marvin.
     */
    private fun champKey(@Suppress("UNUSED_PARAMETER") v: View, keyCode: Int, event: KeyEvent): Boolean =
        when (keyCode) {
            // Only the key press is consumed; the release returns false.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    cacherClavier()
                    haut()
                    true
                } else {
                    false
                }
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    cacherClavier()
                    versResultats()
                    true
                } else {
                    false
                }
            }
            // Example: for text "abc" with the cursor at 3, focus moves to bouton; with the cursor
            // at 1 the key is left to the editor. The result of requestFocus is the return value.
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // On ne quitte le champ que si le curseur est déjà en fin de texte ; sinon
                // l'éditeur déplace le curseur.
                if (event.action == KeyEvent.ACTION_DOWN &&
                    champ.selectionEnd >= (champ.text?.length ?: 0)
                ) {
                    cacherClavier()
                    bouton.requestFocus()
                } else {
                    false
                }
            }
            // Under marvin both press and release are consumed, which keeps Enter from reaching
            // the editor; the keyboard opens on release only.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (marvin) {
                    // Marvin : OK/Entrée ouvre le clavier au relâchement.
                    if (event.action == KeyEvent.ACTION_UP) montrerClavier()
                    true
                } else {
                    false
                }
            }
            // Under marvin with dictation, both press and release are consumed and dictation
            // starts on release only.
            KeyEvent.KEYCODE_SEARCH -> {
                // Touche Recherche : dictée sur Marvin si disponible ; sinon la touche
                // n'est pas consommée.
                if (!marvin || dicter == null) {
                    false
                } else {
                    if (event.action == KeyEvent.ACTION_UP) dicter()
                    true
                }
            }
            else -> false
        }

    /** Boutons : ↓ vers les résultats, ↑ vers le champ (Marvin) ou vers le haut de l'écran. */
    private fun boutonKey(@Suppress("UNUSED_PARAMETER") v: View, keyCode: Int, event: KeyEvent): Boolean {
        // Releases and repeats of other actions pass through untouched; only presses are handled.
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                versResultats()
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Under marvin, up returns to the field, where OK then opens the keyboard;
                // otherwise it leaves the header.
                if (marvin) champ.requestFocus() else haut()
                true
            }
            else -> false
        }
    }

    /** Clic « Dicter » : ferme le clavier logiciel, puis lance la dictée. */
    private fun onMicroClick(dicter: () -> Unit, @Suppress("UNUSED_PARAMETER") v: View) {
        // The keyboard is closed first, so it is not left open while dictation runs.
        cacherClavier()
        dicter()
    }

    /** Ouvre le clavier au toucher du champ (Marvin). */
    private fun champTouch(v: View, event: MotionEvent): Boolean {
        // Only a finger lift in touch mode opens the keyboard; D-pad use goes through champKey
        // instead.
        if (event.action == MotionEvent.ACTION_UP && v.isInTouchMode) {
            // Reporté après le traitement du toucher.
            v.post { montrerClavier() }
        }
        // Returning false lets the field still handle the touch itself, for focus and cursor
        // placement.
        return false
    }

    /** Câblage du champ de saisie : validation IME, toucher et touches. */
    private fun brancherChamp() {
        // Covers both the soft keyboard's action button and a hardware Enter press that reaches
        // the editor.
        champ.setOnEditorActionListener { _, actionId, event ->
            val entree = event != null && event.action == KeyEvent.ACTION_DOWN &&
                event.keyCode == KeyEvent.KEYCODE_ENTER
            // Any of these closes the keyboard; marvin then only moves focus to bouton, so the
            // search itself needs a second confirmation on the button.
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                actionId == EditorInfo.IME_ACTION_DONE ||
                entree
            ) {
                cacherClavier()
                if (marvin) {
                    // Marvin : la validation amène le focus sur le bouton Rechercher.
                    bouton.requestFocus()
                } else {
                    rechercher()
                }
                true
            } else {
                false
            }
        }
        // Toucher du champ (Marvin) : ouvre le clavier à la demande.
        if (marvin) champ.setOnTouchListener { v, e -> champTouch(v, e) }
        // Under marvin a touch listener is installed just before this, and the key listener
        // applies on every device.
        champ.setOnKeyListener { v, k, e -> champKey(v, k, e) }
    }
}
