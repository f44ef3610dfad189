/*
 * Thin SettingsPage extension wrappers that pass their arguments unchanged to the page's row
 * builders, giving callers named parameters and defaults. Only actionRowStatus adds behaviour: it
 * pairs an action row with an ActionStatus view and adds that view to body.
 */
package com.quavolix.app.ui.settings

import android.view.View
import android.widget.LinearLayout

internal fun SettingsPage.settingRow(
    title: String,
    subtitle: String?,
    valueView: View?,
    action: (Int) -> Boolean,
    rowAction: (Boolean) -> Unit = {},
    courant: Boolean = false
): LinearLayout = ligneCourte(
    title,
    subtitle,
    valueView,
    action,
    rowAction,
    courant
)

internal fun SettingsPage.actionRow(
    label: String,
    subtitle: String?,
    buttonText: String,
    courant: Boolean = false,
    onClick: () -> Unit
): LinearLayout = actionRowCourt(this, label, subtitle, buttonText, courant, onClick)

@JvmOverloads
internal fun <T> SettingsPage.choiceRow(
    title: String,
    valueLabel: String?,
    options: List<Pair<T, String>>,
    invalidMessage: () -> T,
    callback: (T) -> Unit,
    selected: T? = null
) = choiceRowCourt(
    this,
    title,
    valueLabel,
    options,
    invalidMessage,
    callback,
    selected
)

/** Ligne d'action suivie d'un statut persistant ; sans [statusKey], la clé est « section|titre ». */
internal fun SettingsPage.actionRowStatus(
    title: String,
    subtitle: String?,
    valueLabel: String,
    enabled: Boolean = false,
    statusKey: String? = null,
    action: (ActionStatus) -> Unit
): LinearLayout {
    // Without statusKey, the key is section and title joined by a pipe, so two rows with the same
    // title in one section share one status.
    val statut = ActionStatus(activity, ui, statusKey ?: "$section|$title", statusMemory)
    val ligne = actionRow(title, subtitle, valueLabel, enabled) { action(statut) }
    // The status view is added to body after actionRow has built the row, and the row, not the
    // status, is what gets returned.
    body.addView(statut.view)
    return ligne
}

internal fun SettingsPage.colorRow() = colorRowCourt(this)

internal fun SettingsPage.toggleRow(
    title: String,
    valueLabel: String?,
    quand: () -> Boolean,
    action: (Boolean) -> Unit,
    initialChecked: Boolean? = null
) = toggleRowCourt(this, title, valueLabel, quand, action, initialChecked)
