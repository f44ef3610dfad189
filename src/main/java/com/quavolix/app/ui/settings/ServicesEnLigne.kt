/*
 * Settings helpers for online services: the OpenSubtitles group, QR code rendering, the TMDB key
 * help dialog, polled TMDB completion progress and the key status label. Callbacks from dialogs,
 * tests and background threads can arrive after the page is gone, so each one checks
 * page.released, and often whether the view is still attached, before touching views or redrawing.
 * qrBitmap feeds showTmdbKeyHelp and returns null on failure, in which case the dialog shows text
 * only. showTmdbProgress reschedules itself and keeps polling while its view stays attached.
 */
package com.quavolix.app.ui.settings

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.metadata.TmdbCatalogCompleter
import com.quavolix.app.opensubtitles.OpenSubtitlesDialogs
import com.quavolix.app.ui.common.DialogButtons
import com.google.zxing.EncodeHintType
import java.text.NumberFormat
import unnamed.QrEncoder

fun onlineSubtitlesGroup(page: SettingsPage) {
        page.groupTitle(Tr.t("SOUS-TITRES EN LIGNE (OPENSUBTITLES)"))
        // The status note is created before the action rows but is added to the body only at the
        // end of the group.
        val statusView = page.note(OpenSubtitlesDialogs.statusText(page.activity))
        page.actionRow(
            Tr.t("Clé OpenSubtitles"),
            Tr.t("Compte gratuit sur opensubtitles.com › Profil › API consumers › New consumer. Clé chiffrée sur cet appareil."),
            Tr.t("Saisir"),
        ) { OpenSubtitlesDialogs.askKey(page.activity) { redrawAfterKeyChange(page) } }
        page.actionRow(
            Tr.t("Compte OpenSubtitles"),
            Tr.t("Identifiant et mot de passe de votre compte opensubtitles.com : nécessaires pour télécharger (le quota du jour dépend du compte)."),
            Tr.t("Saisir"),
        ) { OpenSubtitlesDialogs.askAccount(page.activity) { redrawAfterAccountChange(page) } }
        page.actionRowStatus(Tr.t("Tester la clé et le compte"), null, Tr.t("Tester")) { status ->
            OpenSubtitlesDialogs.test(page.activity) { ok: Boolean?, message: String ->
                if (page.released) return@test Unit
                // ok is three-valued: null reports a running step, true success and false failure,
                // so one callback can deliver several updates.
                when (ok) {
                    null -> status.running(message)
                    true -> status.ok(message)
                    false -> status.fail(message)
                }
            }
        }
        // Clearing and reporting happen even if the page is released, but the redraw is skipped
        // then.
        page.actionRowStatus(Tr.t("Effacer la clé et le compte"), Tr.t("Les supprime de cette TV."), Tr.t("Effacer")) { status ->
            OpenSubtitlesDialogs.clear(page.activity)
            status.ok(Tr.t("Clé et compte OpenSubtitles effacés de cette TV."))
            if (!page.released) {
                page.redrawKeepingFocus()
            }
        }
        page.body.addView(statusView)
        page.body.addView(
            page.note(
                Tr.t("Dans un film ou un épisode : Sous-titres › Chercher sur OpenSubtitles. Le sous-titre choisi est gardé pour ce titre."),
            ),
        )
}

/**
 * Both redraw helpers ignore a dialog result that arrives after the page was released.
 */
private fun redrawAfterKeyChange(page: SettingsPage) {
        if (!page.released) {
            page.redrawKeepingFocus()
        }
}

private fun redrawAfterAccountChange(page: SettingsPage) {
        if (!page.released) {
            page.redrawKeepingFocus()
        }
}

