/*
 * Builds the interface-layout row and the app-language row. The layout row shows the current
 * layout's name. On the centre key, it fills the shared detail panel with one preview tile per
 * layout, in a two-column grid with explicit D-pad links. Picking a tile stores that layout, asks
 * for a restart only if it differs from the running layout, and redraws the page. The language row
 * instead restarts the app as soon as a different language is picked.
 */
package com.quavolix.app.ui.settings

import android.graphics.Color
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import com.quavolix.app.assistant.ApercuInterfaceImage
import com.quavolix.app.i18n.Restart
import com.quavolix.app.i18n.Tr
import com.quavolix.app.settings.SettingsStore

internal fun SettingsPage.ligneInterface() {
    // The current layout is read once, when the row is built; tiles compare against this value, so
    // only the redraw after a choice moves the checkmark.
    val current = store.interfaceLayout()
    // This list order sets both the tile order and the grid positions: indices 0 and 1 form the
    // first row, 2 and 3 the second.
    val designs =
        listOf(
            Triple(
                SettingsStore.InterfaceLayout.RAIL,
                "CALYNE",
                Tr.t("Menu à gauche, grille d’affiches"),
            ),
            Triple(
                SettingsStore.InterfaceLayout.TOP_BAR,
                "LOOPING",
                Tr.t("Menu en arc, affiches en anneau"),
            ),
            Triple(
                SettingsStore.InterfaceLayout.MARVIN,
                "MARVIN",
                Tr.t("Grandes cases, tout part de l’Accueil"),
            ),
            Triple(
                SettingsStore.InterfaceLayout.FRIPON,
                "FRIPON",
                Tr.t("Style cartoon, toujours sombre"),
            ),
        )
    val title = Tr.t("Interface")
    val description =
        Tr.t(
            "Choisissez la présentation de quavoLix. Le changement s’applique après un redémarrage rapide.",
        )
    val goal = label(
        "${ReglagesSimplesKt.nomInterface(current)}  ›",
        0.019f,
        color = Pal.CMUTED,
    )
    // The nested apercus function needs row both as the left focus target and for requestFocus, so
    // it is declared before it is built.
    lateinit var row: LinearLayout

    // Construit une vignette par présentation, deux par rangée, et relie la navigation au pavé entre elles.
    fun apercus(ruban: LinearLayout): List<View> {
        val vignettes =
            designs.map { (couche, nom, description) ->
                val selectionne = couche == current
                LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    isFocusable = true
                    // Tiles take focus from keys, not from touch, so a tap goes straight to the
                    // click listener.
                    isFocusableInTouchMode = false
                    isClickable = true
                    id = View.generateViewId()
                    contentDescription = nom
                    setPadding(ui.vw(0.008f), ui.vh(0.01f), ui.vw(0.008f), ui.vh(0.01f))
                    addView(
                        ApercuInterfaceImage(activity, couche),
                        LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.20f)),
                    )
                    val entete = LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        setPadding(0, ui.vh(0.008f), 0, 0)
                    }
                    entete.addView(
                        label(nom, 0.02f, bold = true, color = Pal.CTEXT),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    if (selectionne) {
                        entete.addView(
                            label(
                                "✓ ${Tr.t("Active")}",
                                0.015f,
                                bold = true,
                                color = ui.highlightTextColor(),
                            ),
                        )
                    }
                    addView(entete)
                    addView(label(description, 0.015f, color = Pal.CMUTED))
                    // Three states: a focused tile gets a thick highlight border (3), the active
                    // one a highlight border (2), and the others a plain line border (1).
                    fun paint(focused: Boolean) {
                        background =
                            if (focused) {
                                ui.roundedBackground(ui.highlightSoftColor(), 14f, ui.highlightColor(), 3)
                            } else if (selectionne) {
                                ui.roundedBackground(Pal.SURFACE_HIGH, 14f, ui.highlightColor(), 2)
                            } else {
                                ui.roundedBackground(Pal.SURFACE_HIGH, 14f, Pal.LINE, 1)
                            }
                    }
                    // The focus listener only fires on changes, so the resting look is painted
                    // once here.
                    paint(focused = false)
                    setOnFocusChangeListener { _, focused ->
                        paint(focused)
                    }
                    fun chooseInterface() {
                        // Choosing the tile that is already active does nothing.
                        if (!selectionne) {
                            row.requestFocus()
                            store.setInterfaceLayout(couche)
                            // Example: if RAIL is running, picking TOP_BAR stores it and asks for
                            // a restart; picking RAIL again later only stores it, with no prompt.
                            if (couche != ChangerInterfaceKt.runningLayout(this@ligneInterface)) ChangerInterfaceKt.askRestartForLayout(this@ligneInterface, couche)
                            redrawKeepingFocus()
                        }
                    }
                    setOnClickListener { chooseInterface() }
                    // Only ACTION_DOWN triggers the choice, so the matching key-up does not fire
                    // it a second time.
                    setOnKeyListener { _, keyCode, event ->
                        if (event.action == KeyEvent.ACTION_DOWN &&
                            (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
                        ) {
                            chooseInterface()
                            true
                        } else {
                            false
                        }
                    }
                }
            }
        // With four designs, chunked(2) gives two full rows. If the count were odd, the last row
        // would get an empty weighted spacer, so its single tile keeps half the width.
        vignettes.chunked(2).forEach { ranger ->
            ruban.addView(
                LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    ranger.forEachIndexed { index, vignette ->
                        addView(
                            vignette,
                            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                                if (index > 0) marginStart = ui.vw(0.012f)
                            },
                        )
                    }
                    if (ranger.size == 1) {
                        addView(
                            View(activity),
                            LinearLayout.LayoutParams(0, 1, 1f).apply { marginStart = ui.vw(0.012f) },
                        )
                    }
                },
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = ui.vh(0.012f) },
            )
        }
        // Example for index 2 (column 0): left goes to the row, right to tile 3, up to tile 0, and
        // down has no tile 4, so it points back to itself. Pointing a tile at its own id keeps
        // focus from leaving the grid at that edge.
        vignettes.forEachIndexed { index, view ->
            val colonne = index % 2
            view.nextFocusLeftId = if (colonne == 1) vignettes[index - 1].id else row.id
            view.nextFocusRightId =
                if (colonne == 0 && index + 1 < vignettes.size) {
                    vignettes[index + 1].id
                } else {
                    view.id
                }
            view.nextFocusUpId = vignettes.getOrNull(index - 2)?.id ?: view.id
            view.nextFocusDownId = vignettes.getOrNull(index + 2)?.id ?: view.id
        }
        // If the current layout is not in designs, indexOfFirst returns -1, getOrNull gives null,
        // and no tile is tagged.
        vignettes.getOrNull(designs.indexOfFirst { it.first == current })?.tag = "choisi"
        return vignettes
    }

    row =
        ligneCourte(
            title,
            description,
            goal,
            { keyCode ->
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                    // As in actionsRow, the tiles are rebuilt only when the panel is showing
                    // another row.
                    if (cartes.panneau.ligne !== row) {
                        cartes.panneau.montrer(row, title, description) { ruban -> apercus(ruban) }
                    }
                    cartes.panneau.entrer()
                    true
                } else {
                    false
                }
            },
            { focused -> goal.setTextColor(if (focused && !toon) Color.WHITE else Pal.CMUTED) },
            promptGauche = true,
        ) { ruban -> apercus(ruban) }
}

/**
 * Lists Tr.LANGUAGES and marks Tr.language as the current choice.
 */
internal fun SettingsPage.ligneLangueAppli() {
    choiceRow(
        Tr.t("Langue de l’application"),
        Tr.t("Les menus, les pages et les messages. Choisir une autre langue redémarre quavoLix."),
        Tr.LANGUAGES as List<Pair<String, String>>,
        { Tr.language },
        { code ->
            if (code != Tr.language) {
                // Picking the language already in use does nothing. Any other language is saved
                // and the app restarts right away, without the prompt that the interface row uses.
                Tr.set(activity, code)
                Restart.now(activity)
            }
        },
    )
}
