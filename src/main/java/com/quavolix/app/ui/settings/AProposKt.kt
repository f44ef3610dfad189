/*
 * Builds two parts of the settings page. The first is the about-and-licences group, which reads
 * the installed package info and appends labels and notes to page.body. The second is the
 * app-update row, whose button opens a panel with two choices. Checking now starts
 * UpdateCoordinator.checkNow, and its callback sends each reported state to an ActionStatus line
 * placed under the row. The daily option flips the stored flag and redraws the page. The status
 * key joins the page section with a fixed suffix, so a result kept in statusMemory shows again
 * when the page is rebuilt.
 */
@file:JvmName("AProposKt")

package com.quavolix.app.ui.settings

import android.os.Build
import com.quavolix.app.i18n.Tr
import com.quavolix.app.metadata.TmdbClient
import com.quavolix.app.update.UpdateCoordinator
import java.text.SimpleDateFormat
import java.util.Calendar

/** Choix du panneau de vérification : lancer le contrôle maintenant, ou basculer le contrôle
 *  automatique quotidien. Le résultat s'affiche dans la ligne de statut sous le bouton. */
private fun updateChoices(status: ActionStatus, page: SettingsPage): List<PanneauDetail.Choix> {
    // The flag is read once, when the list is built, so the detail text and active state show the
    // value at that moment.
    val check = UpdateCoordinator.enabled(page.activity)
    return listOf(
        PanneauDetail.Choix(
            titre = Tr.t("Vérifier maintenant"),
        ) { runCheckNow(status, page) },
        PanneauDetail.Choix(
            titre = Tr.t("Vérifier chaque jour"),
            detail = Tr.t(if (check) "Activé" else "Désactivé"),
            actif = check,
        ) { page.toggleDailyCheck() },
    )
}

/** Groupe « À propos et licences » — l'app et son éditeur, puis les licences open source intégrées. */
internal fun aboutSection(page: SettingsPage) {
    page.groupTitle(Tr.t("À PROPOS ET LICENCES"))
    // A failed package lookup gives null instead of throwing. Every field below then falls back:
    // the version shows as a question mark, and the code and install date are left out.
    val info = runCatching {
        page.activity.packageManager.getPackageInfo(page.activity.packageName, 0)
    }.getOrNull()
    val version = info?.versionName ?: "?"
    // From API 28 the long version code is used. Older systems only offer the int field, which is
    // widened to Long so both branches have the same type.
    val code = info?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong() }
    // lastUpdateTime is the time of the latest install or update. It is formatted with a
    // translated pattern and the translation locale, so the order of day and month can follow the
    // language.
    val installedAt = info?.lastUpdateTime?.let {
        SimpleDateFormat(Tr.t("dd/MM/yyyy"), Tr.locale()).format(it)
    }
    page.body.addView(page.label("TvZapeo $version", 0.030f, true).apply {
        setPadding(0, page.ui.vh(0.012f), 0, 0)
    })
    // listOfNotNull drops the date when it is unknown. For example, version 2.4 with code 37 gives
    // "Version 2.4 (37)" alone, or that text followed by a middle dot and the install date.
    page.body.addView(page.note(listOfNotNull(
        Tr.f("Version %1\$s", version) + (code?.let { " ($it)" } ?: ""),
        installedAt?.let { Tr.f("installée le %1\$s", it) },
    ).joinToString("  ·  ")))
    page.body.addView(page.label(Tr.t("Créé par Studio Lumen avec l’aide de l’IA"), 0.021f, true).apply {
        setPadding(0, page.ui.vh(0.014f), 0, page.ui.vh(0.006f))
    })
    page.body.addView(page.note(Tr.t(
        "Conçu et réalisé pour Studio Lumen par Paul Martin, seul auteur et seul développeur d’quavoLix. " +
        "Édité par Studio Lumen. Tous droits réservés : toute copie, reprise ou diffusion du code, des textes ou des " +
        "images sans accord écrit est interdite.")))
    page.body.addView(page.note(Tr.t(
        "La mascotte Zapéo et sa petite musique sont la propriété intégrale de Paul Martin, " +
        "qui en détient tous les droits.")))
    page.body.addView(page.note(Tr.t(
        "quavoLix lit l’abonnement IPTV que vous avez souscrit auprès de votre fournisseur. " +
        "quavoLix ne fournit, n’héberge ni ne vend aucun contenu ni aucune chaîne.")))
    page.groupTitle(Tr.t("LICENCES"))
    // Each entry becomes its own bulleted note. The OkHttp line is the only one not passed through
    // the translator, and the TMDB line appends the attribution text returned by TmdbClient.
    listOf(
        Tr.t("AndroidX Media3 (ExoPlayer, HLS, interface du lecteur) — Apache License 2.0"),
        "OkHttp, Okio (Square), Guava (Google) — Apache License 2.0",
        Tr.t("ZXing (QR code de l’aide TMDB) — Apache License 2.0"),
        Tr.t("FFmpeg 8.1.3 (décodage du son AC3, E-AC3, DTS… quand la box ne sait pas le faire) — " +
            "GNU LGPL 2.1 ou ultérieure, intégré à la bibliothèque libffmpegJNI ; extension FFmpeg de " +
            "Media3 — Apache License 2.0. Code source de FFmpeg, script de compilation et offre écrite : " +
            "https://www.editeur.example/licences/ ; texte de la licence : " +
            "https://www.gnu.org/licenses/old-licenses/lgpl-2.1.html"),
        Tr.t("Kotlin et bibliothèques AndroidX — Apache License 2.0"),
        Tr.t("Texte de la licence Apache 2.0 : https://www.apache.org/licenses/LICENSE-2.0"),
        Tr.t("Données des fiches : The Movie Database (TMDB). ") + TmdbClient.attribution(),
        Tr.t("Données complémentaires : Wikidata — CC0 1.0 (domaine public)"),
        Tr.t("Sous-titres en ligne : OpenSubtitles.com (API), avec le compte de l’utilisateur"),
    ).forEach { page.body.addView(page.note("•  $it")) }
    page.groupTitle(Tr.t("ÉDITEUR"))
    page.body.addView(page.note(Tr.f(
        "Studio Lumen — © %1\$d Studio Lumen. Tous droits réservés.", Calendar.getInstance().get(Calendar.YEAR))))
}

