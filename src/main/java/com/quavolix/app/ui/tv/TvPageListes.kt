/*
 * Extension functions on TvPage that run the live-TV category picker and the quality (definition)
 * picker. categoryIndex 0 stands for all channels, and an index i above 0 maps to categories[i-1].
 * selectedCategoryId turns that index into the external id that loadChannels and rememberCategory
 * receive, or null for all channels. The quality picker counts channels on catalogWorker, then
 * builds its dialog on the UI thread; a pick saves the choice, relabels the selector and reloads
 * the channels. Both dialogs hand focus back to their selector button when dismissed, and the
 * entry points return early once the page is released.
 */
package com.quavolix.app.ui.tv

import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.parental.ParentalLock
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.showUnique
import com.quavolix.app.ui.common.Toon

internal fun TvPage.updateCategoryLabel() {
    // An out-of-range index also falls back to the all-channels label: with 2 categories,
    // categoryIndex 3 gives getOrNull(2) = null.
    val name = if (categoryIndex == 0) Tr.t("Toutes les chaînes").uppercase(Tr.locale())
    else categories.getOrNull(categoryIndex - 1)?.name ?: Tr.t("Toutes les chaînes").uppercase(Tr.locale())
    categorySelect.text = "☰  $name  ▾"
    // definitionSelect is only written once definitionSelectPret is set.
    if (definitionSelectPret) definitionSelect.text = definitionLabel()
}

internal fun TvPage.requestMenuFocus(source: View) {
    menuReturnFocus = source
    // The menu source is stored with the current channelIndex under "MENU_RETURN" before the menu
    // is asked for focus.
    focusNavigation.remember("MENU_RETURN", source, channelIndex)
    onRequestMenuFocus()
}

internal fun TvPage.retenirDefinition(choice: DefinitionChoice) {
    // The same choice returns early and writes nothing to prefs. chooseDefinition checks this too,
    // but this function can also be called directly.
    if (released || choice == definitionChoice) return
    definitionChoice = choice
    // The choice is stored by its code under "definition_filter"; apply() writes asynchronously.
    prefs.edit().putString("definition_filter", choice.code).apply()
    updateCategoryLabel()
}

internal fun TvPage.definitionLabel(): String =
    "${Tr.t("Qualité")} : ${Tr.t(DefinitionFilter.labelCourt(definitionChoice))}  ▾"

// Compte les chaînes par définition sur le worker, puis ouvre le sélecteur sur le thread UI.
internal fun TvPage.showDefinitionSelector() {
    catalogWorker.execute { countChannelsByDefinition() }
}

internal fun TvPage.countChannelsByDefinition() {
    // If reading or counting fails, the error is logged and an empty map is used, so the dialog
    // still opens without counts.
    val counts = runCatching {
        DefinitionFilter.counts(readAllChannels(selectedCategoryId()), categoryNamesById())
    }.getOrElse { error ->
        Erreurs.noter("tv", "compter les chaînes par définition", error)
        emptyMap()
    }
    // The dialog must be built on the UI thread, while counting ran on the worker.
    activity.runOnUiThread { showDefinitionDialog(counts) }
}

internal fun TvPage.showDefinitionDialog(counts: Map<DefinitionChoice, Int>) {
    // The page may have been released while the worker was counting.
    if (released) return
    val choices = DefinitionFilter.choixProposes(definitionChoice, counts)
    val radius = 16f
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        // The toon theme adds 5 dp to the bottom padding.
        setPadding(ui.vw(0.012f), ui.vh(0.012f), ui.vw(0.012f), ui.vh(0.012f) + if (toon) ui.dp(5f) else 0)
        background = if (toon) Toon.carte(ui, Toon.CREME, 20f, 3, 5) else ui.roundedBackground(AppTheme.fill(Color.argb(228, 255, 255, 255)), radius, Color.argb(220, 224, 230, 239), 1)
    }
    TextView(activity).apply {
        text = Tr.t("Qualité")
        setTextColor(if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(17, 28, 55)))
        pageText(this, 0.018f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        setPadding(ui.vw(0.004f), 0, 0, ui.vh(0.010f))
        layout.addView(this)
    }
    val labels = choices.map { choice -> DefinitionFilter.avecNombre(Tr.t(DefinitionFilter.label(choice)), counts[choice]) }
    // If the current choice is not among the proposed choices, indexOf gives -1 and the first row
    // is used.
    val defaultIndex = choices.indexOf(definitionChoice).takeIf { it >= 0 } ?: 0
    val list = ListView(activity)
    list.divider = ColorDrawable(if (toon) Toon.CREME2 else AppTheme.fill(Color.rgb(238, 241, 246)))
    list.dividerHeight = ui.dp(1)
    list.selector = if (toon) ui.roundedBackground(Toon.JAUNE, 10f, ui.highlightColor(), 3)
    else ui.roundedBackground(ui.highlightSoftColor(), 10f, ui.highlightColor(), 2)
    list.choiceMode = ListView.CHOICE_MODE_SINGLE
    list.adapter = CategoryAdapter(labels, defaultIndex)
    list.setItemChecked(defaultIndex, true)
    list.setSelection(defaultIndex)
    list.onItemClickListener = AdapterView.OnItemClickListener { _, _, which, _ ->
        dialog.dismiss()
        // The clicked position is clamped into the choices range before it is looked up.
        chooseDefinition(choices[which.coerceIn(0, choices.lastIndex)])
    }
    layout.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    dialog.setContentView(layout)
    // Window styling and size are applied once the dialog shows. The selection is set again after
    // requestFocus so the current choice is highlighted.
    dialog.setOnShowListener {
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val attributes = window.attributes
            attributes.dimAmount = 0.18f
            window.attributes = attributes
            // The width is fixed at 30% of the view width, and the height wraps the short list of
            // choices.
            window.setLayout(ui.vw(0.30f), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        list.requestFocus()
        list.setSelection(defaultIndex)
    }
    // This runs for both a pick and a cancel, so focus always returns to the quality selector.
    dialog.setOnDismissListener { focusDefinitionSelect() }
    showUnique(dialog)
}

