/*
 * Builds the Calyne screen header and wraps its grid, reusing TextViews supplied by the caller.
 * construire detaches most of those views from any former parent, then stacks three parts: a top
 * row with title, info chip, optional button and a live clock; a row of pill filters; and a
 * full-width caption line. Pill backgrounds come from arrondi and pastilleFond, and styler
 * switches them by focus state through a StateListDrawable. envelopperGrille places the grid in a
 * FrameLayout with a non-focusable gradient veil at its bottom. Horloge refreshes its own text
 * only while attached to a window.
 */
package com.quavolix.app.ui.calyne.grille

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Rôle : En-tête du mode Calyne :
 *  - Rangée haute : titre, carte-info, bouton optionnel, horloge ;
 *  - Rangée de filtres : un filtre mis en avant puis les autres filtres ;
 *  - Une ligne de texte pleine largeur sous les filtres.
 *
 * Contrat d'entrées/sorties :
 * - Entrées : [construire] reçoit `Context`, `UiKit`, titre, filtres et boutons ;
 *   [envelopperGrille] reçoit la `GridView` Calyne.
 * - Sorties : `View` prête à poser.
 *
 * Effets de bord : instancie des vues Android et les détache de leur parent précédent.
 *
 * Notes : tailles exprimées via `UiKit.vw/vh/touch/textPx`.
 */
object EnTeteCalyne {

    /**
     * Sizes in this file are written on a 720-unit reference height and passed to kit.vh as a
     * fraction, e.g. 40 becomes 40 / 720 ≈ 0.0556.
     */
    private fun px(kit: UiKit, r: Float): Int = kit.vh(r / 720f)

