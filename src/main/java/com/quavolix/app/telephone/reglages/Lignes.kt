/*
 * Builds the row views for the settings pages out of `Kit` factories: each helper returns a
 * `LinearLayout`, and `carte` stacks a list of those rows into one card. Text rows share one
 * layout: a column with weight 1 that takes all leftover width, then an optional trailing element.
 * Interactive rows hold their state only inside the click closure and report each change to a
 * caller callback. Nothing here stores settings, so showing a new value from outside means
 * building the row again.
 */
package com.quavolix.app.telephone.reglages

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.quavolix.app.telephone.cadre.Icone
import com.quavolix.app.telephone.cadre.Kit

/**
 * Primitives de liste pour les pages de réglages du téléphone : une carte regroupant plusieurs
 * rangées séparées par des filets. [info] est une rangée non interactive, [interrupteur] un réglage
 * à bascule, [lien] une ligne cliquable avec chevron, [segments] un sélecteur à boutons segmentés.
 */
internal object Lignes {
    /**
     * For n rows the card gets n−1 one-dp rules between them; an empty list gives an empty padded
     * card.
     */
    fun carte(kit: Kit, rangees: List<View>): LinearLayout {
        val carte = kit.carte().apply {
            setPadding(kit.dp(14), kit.dp(4), kit.dp(14), kit.dp(4))
        }
        rangees.forEachIndexed { i, rangee ->
            if (i > 0) {
                carte.addView(View(kit.context).apply { setBackgroundColor(kit.p.ligne) },
                    kit.lp(MATCH_PARENT, kit.dp(1)))
            }
            carte.addView(rangee, kit.lp(MATCH_PARENT, WRAP_CONTENT))
        }
        return carte
    }

    fun info(kit: Kit, titre: String, detail: String?): LinearLayout {
        val rangee = kit.rangee().apply { minimumHeight = kit.dp(64) }
        val texte = kit.colonne().apply {
            // Informational titles may wrap to three lines, while the toggle and link rows cap
            // titles at two.
            addView(kit.texte(titre, 15f, 800, max = 3))
            // A null or blank detail adds no view at all, so no empty gap appears under the title.
            if (!detail.isNullOrBlank()) {
                addView(kit.texte(detail, 12f, 600, kit.p.discret, 3).apply {
                    setPadding(0, kit.dp(2), 0, 0)
                })
            }
        }
        // Zero width with weight 1 lets the text column take whatever the trailing elements leave.
        rangee.addView(texte, kit.lp(0, WRAP_CONTENT, 1f))
        return rangee
    }

    fun interrupteur(
        kit: Kit,
        titre: String,
        detail: String?,
        active: Boolean,
        surChange: (Boolean) -> Unit,
    ): LinearLayout {
        val rangee = kit.rangee().apply { minimumHeight = kit.dp(64) }
        // Bascule peinte : pastille (couleur d'accent quand activée) avec un disque blanc qui glisse à droite.
        var etatActive = active
        val piste = FrameLayout(kit.context)
        val curseur = View(kit.context).apply {
            background = kit.rond(Color.WHITE)
            elevation = kit.dp(2).toFloat()
        }
        piste.addView(curseur)
        // Each call rebuilds the track colour and the thumb's layout params, so the 26dp thumb
        // moves from START to END gravity and gets 3dp margins inside the 52dp track.
        fun peindre() {
            piste.background = kit.fond(if (etatActive) kit.p.accent else kit.p.ligne, 16f)
            curseur.layoutParams = FrameLayout.LayoutParams(
                kit.dp(26), kit.dp(26),
                Gravity.CENTER_VERTICAL or (if (etatActive) Gravity.END else Gravity.START),
            ).apply { setMargins(kit.dp(3), 0, kit.dp(3), 0) }
            piste.contentDescription = titre
        }
        // Paint once before the track is attached, so the first frame already shows the initial
        // state.
        peindre()
        val texte = kit.colonne().apply {
            addView(kit.texte(titre, 15f, 800, max = 2))
            if (!detail.isNullOrBlank()) {
                addView(kit.texte(detail, 12f, 600, kit.p.discret, 3).apply {
                    setPadding(0, kit.dp(2), 0, 0)
                })
            }
        }
        rangee.addView(texte, kit.lp(0, WRAP_CONTENT, 1f))
        rangee.addView(piste, kit.lpMarges(kit.dp(52), kit.dp(32), 12))
        rangee.isClickable = true
        // The whole row toggles, not just the track; the view flips and repaints before
        // `surChange` runs, so the callback receives the value already shown.
        rangee.setOnClickListener {
            etatActive = !etatActive
            peindre()
            surChange(etatActive)
        }
        return rangee
    }

    fun lien(kit: Kit, titre: String, detail: String?, droite: String?, surClic: () -> Unit): LinearLayout {
        val rangee = kit.rangee().apply {
            minimumHeight = kit.dp(64)
            isClickable = true
        }
        val texte = kit.colonne().apply {
            addView(kit.texte(titre, 15f, 800, max = 2))
            if (!detail.isNullOrBlank()) {
                addView(kit.texte(detail, 12f, 600, kit.p.discret, 3).apply {
                    setPadding(0, kit.dp(2), 0, 0)
                })
            }
        }
        rangee.addView(texte, kit.lp(0, WRAP_CONTENT, 1f))
        // Only null hides the right-hand label; a blank string still adds an empty text view.
        if (droite != null) {
            rangee.addView(kit.texte(droite, 14f, 800, kit.p.accent).apply {
                setPadding(kit.dp(8), 0, kit.dp(4), 0)
            })
        }
        rangee.addView(kit.icone(Icone.Forme.CHEVRON_DROITE, kit.p.discret, 20f))
        rangee.setOnClickListener { surClic() }
        return rangee
    }

    /**
     * Each entry is a label plus a selected flag, painted on its own; nothing makes exactly one
     * entry selected. A click only reports its index, and the buttons never change their own
     * selection, so the caller must rebuild the block.
     */
    fun segments(
        kit: Kit, titre: String, entrees: List<Pair<String, Boolean>>, aide: String? = null,
        surClic: (Int) -> Unit,
    ): LinearLayout {
        val bloc = kit.colonne().apply { setPadding(0, kit.dp(12), 0, kit.dp(12)) }
        bloc.addView(kit.texte(titre, 15f, 800))
        val rangee = kit.rangee().apply {
            background = kit.fond(kit.p.fond, 12f)
            setPadding(kit.dp(4), kit.dp(4), kit.dp(4), kit.dp(4))
        }
        entrees.forEachIndexed { i, (nom, sel) ->
            val bouton = kit.texte(
                nom, 14f, 900,
                if (sel) Color.WHITE else kit.p.texte,
            ).apply {
                gravity = Gravity.CENTER
                background = if (sel) kit.fond(kit.p.accent, 9f) else null
                isClickable = true
                setOnClickListener { surClic(i) }
            }
            // Weight 1 gives equal widths, so three entries each take a third of the row minus the
            // gaps; only buttons after the first get the margin value 6.
            rangee.addView(bouton, kit.lpMarges(0, kit.dp(38), if (i == 0) 0 else 6, pondere = 1f))
        }
        bloc.addView(rangee, kit.lpMarges(MATCH_PARENT, WRAP_CONTENT, haut2 = 8))
        // The help text may wrap to four lines and appears only when it is neither null nor blank.
        if (!aide.isNullOrBlank()) bloc.addView(kit.texte(aide, 12f, 600, kit.p.discret, 4).apply {
            setPadding(0, kit.dp(8), 0, 0)
        })
        return bloc
    }
}