internal fun TvPage.chooseDefinition(choice: DefinitionChoice) {
    // Without this check, picking the current quality would reload the same channels.
    if (released || choice == definitionChoice) return
    retenirDefinition(choice)
    loadChannels(selectedCategoryId())
}

internal fun TvPage.showCategorySelector() {
    // Index 0 holds the all-channels row, so each label index equals its categoryIndex.
    val labels = ArrayList<String>(categories.size + 1)
    labels += Tr.t("Toutes les chaînes").uppercase(Tr.locale())
    // A lock prefix marks categories whose LIVE list is protected for this provider key. It is
    // checked for each category each time the dialog opens.
    labels += categories.map { category ->
        val lock = if (
            ParentalLock.isListProtected(
                activity,
                repository.providerKey(profile),
                "LIVE",
                category.externalId
            )
        ) {
            "🔒  "
        } else {
            ""
        }
        "$lock${category.name}"
    }
    val dialog = Dialog(activity)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val radius = 16f
    val layout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.012f), ui.vh(0.012f), ui.vw(0.012f), ui.vh(0.012f) + if (toon) ui.dp(5f) else 0)
        background = if (toon) Toon.carte(ui, Toon.CREME, 20f, 3, 5) else ui.roundedBackground(AppTheme.fill(Color.argb(228, 255, 255, 255)), radius, Color.argb(220, 224, 230, 239), 1)
    }
    TextView(activity).apply {
        text = Tr.t("Liste TV")
        setTextColor(if (toon) Toon.ENCRE else AppTheme.ink(Color.rgb(17, 28, 55)))
        pageText(this, 0.018f)
        setTypeface(typeface, Typeface.BOLD)
        includeFontPadding = false
        setPadding(ui.vw(0.004f), 0, 0, ui.vh(0.010f))
        layout.addView(this)
    }

    val list = ListView(activity).apply {
        divider = ColorDrawable(if (toon) Toon.CREME2 else AppTheme.fill(Color.rgb(238, 241, 246)))
        dividerHeight = ui.dp(1)
        selector = if (toon) ui.roundedBackground(Toon.JAUNE, 10f, ui.highlightColor(), 3) else ui.roundedBackground(ui.highlightSoftColor(), 10f, ui.highlightColor(), 2)
        choiceMode = ListView.CHOICE_MODE_SINGLE
        adapter = CategoryAdapter(labels)
        // categoryIndex can be used directly as the row index because labels are aligned with it.
        setItemChecked(categoryIndex, true)
        setSelection(categoryIndex)
        onItemClickListener = AdapterView.OnItemClickListener { _, _, which, _ ->
            val newIndex = which.coerceIn(0, labels.lastIndex)
            dialog.dismiss()
            if (newIndex == 0) {
                chooseCategory(newIndex)
            } else {
                val category = categories.getOrNull(newIndex - 1)
                // When blocksList returns true, the choice waits for the callback passed in. When
                // it returns false, or the category is missing, the choice is applied at once.
                if (category == null || !ParentalLock.blocksList(
                        activity,
                        repository.providerKey(profile),
                        "LIVE",
                        category.externalId,
                        category.name,
                        { chooseCategory(newIndex) }
                    )
                ) {
                    chooseCategory(newIndex)
                }
            }
        }
    }

    // With height 0 and weight 1, the list fills the fixed dialog height and scrolls inside it.
    layout.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
    dialog.setContentView(layout)
    dialog.setOnShowListener {
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val attributes = window.attributes
            attributes.dimAmount = 0.18f
            window.attributes = attributes
            // Unlike the quality dialog, the height is fixed at 72% because the category list can
            // be long.
            window.setLayout(ui.vw(0.36f), ui.vh(0.72f))
        }
        list.requestFocus()
        list.setSelection(categoryIndex)
    }
    dialog.setOnDismissListener { focusCategorySelect() }
    showUnique(dialog)
}

internal fun TvPage.focusCategorySelect() {
    if (!released) categorySelect.requestFocus()
}

internal fun TvPage.focusDefinitionSelect() {
    if (!released && definitionSelectPret) definitionSelect.requestFocus()
}

internal fun TvPage.focusChannelList() {
    // With no channels, lastIndex is -1 and coerceIn(0, -1) would throw.
    if (channels.isEmpty()) return
    val index = channelIndex.coerceIn(0, channels.lastIndex)
    (vueListe ?: channelList).requestFocus()
    channelList.setSelection(index)
    // The rows are rebound after the focus and selection change.
    channelAdapter?.notifyDataSetChanged()
}

internal fun TvPage.chooseCategory(index: Int) {
    if (released) return
    // The valid range is 0..categories.size: with 5 categories, indices 0 to 5.
    categoryIndex = index.coerceIn(0, categories.size)
    // The flag is set before loadChannels runs.
    focusListeApresChoix = true
    updateCategoryLabel()
    rememberCategory(selectedCategoryId())
    loadChannels(selectedCategoryId())
}

internal fun TvPage.selectedCategoryId(): String? =
    if (categoryIndex == 0) null else categories.getOrNull(categoryIndex - 1)?.externalId
