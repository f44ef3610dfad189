/*
 * Builds an Android info panel for the player: a vertical layout with a title, an optional
 * subtitle, an accent rule, a fixed-height ScrollView of text cards and a close button, optionally
 * in a row with one extra button. creer assembles the views and calls remplir, which asks the
 * lignes supplier for fresh lines and rebuilds every card through carte. The ScrollView is not
 * focusable, so focus sits on the close button, and its key listener passes up and down presses to
 * handleScrollKey to scroll the cards. While the panel is attached, a Runnable that posts itself
 * again rebuilds the cards every second, and detaching cancels it.
 */
package com.quavolix.app.ui.common

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import unnamed.ThemeColors
/**
 * Panneau « page d'informations » du lecteur : titre, sous-titre optionnel,
 * puis des « cartes » de texte dans une zone qui défile à la télécommande, et
 * le bouton « Fermer ».
 *
 * Les lignes « Catégorie : texte » donnent des cartes titrées (titre en
 * MAJUSCULES espacées à la couleur d'accent), disposées deux par rangée ; les
 * autres lignes occupent toute la largeur. Le contenu est relu chaque seconde.
 */
internal object PageInfosLecteur {

    /**
     * Conteneur du panneau, exposant sa vue et son bouton « fermer ».
     */
    class Panneau(
        val vue: LinearLayout,
        val fermer: Button,
    )

