/*
 * Builds the settings section that shows how complete the TMDB-filled film and series records are,
 * and offers to complete them all. For each kind, blocCompletion adds a ring and three text lines.
 * It then fetches counts on the worker, writes the derived figures into its ChiffresFiches holder
 * and fires that holder's surChiffres callback. completerLesFiches owns both holders: the "Tout
 * compléter" action reads their figures and estimates when pressed, and each callback decides
 * whether the button should be dimmed.
 */
package com.quavolix.app.ui.settings

import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.hote.lancerCompletionPleineTout
import com.quavolix.app.i18n.Tr
import com.quavolix.app.metadata.TmdbCatalogCompleter
import com.quavolix.app.ui.common.DialogButtons

/**
 * Until the worker answers, the figures line reads "Calcul en cours…". If the activity is not a
 * MainActivity or has no worker, nothing is computed and that text stays.
 */
private fun blocCompletion(page: SettingsPage, profil: ConnectionProfile, plein: TmdbCatalogCompleter.Plein, fiches: ChiffresFiches) = with(page) {
        val films = plein == TmdbCatalogCompleter.Plein.FILMS
        val rond = RondCompletion(activity, ui.highlightColor())
        val titre = label(Tr.t(if (films) "Films" else "Séries"), 0.022f, true)
        val chiffres = note(Tr.t("Calcul en cours…"))
        val restant = note("")
        val temps = note("")
        val colonne = android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(ui.vw(0.012f), 0, 0, 0)
            addView(titre); addView(chiffres); addView(restant); addView(temps)
        }
        body.addView(android.widget.LinearLayout(activity).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(ui.vw(0.01f), ui.vh(0.012f), 0, ui.vh(0.004f))
            addView(rond, android.widget.LinearLayout.LayoutParams(ui.vh(0.12f), ui.vh(0.12f)))
            addView(colonne, android.widget.LinearLayout.LayoutParams(0, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        // Les comptes se calculent sur le worker, hors du fil principal.
        (activity as? com.quavolix.app.MainActivity)?.worker?.execute {
            // A failed count read is logged and becomes null, so the page shows the unavailable
            // message instead of figures.
            val comptes = runCatching {
                com.quavolix.app.metadata.TmdbCatalogCompleter.comptes(activity, profil, plein)
            }.onFailure {
                com.quavolix.app.messages.Erreurs.noter("settings", "lire les chiffres des fiches", it)
            }.getOrNull()
            // This per-device average is combined with the remaining count in tempsEstimeMs to
            // give the estimated duration.
            val moyenneMs = com.quavolix.app.hote.CompletionPleine.moyenneAppareil(activity, films)
            activity.runOnUiThread {
                // Results can arrive after the page was closed or rebuilt; in that case nothing is
                // written, not even the holder.
                if (released || !chiffres.isAttachedToWindow) return@runOnUiThread
                if (comptes == null) {
                    chiffres.text = Tr.t("Chiffres indisponibles pour le moment.")
                    return@runOnUiThread
                }
                // comptes is read by position, so entries 0, 1 and 2 go to chiffres in that order
                // and the array must hold at least three values.
                val c = com.quavolix.app.metadata.RegleCompletionPleine.chiffres(
                    comptes[0], comptes[1], comptes[2]
                )
                val duree = com.quavolix.app.metadata.RegleCompletionPleine
                    .tempsEstimeMs(c.restant, moyenneMs)
                // Figures and estimate are stored before surChiffres runs, so the callback and a
                // later button press see the same values.
                fiches.chiffres = c
                fiches.estime = duree
                rond.montrer(c.pourcent)
                chiffres.text = Tr.f("%1\$d fiches complètes sur %2\$d (%3\$d %%)",
                    c.completes, c.total, c.pourcent)
                restant.text = Tr.f("Non trouvées : %1\$d · Restant à faire : %2\$d",
                    c.nonTrouvees, c.restant)
                temps.text = if (c.restant == 0) Tr.t("Tout est déjà complété.")
                else Tr.f("Temps estimé : %1\$s",
                    com.quavolix.app.metadata.RegleCompletionPleine.duree(duree))
                // The callbacks are only assigned at the end of completerLesFiches, but they are
                // already set here because this code runs in a runnable posted from the worker.
                fiches.surChiffres()
            }
        }
    }

internal fun completerLesFiches(page: SettingsPage) = with(page) {
    // Without an organization profile the whole section is left out.
    val profil = organizationProfile ?: return@with
    groupTitle(Tr.t("FICHES DES FILMS ET SÉRIES"))
    // Un bloc par type de fiche ; chacun lance son propre comptage.
    val fichesFilms = ChiffresFiches()
    val fichesSeries = ChiffresFiches()
    blocCompletion(page, profil, TmdbCatalogCompleter.Plein.FILMS, fichesFilms)
    blocCompletion(page, profil, TmdbCatalogCompleter.Plein.SERIES, fichesSeries)
    val key = store.tmdbApiKey()
    val actionCompletion = actionRow(Tr.t("Compléter les fiches maintenant"),
        Tr.t(if (key == null) "Ajoutez d’abord votre clé TMDB dans Comptes et clés."
        else "Films puis séries : résumés, acteurs et photos depuis TMDB. La lecture s’arrête pendant l’opération."),
        Tr.t("Tout compléter"), key != null
    ) {
        // Either figure set may still be null, because its count has not arrived or failed; a
        // missing set counts as zero remaining. For example, films with 120 remaining and series
        // null give aFaire = 120.
        val films = fichesFilms.chiffres
        val series = fichesSeries.chiffres
        val aFaire = (films?.restant ?: 0) + (series?.restant ?: 0)
        // The key is checked again at press time, since it may have been removed after the row was
        // built.
        if (store.tmdbApiKey() == null || (films == null && series == null)) return@actionRow
        if (aFaire == 0) return@actionRow
        DialogButtons.builder(activity)
            .setTitle(Tr.t("Compléter les fiches maintenant"))
            .setMessage(Tr.f("%1\$d fiches à compléter, environ %2\$s.",
                aFaire, com.quavolix.app.metadata.RegleCompletionPleine.duree(
                    fichesFilms.estime + fichesSeries.estime)) +
                "\n" + Tr.t("La lecture s'arrête pendant l'opération. Vous pouvez arrêter à tout moment : ce qui est fait est gardé."))
            .setNegativeButton(Tr.t("Annuler"), null)
            .setPositiveButton(Tr.t("Lancer")) { _, _ ->
                (activity as? com.quavolix.app.MainActivity)?.lancerCompletionPleineTout(
                    films, fichesFilms.estime, series, fichesSeries.estime)
            }
            .show()
    }
    // The row stays visible but dimmed when there is no key.
    if (key == null) actionCompletion.alpha = 0.45f
    // Quand un chiffre arrive, on regarde si l'action vaut le coup,
    // et l'on grise le bouton si rien n'est à faire.
    fichesFilms.surChiffres = { griserSiRienAFaire(page, actionCompletion, fichesFilms, fichesSeries) }
    fichesSeries.surChiffres = { griserSiRienAFaire(page, actionCompletion, fichesFilms, fichesSeries) }
}

private fun griserSiRienAFaire(page: SettingsPage, action: android.view.View, fichesFilms: ChiffresFiches, fichesSeries: ChiffresFiches) {
    // Sums the remaining counts known so far, and boutonActif decides from the key and that sum.
    // This lowers alpha when nothing is to do and raises it back once work remains.
    val aFaire = (fichesFilms.chiffres?.restant ?: 0) + (fichesSeries.chiffres?.restant ?: 0)
    if (!com.quavolix.app.metadata.RegleCompletionPleine.boutonActif(page.store.tmdbApiKey(), aFaire)) {
        action.alpha = 0.45f
    } else {
        action.alpha = 1f
    }
}
