/*
 * Paints the menu's section rows and action rows according to whether each row is focused (read
 * from the view) and selected (it matches menu.currentActive()). When the Calyne app theme is
 * active, both painters hand everything to peindreRubriquesCalyne. Otherwise rail rows use
 * highlight-filled rounded backgrounds, or the Toon cards from peindreLigneToon when menu.toon is
 * set, and non-rail rows use bordered or focus-only fills. grossir animates the scale of focused
 * rail rows, and rayon maps the requested corner radii to 12 under the menu's calyne flag.
 */
package com.quavolix.app.ui.menu

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import com.quavolix.app.ui.calyne.rail.RailCalyneKt
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.Toon

/*
 * Peinture (the colored look) of the menu: section / action rows, and their icons and
 * labels. Covers the standard surfaces, the Toon look, and defers to the Calyne painter
 * when that theme is active.
 */
fun grossir(menu: AppMenu, view: View, enFocusDpad: Boolean) {
    // Scaling only happens when the menu's calyne flag is set; otherwise rows keep their current
    // scale.
    if (!menu.calyne) return
    // A focused row grows to 1.04 under the Calyne app theme and to 1.03 otherwise; an unfocused
    // row goes back to 1.0.
    val echelle = if (enFocusDpad) {
        if (AppTheme.calyne) 1.04f else 1.03f
    } else 1.0f
    // Returning early when the scale already matches keeps each repaint from restarting the 140 ms
    // animation.
    if (view.scaleX == echelle) return
    view.animate().scaleX(echelle).scaleY(echelle).setDuration(140).start()
}

// --- Rendu ---------------------------------------------------------------

fun AppMenu.paintSections() {
    val menu = this
// Under the Calyne theme all section painting is delegated, so none of the rules below apply.
if (AppTheme.calyne) { RailCalyneKt.peindreRubriquesCalyne(menu); return }
val active = menu.currentActive()
for ((section, row) in menu.sectionButtons) {
// Focus is read from the view itself, so a repaint only shows the new state once focus has moved.
val focused = row.isFocused
val selected = section == active
val rail = menu.rail
// Rail rows choose a background from both selection and focus; non-rail rows get a fill only while
// focused and are otherwise cleared to null.
row.background = if (rail) {
grossir(menu, row, focused)
if (menu.toon) {
    peindreLigneToon(menu, row, selected, focused)
    menu.sectionIcons[section]?.setColor(if (selected) Toon.surAccent(menu.ui.highlightColor()) else Toon.ENCRE)
    menu.sectionLabels[section]?.apply { setTextColor(if (selected) Toon.surAccent(menu.ui.highlightColor()) else Toon.ENCRE); typeface = Typeface.create(typeface, Typeface.BOLD) }
    // The Toon branch has already painted the row, icon and label, so continue skips the generic
    // icon, label and indicator-dot code below.
    continue
}
when {
// For example, a selected and focused rail row gets the highlight fill with radius 18 (12 under
// calyne, via rayon) plus a focus ring 3 wide.
selected && focused -> menu.ui.roundedBackground(menu.ui.highlightColor(), menu.rayon(18f), menu.focusRing(), 3)
selected -> menu.ui.roundedBackground(menu.ui.highlightColor(), menu.rayon(18f))
focused -> menu.ui.roundedBackground(menu.focusFill(), menu.rayon(18f), menu.focusRing(), 3)
else -> null
}
} else if (focused) {
// Non-rail rows pass 18 directly instead of going through rayon.
menu.ui.roundedBackground(menu.focusFill(), 18f, menu.focusRing(), 3)
} else {
null
}
menu.sectionIcons[section]?.setColor(
when {
// Selected rail rows sit on the highlight fill, so their icon is white; other rows take the color
// from their section entry, falling back to AppMenu.Icon.TV.
rail && selected -> Color.WHITE
else -> menu.iconColor(menu.sectionColors[section] ?: AppMenu.Icon.TV)
}
)
menu.sectionLabels[section]?.let { label ->
if (rail && selected) {
    label.setTextColor(Color.WHITE)
} else {
    label.setTextColor(
        when {
            selected -> menu.ink()
            focused -> menu.ink()
            else -> menu.soft()
        }
    )
}
// The label is bold when the row is selected or focused, or always when AppTheme.boldText is on.
label.typeface = Typeface.create(label.typeface, if (selected || focused || AppTheme.boldText) Typeface.BOLD else Typeface.NORMAL)
}
// INVISIBLE keeps the dot's layout space, so rows don't shift when the selection moves; its
// background is rebuilt on every pass from the current highlight color.
menu.sectionIndicators[section]?.let { dot ->
dot.visibility = if (selected) View.VISIBLE else View.INVISIBLE
dot.background = menu.ui.roundedBackground(menu.ui.highlightColor(), 4f)
}
}
}

