/*
 * Builds the guide part of the settings page as extensions of SettingsPage: rows for favourite
 * genres, per-source time offsets, personal XMLTV guides, recovery after a failed guide database
 * change, and the analysis of channels without a guide. Slow work such as the schema retry, the
 * reset, the analysis, offset detection and URL tests runs on a new Thread or on manager.enFond.
 * Each result then comes back through activity.runOnUiThread, and most callbacks check `released`
 * first so a page already released is left alone. Every change to manager.sourceSettings is
 * followed by applyGuideSources, then showSection(section) and focusOptions() to redraw the
 * current section. A private SharedPreferences file keeps the last provider offset the user
 * refused.
 */
package com.quavolix.app.ui.settings

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.quavolix.app.backup.ExportDocuments
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.epgcore.AnalyseSansGuide
import com.quavolix.app.epgcore.ChainesSansGuide
import com.quavolix.app.epgcore.ChainesSansGuideExport
import com.quavolix.app.epgcore.DetailSansGuide
import com.quavolix.app.epgcore.EpgManager
import com.quavolix.app.epgcore.EpgSourceSettings
import com.quavolix.app.epgcore.detailsSansGuide
import com.quavolix.app.hote.RegleAgeGuideFournisseur
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tonight.Genre
import com.quavolix.app.tonight.TvGenres
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.showUnique

/**
 * Runs on the UI thread after a background URL test. If the dialog was closed meanwhile, the
 * message is dropped instead of being written into a view that is no longer shown.
 */
private fun showTestResult(dialog: AlertDialog, text: TextView, message: String) {
    if (!dialog.isShowing) return
    text.text = message
}

/**
 * The status switches to running before the thread starts, so the row shows progress at once. The
 * outcome comes back through retryGuideSchemaWork and then reportRetryResult.
 */
private fun SettingsPage.retryGuideSchema(manager: EpgManager, status: ActionStatus) {
    status.running(Tr.t("Nouvel essai…"))
    Thread { retryGuideSchemaWork(manager, status) }.start()
}

private fun SettingsPage.resetGuideWork(manager: EpgManager, status: ActionStatus) {
    // Any exception from reinitialiserGuide is logged and counted as false, so reportResetResult
    // always gets a plain Boolean and the status always leaves its running state.
    val reinitialise = runCatching { manager.reinitialiserGuide() }
        .onFailure { cause -> Erreurs.noter("settings", "réinitialiser le guide", cause) }
        .getOrDefault(false)
    activity.runOnUiThread { reportResetResult(reinitialise, status) }
}

internal fun SettingsPage.analyserSansGuide(manager: EpgManager, profile: ConnectionProfile, status: ActionStatus) {
    status.running(Tr.t("Analyse des chaînes…"))
    // analysisWork does the search on this thread, and showAnalysisResult shows its result.
    Thread { analysisWork(manager, profile, status) }.start()
}

private fun SettingsPage.exporterSansGuide(
    manager: EpgManager,
    details: List<DetailSansGuide>,
    status: ActionStatus,
) {
    status.running(Tr.t("Enregistrement de la liste…"))
    // Unlike the other tasks here, the export runs through manager.enFond rather than on a new
    // Thread.
    manager.enFond { exportWork(details, status) }
}

private fun SettingsPage.exportWork(details: List<DetailSansGuide>, status: ActionStatus) {
    // The file name comes from the current time in milliseconds, so each export gets its own name
    // from ChainesSansGuideExport.nomDuFichier.
    val fileName = ChainesSansGuideExport.nomDuFichier(System.currentTimeMillis())
    val ok = ExportDocuments.ecrireTexte(
        activity,
        fileName,
        ChainesSansGuideExport.texte(details),
    )
    activity.runOnUiThread {
        if (released) return@runOnUiThread
        if (ok) status.ok(Tr.f("Liste enregistrée : %1\$s", fileName))
        else status.fail(Tr.t("Enregistrement impossible pour l’instant."))
    }
}

internal fun SettingsPage.checkProviderOffset(manager: EpgManager, profile: ConnectionProfile) {
    Thread {
        // This runs silently. If the lookup throws or returns null, no prompt appears and any
        // exception only goes to Erreurs.
        val offset = runCatching { manager.suggestedOffsetMinutes(profile) }
            .onFailure { cause -> Erreurs.noter("settings", "chercher le décalage du guide", cause) }
            .getOrNull() ?: return@Thread
        val prefs = activity.getSharedPreferences("epg_offset_prompt", Context.MODE_PRIVATE)
        // Un décalage déjà refusé n'est plus proposé.
        if (prefs.getInt("refused", Int.MIN_VALUE) == offset) return@Thread
        activity.runOnUiThread { showProviderOffsetPrompt(offset, manager, profile, prefs) }
    }.start()
}