fun qrBitmap(page: SettingsPage, content: String, pixels: Int): Bitmap? = try {
    // Width and height both use pixels, with a margin hint of one module.
    val matrix = QrEncoder.encode(mapOf(EncodeHintType.MARGIN to 1), pixels, content, pixels)
    val width = matrix.width
    val height = matrix.height
    val pixelsArray = IntArray(width * height)
    // Fills a row-major array; for a width of 300, module (2, 1) lands at index 1 * 300 + 2 = 302.
    for (y in 0 until height) {
        for (x in 0 until width) {
            pixelsArray[y * width + x] =
                if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    Bitmap.createBitmap(pixelsArray, width, height, Bitmap.Config.ARGB_8888)
} catch (t: Throwable) {
    Erreurs.noter("settings", "dessiner le QR code", t)
    null
}

fun showTmdbKeyHelp(page: SettingsPage) {
    val content = LinearLayout(page.activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(page.ui.vw(0.016f), page.ui.vh(0.016f), page.ui.vw(0.016f), page.ui.vh(0.008f))
    }
    val text = TextView(page.activity).apply {
        text = Tr.f(
            """
            1. Scannez le QR code avec votre téléphone (ou allez sur themoviedb.org) et créez un compte gratuit ; confirmez l’e-mail reçu.

            2. Une fois connecté : Paramètres › API (la page du QR code) › « Créer » / « Request an API key » › « Developer », acceptez les conditions.

            3. Formulaire : usage personnel, application « quavoLix », site « aucun », résumé « usage personnel sur ma TV ».

            4. Copiez la « Clé d’API » (32 caractères) puis, ici : %1${'$'}s › Clé TMDB.

            Adresse : themoviedb.org/settings/api
            """.trimIndent(),
            CheminReglages.ici(DestinationReglage.CLE_TMDB),
        )
        page.ui.textPx(this, 0.017f)
        setLineSpacing(0f, 1.1f)
    }
    // Zero width with weight 1 lets the text take whatever width is left beside the fixed-size QR
    // image.
    content.addView(text, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    val url = "https://www.themoviedb.org/settings/api"
    // The QR code is rendered at 36% of viewport height and laid out at the same square size, with
    // a white background and 8 dp padding around it.
    qrBitmap(page, url, page.ui.vh(0.36f))?.let { bitmap ->
        content.addView(
            ImageView(page.activity).apply {
                setImageBitmap(bitmap)
                setBackgroundColor(0xFFFFFFFF.toInt())
                setPadding(page.ui.dp(8), page.ui.dp(8), page.ui.dp(8), page.ui.dp(8))
            },
            LinearLayout.LayoutParams(page.ui.vh(0.36f), page.ui.vh(0.36f)).apply {
                marginStart = page.ui.vw(0.02f)
            },
        )
    }
    val pageIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    // A resolve failure counts as false, so the button to open the page is added only when some
    // activity can handle the intent.
    val canOpenPage = runCatching { pageIntent.resolveActivity(page.activity.packageManager) != null }
        .getOrDefault(false)
    DialogButtons.builder(page.activity)
        .setTitle(Tr.t("Obtenir ma clé TMDB gratuite"))
        .setView(content)
        .setNegativeButton(Tr.t("Fermer"), null)
        .also { builder ->
            if (canOpenPage) {
                builder.setNeutralButton(Tr.t("Ouvrir sur la TV")) { _, _ ->
                    runCatching { page.activity.startActivity(pageIntent) }
                        .onFailure { Erreurs.noter("settings", "ouvrir la page de la clé TMDB", it) }
                }
            }
            // The positive button always leads to key entry, whether or not the page was opened.
            builder.setPositiveButton(Tr.t("J’ai ma clé")) { _, _ -> page.askTmdbKey(null) }
        }
        .show()
}

fun showTmdbProgress(page: SettingsPage, view: TextView) {
        val profile = page.organizationProfile
        // Without an active profile, a fixed message is shown and no polling starts.
        if (profile == null) {
            view.text = Tr.t("Avancement : aucun fournisseur actif.")
            return
        }
        Thread {
            // Progress is fetched off the UI thread; any failure becomes null and is shown as
            // unavailable.
            val progress = runCatching { TmdbCatalogCompleter.progress(page.activity, profile) }.getOrNull()
            val currentState = TmdbCatalogCompleter.state
            page.activity.runOnUiThread {
                // Drops the result if the page was released or the view was detached while the
                // thread ran.
                if (page.released || view.parent == null) return@runOnUiThread
                val value = progress
                view.text = if (value == null) {
                    Tr.t("Avancement indisponible.")
                } else {
                    // Counts are grouped by the translation locale, so 12345 may appear as 12,345
                    // or 12 345.
                    val number = NumberFormat.getIntegerInstance(Tr.locale())
                    Tr.f(
                        "Films : %1${'$'}s / %2${'$'}s traités (%3${'$'}s trouvés)   ·   Séries : %4${'$'}s / %5${'$'}s (%6${'$'}s trouvées)   ·   %7${'$'}s",
                        number.format(value.filmsDone),
                        number.format(value.films),
                        number.format(value.filmsFound),
                        number.format(value.seriesDone),
                        number.format(value.series),
                        number.format(value.seriesFound),
                        currentState.label,
                    )
                }
                // Polling repeats every 5 s, each time on a new thread, and stops once the page is
                // released or the view leaves its parent.
                view.postDelayed({
                    if (!page.released && view.parent != null) {
                        showTmdbProgress(page, view)
                    }
                }, 5_000L)
            }
        }.start()
}

/**
 * The label depends only on whether a TMDB key is stored, not on whether that key is valid.
 */
fun tmdbStatusLabel(page: SettingsPage) = Tr.t(if (page.store.tmdbApiKey() != null) "Clé TMDB enregistrée." else "Aucune clé TMDB : Wikidata puis fournisseur.")

/** Le groupe TMDB des comptes et clés : l'état de la clé, sa saisie et l'aide pour l'obtenir. */
internal fun SettingsPage.tmdbGroup() {
    groupTitle(Tr.t("TMDB"))
    body.addView(note(tmdbStatusLabel(this)))
    actionRow(Tr.t("Clé TMDB"), Tr.t("Fiches plus complètes : résumés, affiches, acteurs."),
        Tr.t(if (store.tmdbApiKey() != null) "Changer" else "Saisir")) { askTmdbKey(store.tmdbApiKey()) }
    actionRow(Tr.t("Obtenir une clé TMDB gratuite"), Tr.t("Étapes et QR code à scanner avec votre téléphone."),
        Tr.t("Voir")) { showTmdbKeyHelp(this) }
}

/** Saisie de la clé TMDB à la télécommande ; vide, elle efface la clé enregistrée. */
internal fun SettingsPage.askTmdbKey(actuelle: String?) {
    val champ = android.widget.EditText(activity).apply {
        setSingleLine(true)
        hint = Tr.t("Clé d’API (v3) ou jeton de lecture (v4)")
        setText(actuelle.orEmpty())
        setSelection(text.length)
    }
    DialogButtons.builder(activity)
        .setTitle(Tr.t("Clé TMDB"))
        .setView(champ)
        .setPositiveButton(Tr.t("Enregistrer")) { _, _ ->
            store.setTmdbApiKey(champ.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
            if (!released) redrawKeepingFocus()
        }
        .setNegativeButton(Tr.t("Annuler"), null)
        .show()
}
