/*
 * Builds a vertical card that shows the state of the local catalogue and holds a sync button, then
 * lets the caller drive it through state methods. The caller uses resetForProfile when the profile
 * changes, showPreparing and showProgress during a sync, and then showCounts on success or
 * showFailure on error. Every method rewrites the same status TextView and button, so the last
 * call decides what is shown. The button only invokes the supplied callback, and whether it is
 * enabled is set by the caller and by showCounts.
 */
package com.quavolix.app.ui.loading

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.quavolix.app.catalog.CatalogCounts
import com.quavolix.app.catalog.SyncProgress
import com.quavolix.app.i18n.Tr
import com.quavolix.app.ui.common.AppTheme
import com.quavolix.app.ui.common.UiKit

/**
 * Le panneau « Base locale » : il montre l'état et les chiffres du catalogue
 * mis en cache.
 */
internal class LoadingPanel(context: Context, private val onSyncRequested: () -> Unit) {

    private val ui = UiKit(context)

    /** Le panneau, prêt à être ajouté à la page. */
    val view: LinearLayout

    /** Le bouton « CHARGER/METTRE À JOUR LE CATALOGUE » : activé/désactivé selon le profil. */
    val syncButton: Button

    /**
     * Status area rewritten by every show method and by resetForProfile, and it starts with the
     * no-catalogue message.
     */
    private val cacheStatusText: TextView

    init {
        view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(ui.vw(0.020f), ui.vh(0.032f), ui.vw(0.020f), ui.vh(0.026f))
            background = ui.roundedBackground(
                AppTheme.fill(Color.WHITE),
                18f,
                AppTheme.ink(Color.rgb(0xE7, 0xEB, 0xF2)),
                1,
            )
            elevation = 0f
        }

        view.addView(TextView(context).apply {
            text = Tr.t("BASE LOCALE")
            setTextColor(AppTheme.ink(Color.rgb(0x66, 0x76, 0x96)))
            ui.textPx(this, 0.0115f)
            setTypeface(typeface, Typeface.BOLD)
            letterSpacing = 0.12f
            includeFontPadding = false
        })

        view.addView(TextView(context).apply {
            text = Tr.t("Catalogue")
            setTextColor(AppTheme.ink(Color.rgb(0x11, 0x1C, 0x37)))
            ui.textPx(this, 0.021f)
            setTypeface(typeface, Typeface.BOLD)
            includeFontPadding = false
            setPadding(0, ui.vh(0.012f), 0, ui.vh(0.012f))
        })