internal fun SettingsPage.genresRow() {
    val prefs = TvGenres.Choice(activity)
    val genres = Genre.values()
    val chosen = prefs.selected()
    // The summary follows the declaration order of Genre.values(), not the order of selection.
    // With nothing chosen it reads "Aucun".
    val summary = if (chosen.isEmpty()) Tr.t("Aucun")
    else genres
        .filter { it in chosen }
        .joinToString(", ") { it.label() }
    actionRow(
        Tr.t("Genres préférés de « Ce soir »"),
        Tr.f(
            "Émissions montrées dans « Ce soir » : %1\$s. Les contenus pour adultes ne sont jamais proposés.",
            summary,
        ),
        Tr.t("Choisir"),
    ) { showGenresDialog(genres, chosen, prefs) }
}

private fun SettingsPage.showGenresDialog(genres: Array<Genre>, chosen: Set<Genre>, prefs: TvGenres.Choice) {
    // This array mirrors the checkboxes by index. Clicks only change it, and prefs are written
    // only on Enregistrer, so Annuler throws the edits away.
    val checked = BooleanArray(genres.size) { i -> genres[i] in chosen }
    DialogButtons.builder(activity)
        .setTitle(Tr.t("Genres préférés"))
        .setMultiChoiceItems(genres.map { it.label() }.toTypedArray(), checked) { _, i, isChecked ->
            checked[i] = isChecked
        }
        .setNegativeButton(Tr.t("Annuler"), null)
        .setPositiveButton(Tr.t("Enregistrer")) { _, _ ->
            genres.forEachIndexed { i, genre -> prefs.set(genre, checked[i]) }
            // prefs.set was just called for every genre with true or false, so unticked genres are
            // cleared as well. The redraw updates the row summary, and it is skipped if the page
            // was released while the dialog was open.
            if (!released) {
                showSection(section)
                focusOptions()
            }
        }
        .show()
}

internal fun SettingsPage.offsetRow(
    manager: EpgManager,
    profile: ConnectionProfile,
    title: String,
    sourceKey: String,
) {
    // The offset is read per source key, so each guide source keeps its own value.
    val current = manager.sourceSettings.offsetMinutes(sourceKey)
    actionRow(
        title,
        Tr.f("Si les programmes sont en avance ou en retard sur la réalité. Actuel : %1\$s.", offsetLabel(current)),
        Tr.t("Changer"),
    ) { offsetChoiceDialog(title, current, manager, sourceKey, profile) }
}

private fun SettingsPage.offsetChoiceDialog(
    title: String,
    current: Int,
    manager: EpgManager,
    sourceKey: String,
    profile: ConnectionProfile,
) {
    val choices = EpgSourceSettings.OFFSET_CHOICES
    // indexOf returns -1 when the stored offset is not in OFFSET_CHOICES. coerceAtLeast(0) then
    // preselects the first choice instead of none.
    DialogButtons.builder(activity)
        .setTitle(title)
        .setSingleChoiceItems(
            choices.map { offsetLabel(it) }.toTypedArray(),
            choices.indexOf(current).coerceAtLeast(0),
        ) { dialog, which ->
            manager.sourceSettings.setOffsetMinutes(sourceKey, choices[which])
            // Picking an item saves it at once, with no confirm button. The dialog closes, the
            // sources are reapplied with no reset key, and the section is redrawn.
            dialog.dismiss()
            applyGuideSources(manager, profile, null)
            showSection(section)
            focusOptions()
        }
        .setNegativeButton(Tr.t("Annuler"), null)
        .show()
}

internal fun SettingsPage.applyGuideSources(
    manager: EpgManager,
    profile: ConnectionProfile,
    reset: String?,
) {
    // reset is a source key, passed by the personal-guide actions when an address changed or a
    // guide was removed, and null otherwise. The callback is moved to the UI thread before
    // onGuideSourcesChanged runs.
    manager.applySourceSettings(profile, reset) { activity.runOnUiThread { onGuideSourcesChanged() } }
}

