/*
 * The settings rows: a focusable card with a title, an optional subtitle and a value at the right.
 * The row in focus describes itself in the detail panel; OK (or a touch) goes to the row's key
 * handler. actionRowCourt runs an action, choiceRowCourt and toggleRowCourt pick a value from a
 * list in the detail panel, colorRowCourt picks the highlight colour. Every row is added to the
 * page body and to page.rows, which gives the focus order and the row remembered per section.
 */
package com.quavolix.app.ui.settings

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.SettingsStore

internal fun SettingsPage.ligneCourte(
    title: String,
    subtitle: String?,
    valueView: View?,
    onKey: (Int) -> Boolean,
    onFocus: (Boolean) -> Unit,
    courant: Boolean = false,
    demarche: Boolean = false,
    promptGauche: Boolean = false,
    details: (() -> List<PanneauDetail.Choix>)? = null,
    contenu: ((LinearLayout) -> List<View>)? = null,
): LinearLayout {
    val index = rows.size
    val section = section
    val row = LinearLayout(activity)
    row.apply {
        id = View.generateViewId()
        orientation = LinearLayout.HORIZONTAL
        gravity = android.view.Gravity.CENTER_VERTICAL
        isFocusable = true
        isFocusableInTouchMode = false
        isClickable = true
        contentDescription = title
        setPadding(ui.vw(0.014f), ui.vh(0.014f), ui.vw(0.014f), ui.vh(0.014f) + if (toon) ui.dp(4f) else 0)
        background = Pal.card(ui, false, courant)
        addView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(label(title, 0.021f, true, Pal.CTEXT).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        valueView?.let {
            addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { marginStart = ui.vw(0.01f) })
        }
        setOnFocusChangeListener { v, focus ->
            v.background = Pal.card(ui, focus, courant)
            onFocus(focus)
            if (!focus) return@setOnFocusChangeListener
            lastFocus = v
            rememberedRow[section] = index
            if (demarche && contenu != null) cartes.panneau.montrer(row, title, subtitle, construire = contenu)
            else if (cartes.panneau.ligne !== row) cartes.panneau.montrer(null, title, subtitle)
        }
        setOnClickListener { onKey(KeyEvent.KEYCODE_DPAD_CENTER) }
        setOnKeyListener { _, code, event ->
            if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (code) {
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> onKey(KeyEvent.KEYCODE_DPAD_CENTER)
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (promptGauche && cartes.panneau.ligne !== row) {
                        cartes.panneau.montrer(row, title, subtitle, details?.invoke().orEmpty(), contenu)
                    }
                    cartes.panneau.ligne === row && cartes.panneau.entrer() || onKey(code)
                }
                else -> onKey(code)
            }
        }
    }
    rows += row
    body.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = ui.vh(0.01f) })
    return row
}

/** La valeur affichée à droite d'une ligne ; blanche au focus, sauf en toon. */
private fun SettingsPage.valeurLigne(texte: String): TextView = label(texte, 0.019f, bold = true, color = Pal.CMUTED).apply {
    maxLines = 1
    ellipsize = TextUtils.TruncateAt.END
    maxWidth = ui.vw(0.14f)
}

internal fun actionRowCourt(
    page: SettingsPage,
    title: String,
    subtitle: String?,
    value: String,
    courant: Boolean,
    action: () -> Unit,
): LinearLayout = with(page) {
    val valeur = valeurLigne("$value  ›")
    ligneCourte(
        title, subtitle, valeur,
        { code ->
            if (code == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (!released) action()
                true
            } else false
        },
        { focus -> valeur.setTextColor(if (focus && !toon) Color.WHITE else Pal.CMUTED) },
        courant,
    )
}

/**
 * Une ligne à choix : la valeur courante à droite (marquée « par défaut » si c'est [defaut]) ; OK
 * ouvre les choix dans le panneau, où le choix courant est actif.
 */
internal fun <T> choiceRowCourt(
    page: SettingsPage,
    title: String,
    subtitle: String?,
    options: List<Pair<T, String>>,
    current: () -> T,
    onSelect: (T) -> Unit,
    defaut: T?,
): LinearLayout = with(page) {
    fun nom(valeur: T): String {
        val libelle = options.firstOrNull { it.first == valeur }?.second ?: valeur.toString()
        return if (defaut != null && valeur == defaut) Tr.f("%1\$s (par défaut)", libelle) else libelle
    }
    val valeur = valeurLigne(nom(current()))
    lateinit var row: LinearLayout
    val choix = { choixDe(options, current, onSelect, row, title, subtitle, valeur, ::nom) }
    row = ligneCourte(
        title, subtitle, valeur,
        { code ->
            if (code == KeyEvent.KEYCODE_DPAD_CENTER) {
                cartes.panneau.montrer(row, title, subtitle, choix())
                cartes.panneau.entrer()
                true
            } else false
        },
        { focus -> valeur.setTextColor(if (focus && !toon) Color.WHITE else Pal.CMUTED) },
        details = choix,
    )
    row
}

/** Les choix d'une ligne à choix une fois l'un d'eux appliqué (le nouveau est actif). */
private fun <T> SettingsPage.choixDe(
    options: List<Pair<T, String>>,
    current: () -> T,
    onSelect: (T) -> Unit,
    row: LinearLayout,
    title: String,
    subtitle: String?,
    valeur: TextView,
    nom: (T) -> String,
): List<PanneauDetail.Choix> {
    val actuel = current()
    return options.map { (option, libelle) ->
        PanneauDetail.Choix(libelle, null, option == actuel) {
            if (option != current()) onSelect(option)
            if (!released && row.isAttachedToWindow) {
                valeur.text = nom(current())
                cartes.panneau.montrer(row, title, subtitle, choixDe(options, current, onSelect, row, title, subtitle, valeur, nom))
                row.requestFocus()
            }
        }
    }
}

/** La couleur de surbrillance : appliquée partout dès le choix. */
internal fun colorRowCourt(page: SettingsPage): LinearLayout = choiceRowCourt(
    page,
    Tr.t("Couleur"),
    Tr.t("La couleur du focus et des boutons principaux."),
    SettingsStore.HighlightColor.values().map { it to ReglagesSimplesKt.nomCouleur(it) },
    { page.store.highlightColor() },
    { couleur ->
        page.store.setHighlightColor(couleur)
        page.onHighlightChanged()
    },
    null,
)

/** Une ligne Oui / Non. */
internal fun toggleRowCourt(
    page: SettingsPage,
    title: String,
    subtitle: String?,
    current: () -> Boolean,
    onChange: (Boolean) -> Unit,
    defaut: Boolean?,
): LinearLayout = choiceRowCourt(page, title, subtitle, listOf(true to Tr.t("Oui"), false to Tr.t("Non")), current, onChange, defaut)
