/*
 * Provides a fullscreen "−1" button that rewinds by whole minutes. Each press goes through the
 * closure from reculParMinute: it counts one more minute for the watched channel in a
 * ReculParMinute, shows the total, and restarts a 1.5 s validation. When validation runs, it asks
 * ReculParMinute for a decision and either opens the replay, reports that the rewind is too short,
 * or hides the status. majBoutonReculMinute finds these buttons by their text and shows or hides
 * them according to retourDisponible.
 */
package com.quavolix.app.ui.tv

import android.view.View
import android.widget.Button
import com.quavolix.app.i18n.Tr

/**
 * majBoutonReculMinute matches buttons against this exact text, so the button label and this
 * constant must stay identical.
 */
const val ICONE_RECUL_MINUTE = "−1"

/**
 * Bouton de recul par minutes : chaque clic ajoute une minute, le recul n'est
 * appliqué qu'une fois la saisie stable.
 */
fun boutonReculMinute(page: TvPage): Button {
    // The button is declared lateinit because the closure needs it before the button exists. The
    // closure only reads it at validation time, after the assignment below.
    lateinit var bouton: Button
    val action = page.reculParMinute { bouton.isAttachedToWindow }
    bouton = page.fullscreenControl(ICONE_RECUL_MINUTE, Tr.t("− 1 min")) { action() }
    bouton.visibility = if (page.retourDisponible()) View.VISIBLE else View.GONE
    return bouton
}

/**
 * Identifiant de la chaîne regardée : celle en lecture si son index est valide,
 * sinon celle sélectionnée.
 */
private fun chaineRegardee(page: TvPage): String? {
    val chaines = page.channels
    // A null or out-of-range playing index falls back to the selected index. An index out of range
    // gives null through getOrNull.
    val index = page.playingChannelIndex?.takeIf { it in chaines.indices } ?: page.channelIndex
    return chaines.getOrNull(index)?.externalId
}

fun majBoutonReculMinute(page: TvPage) {
    val ligne = page.fullscreenControlRow ?: return
    val visibilite = if (page.retourDisponible()) View.VISIBLE else View.GONE
    (0 until ligne.childCount)
        .mapNotNull { ligne.getChildAt(it) as? Button }
        .filter { it.text.toString() == ICONE_RECUL_MINUTE }
        .forEach { it.visibility = visibilite }
}

/**
 * Recul par minutes : chaque appel ajoute une minute pour la chaîne regardée,
 * affiche le cumul et repousse la validation de 1,5 s. La validation n'agit que
 * si [boutonActif] renvoie vrai.
 */
fun TvPage.reculParMinute(boutonActif: () -> Boolean): () -> Unit {
    val page = this
    val minute = ReculParMinute()
    // Dernier libellé affiché, pour ne masquer le statut que s'il n'a pas été remplacé.
    var libelleArme: String? = null
    val validation = Runnable {
        // A validation still pending after the page is released, fullscreen is closed, or the
        // button is detached does nothing.
        if (!page.released && page.fullscreenOverlay != null && boutonActif()) {
            when (val decision = minute.valider(System.currentTimeMillis(), chaineRegardee(page))) {
                is ReculParMinute.Decision.Ouvrir -> {
                    // Replay availability is checked again because the watched channel may have
                    // changed during the delay.
                    if (!page.retourDisponible()) {
                        page.flashFullscreenStatus(
                            Tr.t("Replay indisponible pour cette chaîne"),
                        )
                    } else {
                        page.ouvrirRetour(decision.depuisMs)
                    }
                }
                ReculParMinute.Decision.TropCourt -> page.flashFullscreenStatus(
                    Tr.f(
                        "Recul trop court : le replay commence à %1\$d minutes. Vous restez en direct.",
                        2,
                    ),
                )
                ReculParMinute.Decision.Abandon -> {
                    // The status is hidden only if it still shows the last armed label, so a newer
                    // message is left in place.
                    if (page.fullscreenStatusText?.text?.toString() == libelleArme) {
                        page.hideFullscreenStatus()
                    }
                }
            }
        }
    }
    return {
        val appui = minute.appui(chaineRegardee(page))
        val message = Tr.f("Retour de %1\$d min…", appui)
        page.showFullscreenStatus(message)
        libelleArme = message
        // Removing the pending validation before posting debounces the presses: presses at 0 s, 1
        // s and 2 s validate once, at 3.5 s.
        page.handler.removeCallbacks(validation)
        page.handler.postDelayed(validation, 1500L)
    }
}