internal fun SettingsPage.schemaGuideRows(manager: EpgManager) {
    // Both rows appear only while echecSchema() reports a failure. Otherwise nothing is added
    // here.
    if (manager.echecSchema() == null) return
    actionRowStatus(
        Tr.t("Le guide n’a pas pu être mis à jour"),
        Tr.t(
            "Un changement de la base de données du guide a échoué : l’ancien guide reste affiché et rien n’est importé. "
                + "Réessayer, ou repartir d’un guide vide : vos choix (guides personnels, guides choisis, pays) sont gardés.",
        ),
        Tr.t("Réessayer"),
        true,
    ) { retryGuideSchema(manager, it) }
    actionRowStatus(
        Tr.t("Réinitialiser le guide"),
        Tr.t(
            "Efface le guide enregistré sur l’appareil et le télécharge de nouveau en entier. Vos choix sont gardés.",
        ),
        Tr.t("Réinitialiser"),
    ) { confirmGuideReset(manager, it) }
}

private fun SettingsPage.confirmGuideReset(manager: EpgManager, status: ActionStatus) {
    // The reset erases the stored guide, so it goes through a confirmation first. Annuler leaves
    // the status untouched.
    DialogButtons.builder(activity)
        .setTitle(Tr.t("Réinitialiser le guide ?"))
        .setMessage(
            Tr.t(
                "Le guide enregistré est effacé puis téléchargé de nouveau : cela peut durer plusieurs minutes. "
                    + "Vos choix sont gardés.",
            ),
        )
        .setNegativeButton(Tr.t("Annuler"), null)
        .setPositiveButton(Tr.t("Réinitialiser")) { _, _ ->
            status.running(Tr.t("Remise à zéro du guide…"))
            Thread { resetGuideWork(manager, status) }.start()
        }
        .show()
}

private fun SettingsPage.reportResetResult(reinitialise: Boolean, status: ActionStatus) {
    if (released) return
    if (reinitialise) {
        status.ok(Tr.t("Guide remis à zéro : le téléchargement commence."))
        // On success the new download is started through onRefreshGuide.
        onRefreshGuide()
    } else {
        status.fail(Tr.t("Remise à zéro impossible pour l’instant."))
    }
}

private fun SettingsPage.retryGuideSchemaWork(manager: EpgManager, status: ActionStatus) {
    // This follows the same pattern as the reset: a thrown exception is logged and becomes false.
    val repare = runCatching { manager.reessayerSchema() }
        .onFailure { cause -> Erreurs.noter("settings", "rejouer les migrations du guide", cause) }
        .getOrDefault(false)
    activity.runOnUiThread { reportRetryResult(repare, status) }
}

private fun SettingsPage.reportRetryResult(repare: Boolean, status: ActionStatus) {
    // The thread may finish after the page was released, so nothing is updated then.
    if (released) return
    if (repare) {
        status.ok(Tr.t("Le guide est réparé."))
        showSection(section)
        focusOptions()
    } else {
        status.fail(Tr.t("Toujours impossible : essayez « Réinitialiser le guide »."))
    }
}

private fun SettingsPage.analysisWork(manager: EpgManager, profile: ConnectionProfile, status: ActionStatus) {
    val analyse = runCatching {
        // The trailing lambda gives detailsSansGuide the current value of `released` each time it
        // is called.
        manager.detailsSansGuide(
            profile,
            { done, total -> reportSearchProgress(done, total, status) },
        ) { released }
    }
        .onFailure { cause -> Erreurs.noter("settings", "analyser les chaînes sans guide", cause) }
        .getOrNull()
    activity.runOnUiThread { showAnalysisResult(analyse, status, manager) }
}

private fun SettingsPage.reportSearchProgress(done: Int, total: Int, status: ActionStatus) {
    // Une mise à jour toutes les 25 chaînes, et à la dernière.
    if (done % 25 != 0 && done != total) return
    activity.runOnUiThread {
        if (released) return@runOnUiThread
        // coerceAtLeast(1) avoids dividing by zero when total is 0. With done 25 and total 60, the
        // fraction is about 0.42.
        status.running(Tr.f("Recherche des candidats… %1\$d sur %2\$d", done, total), done.toFloat() / total.coerceAtLeast(1))
    }
}