/** Bascule le contrôle automatique quotidien, en conservant le focus. */
private fun SettingsPage.toggleDailyCheck() {
    // Writes the opposite of the stored value, then redraws while keeping focus, so a
    // remote-control user stays on the same choice.
    UpdateCoordinator.setEnabled(activity, !UpdateCoordinator.enabled(activity))
    redrawKeepingFocus()
}

/** Affiche le résultat d'une vérification dans la ligne de statut de la page courante. */
private fun SettingsPage.onCheckResult(status: ActionStatus, enAttente: Boolean?, message: String) {
    // Once the page has been released, the report is dropped, because the check can answer after
    // the user has left the page.
    if (released) return
    // null means the check is still running and shows the progress bar; true is shown as a success
    // line and false as a failure.
    when (enAttente) {
        null -> status.running(message)
        true -> status.ok(message)
        else -> status.fail(message)
    }
}

/** Lance une vérification à la demande, son résultat venant dans la ligne de statut du panneau. */
private fun runCheckNow(status: ActionStatus, page: SettingsPage) {
    // Every state the coordinator reports is forwarded as it is. The page's released flag decides
    // whether it is still displayed.
    UpdateCoordinator.checkNow(page.activity) { enAttente, message ->
        page.onCheckResult(status, enAttente, message)
    }
}

/** Ligne « Mise à jour de l'application » — version installée, date de la dernière vérification,
 *  bouton qui ouvre les choix de vérification. */
internal fun SettingsPage.ligneMiseAJourAppli() {
    val version = runCatching {
        @Suppress("DEPRECATION") activity.packageManager.getPackageInfo(activity.packageName, 0).versionName
    }.getOrNull() ?: "?"
    groupTitle(Tr.t("MISE À JOUR"))
    // The status is created before the row so that the panel's choices can write into it. Keying
    // it by section keeps results apart between pages that share statusMemory.
    val status = ActionStatus(activity, ui, "$section|mise-a-jour-appli", statusMemory)
    // The info text stacks the installed version, the last-check line from UpdateCoordinator and a
    // consent reminder. The trailing lambda supplies the choices for the button's panel.
    actionsRow(
        title = Tr.t("Mise à jour de l’application"),
        info = "${Tr.f("Version %1\$s", version)}\n" +
            "${UpdateCoordinator.derniereVerification(activity)}\n\n" +
            Tr.t("Rien ne s’installe sans votre accord."),
        totalLabel = Tr.t("Vérifier"),
    ) { updateChoices(status, this) }
    // Added after the row so that the status line sits directly beneath the button.
    body.addView(status.view)
}
