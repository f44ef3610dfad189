/*
 * Builds a single-line pill label for one of three states. Each Type picks a translated word plus
 * background and text colours from StyleLooping, and the label is shown in upper case with padding
 * and corner radius proportional to the text size.
 */
package com.quavolix.app.ui.looping

import android.content.Context
import android.util.TypedValue
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.marvin.MarvinVues
import java.util.Locale

/**
 * Étiquette « Reprendre », « Nouveau » ou « Direct » : libellé traduit en
 * majuscules sur un fond uni arrondi.
 */
object EtiquetteLooping {

    enum class Type { REPRENDRE, NOUVEAU, DIRECT }

    /**
     * Fabrique la vue. Les marges intérieures et l'arrondi suivent la
     * taille du texte.
     */
    fun vue(
        context: Context,
        vues: MarvinVues,
        type: Type,
        tailleTexteDp: Int = 18,
    ): TextView {
        val accent = StyleLooping.accent(context)
        // REPRENDRE uses accent2 of the accent and NOUVEAU the accent itself, both with
        // texteSurDegrade; DIRECT uses its own directFond and directTexte.
        val (libelle, fond, texte) = when (type) {
            Type.REPRENDRE -> Triple(
                Tr.t("Reprendre"),
                StyleLooping.accent2(accent),
                StyleLooping.texteSurDegrade,
            )
            Type.NOUVEAU -> Triple(
                Tr.t("Nouveau"),
                accent,
                StyleLooping.texteSurDegrade,
            )
            Type.DIRECT -> Triple(
                Tr.t("Direct"),
                StyleLooping.directFond,
                StyleLooping.directTexte,
            )
        }
        return TextView(context).apply {
            text = libelle.uppercase(Locale.getDefault())
            setTextColor(texte)
            typeface = StyleLooping.policeTexteDemi(context)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, vues.px(tailleTexteDp).toFloat())
            letterSpacing = 0.1f
            includeFontPadding = false
            // With the default 18, the values passed to vues.px are 10.8 horizontally, 5.04
            // vertically and 9 for the radius, so the pill keeps its shape at any size.
            setPadding(
                vues.px(tailleTexteDp * 0.6f), vues.px(tailleTexteDp * 0.28f),
                vues.px(tailleTexteDp * 0.6f), vues.px(tailleTexteDp * 0.28f),
            )
            background = StyleLooping.fondUni(fond, vues.px(tailleTexteDp * 0.5f).toFloat())
            maxLines = 1
        }
    }
}