        cacheStatusText = TextView(context).apply {
            text = Tr.t("Aucun catalogue local pour ce profil.")
            setTextColor(AppTheme.ink(Color.rgb(0x45, 0x4F, 0x63)))
            ui.textPx(this, 0.0145f)
            includeFontPadding = false
            setLineSpacing(ui.vh(0.003f).toFloat(), 1.0f)
        }
        // Le texte d'état prend toute la hauteur restante au-dessus du bouton.
        view.addView(cacheStatusText, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f,
        ))

        // The button starts disabled, so no sync can be requested before resetForProfile,
        // setEnabled or showCounts enables it. It can take key focus but not touch-mode focus.
        syncButton = ui.secondaryButton(Tr.t("CHARGER LE CATALOGUE")) { onSyncRequested() }.apply {
            id = View.generateViewId()
            isEnabled = false
            isFocusable = true
            isFocusableInTouchMode = false
        }
        view.addView(syncButton, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, ui.vh(0.055f),
        ))
    }

    // ---------------------------------------------------------------------------------
    // Compteurs / actions
    // ---------------------------------------------------------------------------------

    /** Recalcule la couleur du bouton selon le thème courant. */
    fun refreshHighlightColor() {
        // This replaces the whole background drawable, so it must be called again after a theme
        // change for the button to follow the new theme.
        syncButton.background = ui.focusableButtonBackground()
    }

    /** Réinitialise le panneau pour le profil courant. */
    fun resetForProfile(profileActive: Boolean) {
        // With an active profile this only enables the button and keeps the current text and
        // label, so an earlier count stays shown until the next show call.
        syncButton.isEnabled = profileActive
        if (!profileActive) {
            cacheStatusText.text = Tr.t("Aucun catalogue local pour ce profil.")
            syncButton.text = Tr.t("CHARGER LE CATALOGUE")
        }
    }

    /**
     * Direct overrides for the caller, which the next show call or resetForProfile may overwrite.
     */
    fun setEnabled(enabled: Boolean) {
        syncButton.isEnabled = enabled
    }

    fun setText(text: String) {
        syncButton.text = text
    }

    /** Base locale validée : affiche compteurs + acteurs, rend le bouton « METTRE À JOUR ». */
    fun showCounts(counts: CatalogCounts, actorMovies: Int? = null, actorSeries: Int? = null) {
        val okLabel = Tr.t("✓  Base locale validée")
        // Every line after the label starts with a newline, which gives six lines in all. A null
        // actor count prints the placeholder from actorCount.
        val statusText = buildString {
            append(okLabel)
            append(Tr.f("\nFilms : %1\$d", counts.movies))
            append(Tr.f("\nFilms avec acteurs (catalogue fournisseur) : %1\$s", actorCount(actorMovies)))
            append(Tr.f("\nSéries : %1\$d", counts.series))
            append(Tr.f("\nSéries avec acteurs (catalogue fournisseur) : %1\$s", actorCount(actorSeries)))
            append(Tr.f("\nTV : %1\$d  •  Catégories : %2\$d", counts.live, counts.categories))
        }
        // The first span colours only index 0, the check mark. The second greys from
        // okLabel.length + 1, which skips the newline: if the label has 24 characters, grey starts
        // at 25, and the rest of the label keeps the default colour.
        cacheStatusText.text = SpannableString(statusText).apply {
            setSpan(
                ForegroundColorSpan(AppTheme.ink(Color.rgb(0x34, 0xC7, 0x59))),
                0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(
                ForegroundColorSpan(AppTheme.ink(Color.rgb(0x66, 0x76, 0x96))),
                okLabel.length + 1, statusText.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
        }
        // Success always enables the button, even if resetForProfile disabled it.
        syncButton.text = Tr.t("METTRE À JOUR")
        syncButton.isEnabled = true
    }

    /** Synchro échouée : indique si l'ancienne base est conservée, sinon affiche l'erreur. */
    fun showFailure(message: String, previous: CatalogCounts) {
        // Any cached item means the old base survived, so its counts replace message. With zero
        // items the error message is shown instead. In both cases the enabled state of the button
        // is left unchanged.
        if (previous.totalItems > 0) {
            cacheStatusText.text = Tr.f(
                "Mise à jour interrompue • ancienne base conservée\n%1\$s",
                countsLine(previous),
            )
            syncButton.text = Tr.t("RÉESSAYER LA MISE À JOUR")
        } else {
            cacheStatusText.text = Tr.f("Aucune base locale validée • %1\$s", message)
            syncButton.text = Tr.t("RÉESSAYER")
        }
    }

    /**
     * Only the status text changes here, and the label and state of the button are kept.
     */
    fun showPreparing() {
        cacheStatusText.text = Tr.t("Préparation de la base locale…")
    }

    /** Progression en cours de téléchargement du catalogue (mise à jour du texte d'état). */
    fun showProgress(progress: SyncProgress) {
        // The progress message comes first, then the live counters, in the same format as
        // countsLine.
        cacheStatusText.text = progress.message + "\n" + Tr.f(
            "TV %1\$d  •  Films %2\$d  •  Séries %3\$d  •  Catégories %4\$d",
            progress.live,
            progress.movies,
            progress.series,
            progress.categories,
        )
    }

    /**
     * Uses the same format string as showProgress, so the saved counts and the live counts read
     * the same way.
     */
    private fun countsLine(counts: CatalogCounts): String =
        Tr.f(
            "TV %1\$d  •  Films %2\$d  •  Séries %3\$d  •  Catégories %4\$d",
            counts.live,
            counts.movies,
            counts.series,
            counts.categories,
        )

    /**
     * A null count yields the placeholder saying it will be measured at the next refresh, while 0
     * still prints as 0.
     */
    private fun actorCount(value: Int?): String = value?.toString()
        ?: Tr.t("—  (mesure au prochain rafraîchissement)")
}