/**
 * Mirrors paintSections for action rows, using radius 16 and a different non-rail look.
 */
fun AppMenu.paintTools() {
    val menu = this
if (AppTheme.calyne) { RailCalyneKt.peindreRubriquesCalyne(menu); return }
val active = menu.currentActive()
for ((action, row) in menu.actionButtons) {
val focused = row.isFocused
val selected = action == active
val rail = menu.rail
if (rail) {
    grossir(menu, row, focused)
    if (menu.toon) {
        peindreLigneToon(menu, row, selected, focused)
        // surAccent derives an ink that stays readable on the accent fill for the selected row;
        // other rows use the plain Toon ink.
        val ink = if (selected) Toon.surAccent(menu.ui.highlightColor()) else Toon.ENCRE
        menu.actionIcons[action]?.setColor(ink)
        menu.toolLabels[action]?.setTextColor(ink)
        menu.toolLabels[action]?.let { it.typeface = Typeface.create(it.typeface, Typeface.BOLD) }
    } else {
row.background = when {
    selected && focused -> menu.ui.roundedBackground(menu.ui.highlightColor(), menu.rayon(16f), menu.focusRing(), 3)
    selected -> menu.ui.roundedBackground(menu.ui.highlightColor(), menu.rayon(16f))
    focused -> menu.ui.roundedBackground(menu.focusFill(), menu.rayon(16f), menu.focusRing(), 3)
    else -> null
}
menu.actionIcons[action]?.setColor(
when {
selected -> Color.WHITE
focused -> menu.ink()
else -> menu.soft()
}
)
menu.toolLabels[action]?.setTextColor(
when {
selected -> Color.WHITE
focused -> menu.ink()
else -> menu.soft()
}
)
menu.toolLabels[action]?.let { label -> label.typeface = Typeface.create(label.typeface, if (selected || focused || AppTheme.boldText) Typeface.BOLD else Typeface.NORMAL) }
}
} else {
// Off the rail, focus wins over selection; selected rows get a highlight border 2 wide and other
// rows a line border 1 wide, all on the surface color with a fixed radius of 16.
row.background = when {
focused -> menu.ui.roundedBackground(menu.focusFill(), menu.rayon(16f), menu.focusRing(), 3)
selected -> menu.ui.roundedBackground(menu.surface(), 16f, menu.ui.highlightColor(), 2)
else -> menu.ui.roundedBackground(menu.surface(), 16f, menu.line(), 1)
}
menu.actionIcons[action]?.setColor(
when {
// Only the icon is recolored in this branch: white on dark menus, otherwise the dark highlight
// color.
focused || selected -> if (menu.dark) Color.WHITE else menu.ui.highlightDarkColor()
else -> menu.ink()
}
)
}
}
}
// --- Toon : skin optionnel ---------------
/**
 * Sélection / focus façon Toon : la rangée reçoit une carte Toon teintée à l'accent et
 * **s'incline** légèrement quand elle est sélectionnée. Les rangées simples restent sans fond.
 */
fun peindreLigneToon(menu: AppMenu, row: View, selected: Boolean, focused: Boolean) {
    val accent = menu.ui.highlightColor()
    row.background = when {
        selected && focused -> Toon.carte(menu.ui, accent, 18f, inset = 4, border = 3)
        selected -> Toon.carte(menu.ui, accent, 18f, inset = 3, border = 3)
        focused -> Toon.carte(menu.ui, Toon.CREME2, 18f, inset = 4, border = 3, encre = accent)
        else -> null
    }
    // Selected rows tilt by -2 degrees and every other state resets the tilt to 0, so a row that
    // loses selection straightens.
    row.rotation = if (selected) -2f else 0f
}

// En thème Calyne, tous les rayons d'arrondi sont ramenés à 12.
fun AppMenu.rayon(rayon: Float): Float {
    // The requested value is ignored here, so rayon(18f) and rayon(16f) both return 12.
    if (calyne) return 12f
    return rayon
}