private fun SettingsPage.showAnalysisResult(
    analyse: AnalyseSansGuide?,
    status: ActionStatus,
    manager: EpgManager,
) {
    if (released) return
    // A null analysis means detailsSansGuide threw and the failure was already logged in
    // analysisWork.
    if (analyse == null) {
        status.fail(Tr.t("Analyse impossible pour l’instant."))
        return
    }
    status.ok(ChainesSansGuide.bilan(analyse.resume))
    // The details are keyed by id so the blocks can look up each channel. The export action gets
    // the full details list, not only what the blocks show.
    showChainesCliquables(
        ChainesSansGuide.blocs(
            resume = analyse.resume,
            candidats = analyse.details.associateBy { it.id },
        ),
        Tr.t("Chaînes sans guide"),
    ) {
        exporterSansGuide(manager, analyse.details, status)
    }
}

private fun SettingsPage.showProviderOffsetPrompt(
    offset: Int,
    manager: EpgManager,
    profile: ConnectionProfile,
    prefs: SharedPreferences,
) {
    // This is posted from the background offset check, so the page may have been released before
    // it runs.
    if (released) return
    // Corriger stores the offset on the provider source and reapplies the sources. Non stores it
    // under "refused" so checkProviderOffset skips the same value later.
    DialogButtons.builder(activity)
        .setTitle(Tr.t("Guide du fournisseur décalé ?"))
        .setMessage(
            Tr.f(
                "Ses horaires semblent décalés de %1\$s par rapport aux guides publics (mêmes émissions, mêmes chaînes). Corriger ?",
                offsetLabel(offset),
            ),
        )
        .setPositiveButton(Tr.t("Corriger")) { _, _ ->
            manager.sourceSettings.setOffsetMinutes(EpgSourceSettings.PROVIDER_SOURCE, offset)
            applyGuideSources(manager, profile, null)
            if (!released) {
                showSection(section)
                focusOptions()
            }
        }
        .setNegativeButton(Tr.t("Non")) { _, _ ->
            prefs.edit().putInt("refused", offset).apply()
        }
        .show()
}

internal fun SettingsPage.editCustomGuide(manager: EpgManager, profile: ConnectionProfile, number: Int) {
    // A null result means the slot is empty. The negative button then reads "Annuler" instead of
    // "Retirer", and cancelCustomGuide only closes the dialog.
    val existing = manager.sourceSettings.custom(number)
    val name = EditText(activity).apply {
        setSingleLine(true)
        hint = Tr.t("Nom (ex. : Guide Suisse)")
        setText(existing?.name ?: "")
    }
    val url = EditText(activity).apply {
        setSingleLine(true)
        hint = Tr.t("Adresse : https://…/guide.xml.gz")
        // The URI variation asks for a keyboard suited to typing addresses.
        inputType = android.text.InputType.TYPE_CLASS_TEXT or
            android.text.InputType.TYPE_TEXT_VARIATION_URI
        setText(existing?.url ?: "")
    }
    val status = TextView(activity)
    ui.textPx(status, 0.016f)
    val urlLabel = TextView(activity).apply {
        ui.textPx(this, 0.016f)
        text = Tr.t("Adresse du guide")
    }
    val form = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(ui.vw(0.020f), ui.vh(0.010f), ui.vw(0.020f), 0)
        addView(name)
        addView(urlLabel)
        addView(url)
        addView(status)
    }
    val dialog = DialogButtons.builder(activity)
        .setTitle(Tr.f("Guide personnel %1\$d", number))
        .setMessage(Tr.t("Fichier XMLTV (.xml, .xml.gz ou .zip). Il passe avant les guides des pays."))
        .setView(ScrollView(activity).apply { addView(form) })
        .setNegativeButton(Tr.t(if (existing == null) "Annuler" else "Retirer"), null)
        .setNeutralButton(Tr.t("Tester"), null)
        .setPositiveButton(Tr.t("Enregistrer"), null)
        .create()
    // Les boutons sont branchés à l'affichage pour que le dialogue reste ouvert si l'adresse est invalide.
    dialog.setOnShowListener {
        showCustomGuideDialog(dialog, url, status, manager, existing, number, name, profile)
    }
    // ADJUST_RESIZE makes the window shrink when the keyboard opens, so the scroll view keeps the
    // fields reachable.
    dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    dialog.showUnique()
}

private fun SettingsPage.showCustomGuideDialog(
    dialog: AlertDialog,
    url: EditText,
    status: TextView,
    manager: EpgManager,
    existing: EpgSourceSettings.Custom?,
    number: Int,
    name: EditText,
    profile: ConnectionProfile,
) {
    // AlertDialog.getButton returns the buttons only once the dialog is shown, which is why this
    // runs from the show listener.
    DialogButtons.style(activity, dialog)
    dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { testCustomGuide(url, status, manager, dialog) }
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
        saveCustomGuide(url, status, existing, manager, number, name, dialog, profile)
    }
    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener {
        cancelCustomGuide(existing, manager, number, profile, dialog)
    }
}

