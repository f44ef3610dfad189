/*
 * Shows the small-box warning dialog when PetiteBox mode is on, once as recorded by
 * PetiteBox.avertissementMontre. Each pass that finds a blocking state reposts itself after 5 s.
 * Blocking states are start-up, splash, menu, pause, an open player, the news window, an update or
 * licence window, or another front window. lecteurOuvertPetiteBox checks every page that can hold
 * a player.
 */
package com.quavolix.app.hote

import com.quavolix.app.MainActivity
import com.quavolix.app.aide.Nouveautes
import com.quavolix.app.cheminreglages.CheminReglages
import com.quavolix.app.cheminreglages.DestinationReglage
import com.quavolix.app.i18n.Tr
import com.quavolix.app.licence.EcransLicence
import com.quavolix.app.petitebox.PetiteBox
import com.quavolix.app.ui.common.DialogButtons
import com.quavolix.app.ui.common.FenetreDevant
import com.quavolix.app.ui.settings.Libelles
import com.quavolix.app.ui.tv.hasOpenPlayer
import com.quavolix.app.update.UpdateCoordinator

/**
 * Avertissement du mode Petite box : les flux 4K et Full HD marqués
 * rouge ● risquent de faire planter la box. Affiché une seule fois, pas
 * pendant le démarrage ni sous lecteur ouvert : on attend qu'ils soient fermés.
 */
private const val REESSAI_AVERTISSEMENT_MS = 5_000L

    /**
     * Réessaie toutes les 5 s, au plus 720 fois, tant qu'un état
     * bloquant empêche d'afficher l'avertissement.
     */
internal fun MainActivity.programmerAvertissementPetiteBox(tentatives: Int = 0) {
        // A finishing or destroyed activity ends the retry chain for good.
        if (this.isFinishing || this.isDestroyed) return
        // 720 tries at 5 s each means the chain gives up after about one hour of being blocked.
        if (PetiteBox.avertissementMontre || tentatives >= 720) return
        // If the mode is off on this pass, the chain ends and is not rescheduled.
        if (!PetiteBox.actif(this)) return
        // Every one of these conditions must be clear on the same pass, or the dialog is deferred.
        if (this.startupBlocking || !this.splashFinished
            || !this.menuReady || !this.hostResumed
            || this.lecteurOuvertPetiteBox()
            || Nouveautes.ouverte || UpdateCoordinator.fenetreOuverte || EcransLicence.activationOuverte
            || !FenetreDevant.libre(this)
        ) {
            // The retry is posted on the decor view with the attempt count plus one; for example,
            // the pass with tentatives 2 schedules tentatives 3 in 5 s.
            this.window.decorView.postDelayed({ programmerAvertissementPetiteBox(tentatives + 1) }, REESSAI_AVERTISSEMENT_MS)
            return
        }
        // The flag is set before the dialog is shown, so any other pending chain stops at the
        // check above.
        PetiteBox.avertissementMontre = true
        // The message fills %1$s with the settings path to the device section and %2$s with the
        // small-box label.
        DialogButtons.builder(this)
            .setTitle(Tr.t("Petite box : à lire"))
            .setMessage(
                Tr.f(
                    "Le mode « Petite box » est actif : cette box a peu de mémoire. Les chaînes, listes, films, séries et replays en 4K ou en Full HD sont marqués d’un point rouge ● : la box risque de planter si vous les lancez. Rien n’est interdit, mais préférez les versions HD ou SD. Ce réglage se change dans %1\$s › %2\$s.",
                    CheminReglages.ici(DestinationReglage.APPAREIL),
                    Libelles.petiteBox(),
                ),
            )
            .setPositiveButton(Tr.t("OK"), null)
            .show()
    }

/**
 * True as soon as any page holds an open player; a page that is null counts as having none.
 */
internal fun MainActivity.lecteurOuvertPetiteBox(): Boolean =
        (this.tvPage?.hasOpenPlayer() == true) || (this.filmPage?.hasOpenPlayer() == true) ||
            (this.seriesPage?.hasOpenPlayer() == true) || this.replayCoordinator.hasOpenPlayer() ||
            (this.epgPage?.hasOpenPlayer() == true) ||
            this.marvinPage?.lecteurOuvert() == true || (this.searchPage?.hasOpenPlayer() == true)