    private fun arrondi(kit: UiKit, fond: Int, contour: Int?, epaisseurPx: Int = 1): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(fond)
            // Every pill background built here shares this one radius of 40 reference units.
            cornerRadius = px(kit, 40f).toFloat()
            // A null contour gives a plain fill with no stroke; the width is raised to at least 1
            // so a scaled thickness of 0 still draws a line.
            if (contour != null) setStroke(epaisseurPx.coerceAtLeast(1), contour)
        }

    /**
     * focus only decides whether the outline is drawn. The dark theme gets a faint translucent
     * white fill and outline; the light theme gets white with a grey-blue outline.
     */
    private fun pastilleFond(kit: UiKit, focus: Boolean): GradientDrawable =
        arrondi(
            kit,
            if (AppTheme.dark) Color.argb(18, 255, 255, 255) else Color.WHITE,
            if (focus) (if (AppTheme.dark) Color.argb(36, 255, 255, 255) else Color.rgb(214, 221, 232)) else null,
        )

    /**
     * focus true gives the accent treatment: a kit.highlightColor fill and white bold text. false
     * gives an outlined neutral pill with normal text. Both get a focused background stroked with
     * AppTheme.focusRing at 3 reference units.
     */
    private fun styler(v: TextView, kit: UiKit, focus: Boolean) {
        val couleur = kit.highlightColor()
        val fond = if (focus) arrondi(kit, couleur, null) else pastilleFond(kit, true)
        val focusFond = arrondi(
            kit,
            if (focus) couleur else (if (AppTheme.dark) Color.argb(40, 255, 255, 255) else Color.WHITE),
            AppTheme.focusRing(),
            px(kit, 3f),
        )
        // The focused state must be added before the empty state set, because StateListDrawable
        // uses the first matching entry and the empty set matches every state.
        v.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), focusFond)
            addState(intArrayOf(), fond)
        }
        v.setTextColor(if (focus) Color.WHITE else AfficheCalyne.texteTitre())
        kit.textPx(v, 0.020833334f)
        v.setTypeface(Typeface.DEFAULT, if (focus) Typeface.BOLD else Typeface.NORMAL)
        // Only horizontal padding is set; height comes from the layout params each caller passes,
        // and gravity centres the text inside it.
        v.setPadding(px(kit, 16f), 0, px(kit, 16f), 0)
        v.gravity = Gravity.CENTER
    }

    /** Construit l'en-tête Calyne à partir des vues fournies. */
    fun construire(
        context: Context,
        kit: UiKit,
        titre: TextView,
        sousTitre: String,
        carteInfo: TextView,
        heure: TextView,
        filtres: List<TextView>,
        boutonRedefinir: TextView?,
        boutonEnregistrer: TextView,
    ): View {
        // addView throws if a child already has a parent, so the title, info card, heure, filters
        // and optional button are removed from any current parent first.
        listOf(titre as View, carteInfo as View, heure as View, boutonEnregistrer as View)
            .plus(filtres)
            .plus(listOfNotNull(boutonRedefinir as View?))
            .forEach { view -> (view.parent as? ViewGroup)?.removeView(view) }

        val racine = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // Any text the caller had set on titre is overwritten by sousTitre.
        titre.apply {
            text = sousTitre
            setTextColor(if (AppTheme.dark) Color.WHITE else Color.rgb(17, 28, 55))
            kit.textPx(this, 0.044444446f)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
        }
        row.addView(titre, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        carteInfo.apply {
            setTextColor(AfficheCalyne.texteMeta())
            kit.textPx(this, 0.018055556f)
            setTypeface(Typeface.DEFAULT, Typeface.NORMAL)
            background = pastilleFond(kit, false)
            setPadding(px(kit, 10f), 0, px(kit, 10f), 0)
        }
        row.addView(
            carteInfo,
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, px(kit, 26f)).apply {
                marginStart = px(kit, 12f)
            },
        )
        // A zero-width spacer with weight 1 takes all leftover width, pushing the optional button
        // and the clock to the right end of the row.
        row.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
        if (boutonRedefinir != null) {
            styler(boutonRedefinir, kit, false)
            row.addView(
                boutonRedefinir,
                LinearLayout.LayoutParams(kit.vw(0.13f), kit.touch(px(kit, 30f))).apply {
                    marginEnd = px(kit, 16f)
                },
            )
        }
        // A new Horloge is created on every call; the heure parameter is not put in this row but
        // opens the filter row instead.
        val horloge = Horloge(context).apply {
            setTextColor(if (AppTheme.dark) Color.WHITE else Color.rgb(17, 28, 55))
            kit.textPx(this, 0.030555556f)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            includeFontPadding = false
        }
        row.addView(horloge, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // The top row has a fixed height of 46 reference units, and its children are centred
        // vertically within it.
        racine.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, px(kit, 46f)))
        // Rangée de filtres : le premier mis en avant (couleur d'accent), les autres neutres.
        val rangeeFiltres = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
        }
        // heure takes the accent styling and a wider slot, kit.vw(0.22f), than each filter's
        // kit.vw(0.10f); every pill height goes through kit.touch.
        val reserveCentrale = kit.vw(0.22f)
        styler(heure, kit, true)
        rangeeFiltres.addView(
            heure,
            LinearLayout.LayoutParams(reserveCentrale, kit.touch(px(kit, 34f))),
        )
        // Filters keep list order, each spaced by a 10-unit start margin; an empty list leaves
        // heure alone in the row.
        filtres.forEach { filtre ->
            styler(filtre, kit, false)
            rangeeFiltres.addView(
                filtre,
                LinearLayout.LayoutParams(kit.vw(0.10f), kit.touch(px(kit, 34f))).apply {
                    marginStart = px(kit, 10f)
                },
            )
        }
        racine.addView(rangeeFiltres, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = px(kit, 6f) })
        // Ligne de texte pleine largeur sous les filtres, en petites capitales espacées.
        boutonEnregistrer.apply {
            // Styled as a single bold, widely letter-spaced caption; maxLines = 1 keeps it to one
            // line whatever its text length.
            setTextColor(AfficheCalyne.texteMeta())
            kit.textPx(this, 0.016666668f)
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            letterSpacing = 0.14f
            includeFontPadding = false
            maxLines = 1
        }
        racine.addView(boutonEnregistrer, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply {
            // The 12-unit top and 8-unit bottom margins separate the caption from the filter row
            // and from whatever follows the header.
            topMargin = px(kit, 12f)
            bottomMargin = px(kit, 8f)
        })
        return racine
    }

    /**
     * Enveloppe la grille Calyne dans un cadre portant, en bas, un voile décoratif
     * en dégradé (transparent → couleur de fond), exclu du focus et de l'accessibilité.
     */
    fun envelopperGrille(context: Context, kit: UiKit, grille: GridView): View {
        (grille.parent as? ViewGroup)?.removeView(grille)
        // With clipChildren false, the grid's children can draw beyond their own bounds instead of
        // being cut at the edge.
        grille.apply { clipChildren = false }
        val cadre = FrameLayout(context)
        cadre.addView(grille, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // The veil fades from the background colour at zero alpha to the same colour fully opaque,
        // so the grid's lower rows blend into the background.
        val fond = AfficheCalyne.couleurFond()
        // The veil sits over the grid but cannot take focus or clicks and is hidden from
        // accessibility services, so focus navigation and screen readers reach only the grid.
        val pied = View(context).apply {
            isFocusable = false
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        pied.setBackground(GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(
            Color.argb(0, Color.red(fond), Color.green(fond), Color.blue(fond)),
            fond,
        )))
        val hauteurVoile = kit.vh(0.1388889f)
        // Because it is added after the grid, the veil is drawn on top of it and pinned to the
        // bottom edge by Gravity.BOTTOM.
        cadre.addView(pied, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            hauteurVoile,
            Gravity.BOTTOM,
        ))
        return cadre
    }

    /** Nom de rangée affiché : sans espaces autour, en majuscules de la locale courante. */
    fun nomRangee(brut: String): String = brut.trim().uppercase(Locale.getDefault())

    /** Bulle d'heure locale minute par minute, calée sur le bord de minute. */
    class Horloge(context: Context) : TextView(context) {
        // Shows a 24-hour hour:minute; Locale.FRANCE fixes the formatting regardless of the device
        // locale.
        private val format = SimpleDateFormat("HH:mm", Locale.FRANCE)
        // Posts run on the main looper, so run may set the view's text directly.
        private val handler = Handler(Looper.getMainLooper())
        private val tic = object : Runnable {
            override fun run() {
                text = format.format(Date())
                // Waits until the next minute boundary, e.g. 45.2 s into a minute leaves 60000 −
                // 45200 = 14800 ms. Less than one second is raised to 1000 ms, so a tick near a
                // boundary lands just after it rather than firing repeatedly.
                val reste = 60_000L - System.currentTimeMillis() % 60_000L
                handler.postDelayed(this, reste.coerceAtLeast(1000L))
            }
        }

        override fun onAttachedToWindow() {
            super.onAttachedToWindow()
            // Removing pending ticks before running one stops repeated attachment from starting a
            // second chain of posts.
            handler.removeCallbacks(tic)
            tic.run()
        }

        override fun onDetachedFromWindow() {
            // Detaching cancels the chain, so the handler stops re-posting and updating a view
            // that is no longer shown.
            handler.removeCallbacks(tic)
            super.onDetachedFromWindow()
        }
    }
}