private fun SettingsPage.testCustomGuide(url: EditText, status: TextView, manager: EpgManager, dialog: AlertDialog) {
    // The text is trimmed, and a null text becomes an empty string, which isValidUrl is then asked
    // to judge.
    val address = url.text?.toString()?.trim().orEmpty()
    if (!EpgSourceSettings.isValidUrl(address)) {
        status.text = Tr.t("Adresse invalide : elle doit commencer par http:// ou https://")
        return
    }
    status.text = Tr.t("Test en cours (90 s au plus)…")
    Thread {
        // testGuideUrl blocks this thread and returns the message shown to the user.
        // showTestResult drops it if the dialog is gone.
        val message = manager.testGuideUrl(address)
        activity.runOnUiThread { showTestResult(dialog, status, message) }
    }.start()
}

private fun SettingsPage.saveCustomGuide(
    url: EditText,
    status: TextView,
    existing: EpgSourceSettings.Custom?,
    manager: EpgManager,
    number: Int,
    name: EditText,
    dialog: AlertDialog,
    profile: ConnectionProfile,
) {
    val address = url.text?.toString()?.trim().orEmpty()
    if (!EpgSourceSettings.isValidUrl(address)) {
        status.text = Tr.t("Adresse invalide : elle doit commencer par http:// ou https://")
        return
    }
    // For an empty slot, existing is null, so any valid address counts as changed. If only the
    // name of an existing guide is edited, the value is false and no reset key is passed.
    val addressChanged = existing?.url != address
    // An empty name is stored as it is, since only the address is checked.
    manager.sourceSettings.setCustom(number, name.text?.toString().orEmpty(), address)
    dialog.dismiss()
    applyGuideSources(
        manager,
        profile,
        reset = if (addressChanged) EpgSourceSettings.customKey(number) else null,
    )
    showSection(section)
    focusOptions()
}

private fun SettingsPage.cancelCustomGuide(
    existing: EpgSourceSettings.Custom?,
    manager: EpgManager,
    number: Int,
    profile: ConnectionProfile,
    dialog: AlertDialog,
) {
    // For an existing guide, this "Retirer" button clears the name and address and resets its key.
    // For an empty slot it only closes the dialog.
    if (existing != null) {
        manager.sourceSettings.setCustom(number, "", "")
        applyGuideSources(manager, profile, reset = EpgSourceSettings.customKey(number))
        showSection(section)
        focusOptions()
    }
    dialog.dismiss()
}

internal fun SettingsPage.shortUrl(url: String): String {
    // substringAfter returns the whole string when "://" is missing, so an address without a
    // scheme is kept as it is.
    val body = url.substringAfter("://")
    // A body of exactly 60 characters is kept. One of 80 becomes its first 57 characters plus "…",
    // 58 in all.
    return if (body.length > 60) body.take(57) + "…" else body
}

internal fun SettingsPage.noteDateGuideFournisseur(
    manager: EpgManager,
    profile: ConnectionProfile,
    content: LinearLayout = body,
) {
    val xtream = profile.type == ConnectionType.XTREAM
    // Only Xtream profiles for which organizationCatalog gives a provider key get this note. Any
    // other profile returns without adding a line.
    val cle = if (xtream) organizationCatalog?.providerKey(profile) else null
    cle ?: return
    // La date est lue en fond, jamais sur le fil d'interface ; tant qu'elle
    // n'est pas lue, la ligne signale l'attente.
    val publie = luEnFond("guide.copie", "settings", "lire la date du guide du fournisseur") {
        manager.store.publishedAt(cle, "PROVIDER_DIRECT_0358")
    }
    if (publie == null) {
        // When nothing is read yet and no read is running under "guide.copie", no line is added at
        // all.
        if (enLecture("guide.copie")) content.addView(note(RegleLigneLueEnFond.enAttente()))
        return
    }
    val age = RegleAgeGuideFournisseur.INSTANCE
    // aRecopier gets the Xtream flag, the publication date, the maximum age taken from the refresh
    // interval, and the current time. Its result, trop, picks the wording of the note.
    val trop = age.aRecopier(
        xtream, publie,
        store.epgRefreshInterval().maxAgeMillis, System.currentTimeMillis(),
    )
    content.addView(note(age.texte(age.date(publie), trop)))
}
