/*
 * Builds the detail panel for a Marvin list entry once, then refills it on every montrer call. A
 * poster sits at the left, with a column beside it for the title, info, progress, date and chips.
 * The summary and an OK hint row sit underneath. montrer hides the whole panel when there is no
 * entry. Otherwise it copies the entry's fields into the views and collapses rows with nothing to
 * show, so the panel's height follows its content. The chips are rebuilt on each call from the
 * first language and the quality ranks.
 */
package com.quavolix.app.ui.marvin.catalogue

import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.tv.RemoteImageLoader
import com.quavolix.app.ui.marvin.MarvinCouleurs
import com.quavolix.app.ui.marvin.MarvinVues

/** Grand panneau détaillé d'un titre des listes Marvin. */
internal class PanneauTitre(
    private val vues: MarvinVues,
    private val images: RemoteImageLoader,
) {
    private val affiche = AfficheVue(vues, rayon = 18)
    private val titre = vues.texte(46, MarvinCouleurs.texte, gras = true, lignes = 3)
    private val infos = vues.texte(24, MarvinCouleurs.texteDoux, lignes = 2)
    private val enCours = vues.texte(24, MarvinCouleurs.texte, gras = true, lignes = 2)
    private val date = vues.texte(24, MarvinCouleurs.texteGris, lignes = 2)
    /**
     * Vertical, so each chip sits on its own line; its children are replaced in every montrer
     * call.
     */
    private val puces = LinearLayout(vues.activity).apply { orientation = LinearLayout.VERTICAL }
    private val resume = vues.texte(26, MarvinCouleurs.texteDoux, lignes = 3)
        .apply { setLineSpacing(0f, 1.15f) }
    /**
     * Row that holds the OK badge and okTexte, whose text is supplied per call.
     */
    private val ok = LinearLayout(vues.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val okTexte = vues.texte(22, MarvinCouleurs.texteGris)
    val view: LinearLayout = LinearLayout(vues.activity).apply {
        orientation = LinearLayout.VERTICAL
        // With clipping off, children may draw outside the panel's bounds without being cut.
        clipChildren = false
        clipToPadding = false
        val droite = LinearLayout(vues.activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(titre)
            addView(infos, marge(14))
            addView(enCours, marge(8))
            addView(date, marge(6))
            addView(puces, marge(14))
        }
        addView(LinearLayout(vues.activity).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(affiche, LinearLayout.LayoutParams(vues.px(300), vues.px(450)))
            // Zero width with weight 1 gives the right column all the width left after the poster
            // and the 26 margin.
            addView(droite, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                .apply { marginStart = vues.px(26) })
        })
        addView(resume, marge(28))
        val bouton = vues.texte(19, MarvinCouleurs.choixTexte, gras = true).apply {
            text = Tr.t("OK")
            gravity = Gravity.CENTER
            background = vues.fond(MarvinCouleurs.choixFond, 20)
        }
        ok.addView(bouton, LinearLayout.LayoutParams(vues.px(40), vues.px(40)))
        ok.addView(okTexte, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = vues.px(12) })
        addView(ok, marge(20))
    }

    /**
     * Starts the panel invisible until a real entry is shown.
     */
    init {
        montrer(null, "")
    }

    /**
     * Full-width, wrap-height layout params whose top margin goes through vues.px.
     */
    private fun marge(dp: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = vues.px(dp) }

    fun montrer(entree: EntreeCatalogue?, texteOk: String, secours: Drawable? = null) {
        // INVISIBLE rather than GONE keeps the panel's space reserved, so the surrounding layout
        // does not shift between entries.
        view.visibility = if (entree == null) View.INVISIBLE else View.VISIBLE
        val donnee = entree ?: return
        affiche.montrer(
            donnee.image,
            donnee.titre,
            PageListeMarvin.badgeTexte(donnee.badge),
            badgeAccent = donnee.badge != RegleFiche.Badge.VU,
            progression = donnee.progression,
            chargeur = images,
            amorce = secours,
        )
        titre.text = donnee.titre
        infos.text = donnee.infos
        // infos collapses when null or blank, while enCours and date below collapse only when
        // null, so an empty string still keeps their row.
        infos.visibility = if (donnee.infos.isNullOrBlank()) View.GONE else View.VISIBLE
        enCours.text = donnee.enCours.orEmpty()
        enCours.visibility = if (donnee.enCours == null) View.GONE else View.VISIBLE
        date.text = donnee.date.orEmpty()
        date.visibility = if (donnee.date == null) View.GONE else View.VISIBLE
        // Clearing first stops chips from the previous entry from piling up.
        puces.removeAllViews()
        // Only the first language is shown, and a blank quality string adds no chip, so there are
        // zero to two chips with language first.
        val langue = EntreeCatalogue.langue(donnee.langues.firstOrNull())
        val rang = EntreeCatalogue.qualites(donnee.rangs)
        listOfNotNull(langue, rang.takeIf { it.isNotBlank() }).forEach { libelle ->
            puces.addView(puce(vues, libelle), LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = vues.px(8) })
        }
        resume.text = donnee.resume.orEmpty()
        resume.visibility = if (donnee.resume.isNullOrBlank()) View.GONE else View.VISIBLE
        okTexte.text = texteOk
    }

    companion object {
        /**
         * Shared so other views can build the same outlined chip: a transparent fill with a 2-wide
         * border in the soft text colour and slightly more bottom than top padding.
         */
        fun puce(vues: MarvinVues, texte: String): TextView = vues.texte(18, MarvinCouleurs.texte, gras = true).apply {
            text = texte
            background = vues.fond(Color.TRANSPARENT, 6, MarvinCouleurs.texteDoux, 2)
            setPadding(vues.px(9), vues.px(4), vues.px(9), vues.px(5))
        }
    }
}