    /**
     * @param titre titre du panneau.
     * @param sousTitre sous-titre (peut être null).
     * @param lignes lignes de texte (paragraphes / catégories), lues à chaque tour.
     * @param accent couleur du panneau (thème).
     * @param onFermer action du bouton « Fermer ».
     */
    /** Défilement du texte à la télécommande (flèches haut et bas). */
    private fun handleScrollKey(
        kit: UiKit, scroll: ScrollView, source: View, keyCode: Int, event: KeyEvent,
    ): Boolean {
        /**
         * Only key-down events scroll, so a held arrow scrolls once per repeated key-down while
         * the matching key-up falls through as unhandled.
         */
        if (event.action != KeyEvent.ACTION_DOWN) return false
        /**
         * Every other key returns false, so center or enter still reaches the button's click
         * handling.
         */
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN && keyCode != KeyEvent.KEYCODE_DPAD_UP) return false
        /**
         * The returned true consumes the arrow, so focus does not leave the close button while the
         * text scrolls.
         */
        val step = kit.vh(0.18f)
        scroll.smoothScrollBy(0, if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) step else -step)
        return true
    }

    /**
     * Runs the given action directly; the click listener in creer routes onFermer through here.
     */
    private fun runOnClick(action: () -> Unit, source: View) {
        action()
    }

    // =====================================================================
    //  Les « cartes » de contenu
    // =====================================================================

    /**
     * Construit une carte : titre optionnel en MAJUSCULES espacées à la couleur
     * d'accent, puis le texte principal qui peut occuper jusqu'à 3 lignes.
     * Largeur = celle fournie par le conteneur parent.
     */
    private fun carte(
        activity: Activity,
        kit: UiKit,
        toon: Boolean,
        accent: Int,
        textColor: Int,
        title: String?,
        body: String,
    ): LinearLayout {
        // The plain style uses a translucent white rounded background (alpha 60); the toon branch
        // replaces it and adds kit.dp(3) to the bottom padding, next to the value 3 passed to
        // Toon.carte.
        val carte = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL).apply {
            setPadding(kit.vw(0.012f), kit.vh(0.010f), kit.vw(0.012f), kit.vh(0.012f))
            background = kit.roundedBackground(Color.argb(60, 255, 255, 255), 16f)
            if (toon) {
                background = Toon.carte(kit, Color.WHITE, 16f, 3, 3)
                setPadding(
                    kit.vw(0.012f), kit.vh(0.010f),
                    kit.vw(0.012f),
                    kit.vh(0.012f) + kit.dp(3),
                )
            }
        }
        // A null title means a full-width card, so the title view is skipped entirely.
        if (title != null) {
            carte.addView(TextView(activity).apply {
                // The title is upper-cased with the locale from Tr.locale(), so letter case
                // follows the interface language rather than the device default.
                text = title.uppercase(Tr.locale())
                // Couleur d'accent, ou encre douce en fripon.
                setTextColor(if (toon) Toon.ENCRE_DOUCE else accent)
                kit.textPx(this, 0.019f)
                setTypeface(typeface, Typeface.BOLD)
                letterSpacing = 0.08f
                includeFontPadding = false
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            })
        }
        // The body view is added even when body is empty, although remplir only passes trimmed,
        // non-empty text.
        carte.addView(TextView(activity).apply {
            text = body
            setTextColor(textColor)
            kit.textPx(this, 0.030f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            // The top gap only separates the body from a title, so untitled cards start flush with
            // their padding.
            setPadding(0, if (title != null) kit.vh(0.006f) else 0, 0, 0)
        })
        return carte
    }

    /**
     * Remplit le conteneur de cartes depuis les lignes non vides : les lignes
     * « Catégorie : texte » donnent des cartes titrées, deux par rangée ; les
     * autres donnent une carte pleine largeur.
     */
    private fun remplir(
        cartes: LinearLayout,
        lignes: () -> List<String>,
        activity: Activity,
        kit: UiKit,
        toon: Boolean,
        accent: Int,
        textColor: Int,
    ) {
        // Each call starts from an empty container, so the per-second refresh rebuilds every card
        // instead of adding to the old ones.
        cartes.removeAllViews()

        // Lignes nettoyées de leurs espaces, les lignes vides écartées.
        val nonVides = lignes().map { it.trim() }.filterTo(kotlin.collections.ArrayList()) { it.isNotEmpty() }

        // Découpe chaque ligne « Catégorie : conseil » en (catégorie, corps).
        // `takeIf` : la borne `>= 1` évite une catégorie vide, `< length - 3` un
        // conseil vide ; sinon la ligne va entière dans le corps (titre = null).
        fun decouper(ligne: String): Pair<String?, String> = with(receiver = ligne) {
            // For "Eau : boire", indexOf gives 3 and length is 11; 3 is at least 1 and below 8, so
            // the result is ("Eau", "boire"). For " : x" the index is 0 and the line stays whole
            // with a null title.
            indexOf(" : ").takeIf { it >= 1 && it < length - 3 }
                ?.let { Pair(substring(0, it), substring(it + 3)) }
                ?: Pair(null, this)
        }

        // Une carte titrée est accolée à la suivante si celle-ci est titrée aussi ;
        // la boucle saute les cartes consommées (+1, ou +2 quand une paire a été formée).
        var i = 0
        // Example: titled A, titled B, titled C, then plain D gives a row A|B (i goes to 2), then
        // C with a blank placeholder because D has no title (i goes to 3), then D at full width (i
        // goes to 4).
        while (i < nonVides.size) {
            val gauche = decouper(nonVides[i])             // carte de gauche
            // The next line is split ahead of time whatever the left card turns out to be; it is
            // only used when the left card has a title.
            val droite = nonVides.elementAtOrNull(i + 1)?.let(::decouper)  // carte de droite (ou null)
            // An untitled line never pairs, even when the next line is titled, and that titled
            // line then starts its own row.
            if (gauche.first == null) {
                // Ligne sans catégorie : carte pleine largeur.
                cartes.addView(carte(activity, kit, toon, accent, textColor, null, gauche.second),
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    ).apply { bottomMargin = kit.vh(0.010f) })
                i += 1
                continue
            }
            // Both halves of the row have width 0 and weight 1, so each gets the same share of the
            // row whatever its text length.
            val rangee = ThemeColors.linearLayout(activity, LinearLayout.HORIZONTAL).apply {
                addView(
                    carte(activity, kit, toon, accent, textColor, gauche.first, gauche.second),
                    LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                )
                // The right card is used only if it has a title; otherwise it stays in the list
                // and is handled on the next pass.
                if (droite?.first != null) {
                    addView(
                        carte(activity, kit, toon, accent, textColor, droite.first, droite.second),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                            marginStart = kit.vw(0.010f)
                        },
                    )
                    // Both lines were consumed by this row.
                    i += 2
                } else {
                    // Dernière carte seule : « ghost » invisible de même poids pour
                    // qu'elle garde exactement la largeur d'une case de la grille.
                    addView(
                        View(activity),
                        LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = kit.vw(0.010f) },
                    )
                    // Only the left line was consumed, so the next line starts the next pass.
                    i += 1
                }
            }
            // Every row and every full-width card gets the same bottom margin, so the vertical
            // spacing is even across mixed layouts.
            cartes.addView(rangee,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = kit.vh(0.010f) })
        }
    }

    // =====================================================================
    //  Construction du panneau
    // =====================================================================

    fun creer(
        activity: Activity,
        ui: UiKit,
        accent: Int,
        titre: String,
        sousTitre: String?,
        lignes: () -> List<String>,
        onFermer: () -> Unit,
        autre: Pair<String, () -> Unit>? = null,    // bouton « Autre infos »
    ): Panneau {
        // The theme flag is read once, so the whole panel, including every refresh, keeps the
        // style that was active when it was built.
        val toon = AppTheme.fripon
        val blanc = if (toon) Toon.ENCRE else Color.WHITE
        val textMuted = if (toon) Toon.ENCRE_DOUCE else Color.argb(200, 255, 255, 255)

        // Like carte, the toon branch replaces the dark bordered background and adds ui.dp(6)
        // below, matching the last argument given to Toon.carte.
        val vue = ThemeColors.linearLayout(activity, LinearLayout.VERTICAL).apply {
            setPadding(ui.vw(0.026f), ui.vh(0.032f), ui.vw(0.026f), ui.vh(0.028f))
            background = ui.roundedBackground(
                Color.argb(246, 14, 18, 28), 30f, accent, 3,
            )
            if (toon) {
                // Style fripon : fond crème, marge basse agrandie.
                background = Toon.carte(ui, Toon.CREME, 30f, 5, 6)
                setPadding(
                    ui.vw(0.026f), ui.vh(0.032f),
                    ui.vw(0.026f), ui.vh(0.028f) + ui.dp(6),
                )
            }
        }

        // Bandeau : titre + sous-titre optionnel.
        vue.addView(TextView(activity).apply {
            text = titre
            setTextColor(blanc)
            ui.textPx(this, 0.046f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        // Null, empty or whitespace-only subtitles add no view, so the accent rule then sits right
        // under the title.
        if (!sousTitre.isNullOrBlank()) {
            vue.addView(TextView(activity).apply {
                text = sousTitre
                setTextColor(textMuted)
                ui.textPx(this, 0.024f)
                includeFontPadding = false
                maxLines = 2
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, ui.vh(0.008f), 0, 0)
            })
        }

        // Filet d'accent sous l'entête.
        vue.addView(View(activity).apply {
            background = ui.roundedBackground(accent, 4f)
        }, LinearLayout.LayoutParams(ui.vw(0.12f), ui.vh(0.006f)).apply {
            topMargin = ui.vh(0.014f)
            bottomMargin = ui.vh(0.016f)
        })

        // Les cartes, dans une zone qui défile.
        val cartes = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
        }
        // The ScrollView is kept out of focus so remote navigation stays on the buttons; its
        // scrollbar is always visible because fading is disabled.
        val scroll = ScrollView(activity).apply {
            isFocusable = false
            isVerticalScrollBarEnabled = true
            isScrollbarFadingEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            addView(cartes)
        }
        // The scroll area has a fixed height rather than wrapping its content, so a long list
        // scrolls inside it while the close button stays in place.
        vue.addView(scroll, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            ui.vh(0.56f),
        ))

        // Remplissage initial ; la suite est rafraîchie chaque seconde plus bas.
        remplir(cartes, lignes, activity, ui, toon, accent, blanc)

        // Bouton « Fermer ».
        val fermer = Button(activity).apply {
            // The label comes from Tr.t and is shown as given, because isAllCaps is turned off.
            text = Tr.t("Fermer")
            isAllCaps = false
            isFocusable = true
            isFocusableInTouchMode = false
            ui.textPx(this, 0.024f)
            // Marges verticales retirées quand la règle téléphone n'en prévoit pas.
            if (RegleTexteTelephone.margesVerticalesBouton(Viewport.telephone) == 0) {
                // Only the vertical padding is cleared; the horizontal padding stays as it was.
                setPadding(paddingLeft, 0, paddingRight, 0)
            }
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER
            minHeight = 0
            minimumHeight = 0
            stateListAnimator = null
            elevation = 0f
            background = ui.roundedBackground(accent, 999f, Color.WHITE, 2)
            if (toon) {
                // Palette fripon au focus.
                setTextColor(Toon.surAccent(accent))
                background = Glass.toonFocus(ui, accent, 24f, Toon.JAUNE, 3, 4, 4)
                setPadding(
                    paddingLeft, 0, paddingRight, ui.dp(4),
                )
            }
            // Clicking runs onFermer; the panel does not remove itself, so the caller decides what
            // closing means.
            setOnClickListener { runOnClick(action = onFermer, source = this) }
            // Arrow presses on the focused button scroll the cards; see handleScrollKey for which
            // events are consumed.
            setOnKeyListener { view, keyCode, event ->
                handleScrollKey(ui, scroll, view, keyCode, event)
            }
        }
        // With no extra button, the close button takes the full width; otherwise
        // BoutonAutreInfos.rangee gets the button and the ScrollView and builds the row.
        if (autre == null) {
            vue.addView(
                fermer,
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.07f)).apply {
                    topMargin = ui.vh(0.010f)
                },
            )
        } else {
            // Rangée avec le bouton « Fermer » et le bouton « Autre infos ».
            vue.addView(
                BoutonAutreInfos.rangee(activity, ui, accent, autre, fermer, scroll),
                LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.07f)).apply {
                    topMargin = ui.vh(0.010f)
                },
            )
        }

        // Rafraîchissement chaque seconde tant que la vue est attachée ;
        // `removeCallbacks` au détachement arrête la relance.
        val rafraichir = object : Runnable {
            // The Runnable posts itself again only after a successful refresh, so exactly one
            // pending call exists while the view stays attached.
            override fun run() {
                // This check stops the loop if the panel was detached without the listener
                // cancelling the callback.
                if (!vue.isAttachedToWindow) return
                remplir(cartes, lignes, activity, ui, toon, accent, blanc)
                // Each rebuild calls lignes again, so the supplier must return current text each
                // time and should be cheap.
                vue.postDelayed(this, 1000)
            }
        }
        // The first refresh comes one second after attaching; reattaching starts the loop again.
        vue.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) { v.postDelayed(rafraichir, 1000) }
            override fun onViewDetachedFromWindow(v: View) { v.removeCallbacks(rafraichir) }
        })

        // The close button is exposed so the caller can give it focus, which the arrow scrolling
        // depends on.
        return Panneau(vue, fermer)
    }
}
