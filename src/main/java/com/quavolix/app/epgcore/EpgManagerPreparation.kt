/*
 * Gives read-only views of the synchronizer and store for guide preparation: whether a preparation
 * thread is active, the status bar message, ready channels, current candidates and logo progress.
 * It also tidies the old guide in the background and installs the callback run after a guide
 * batch. The background tidy waits for its turn in ArrierePlan, then always reports the batch as
 * finished or failed.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.arriereplan.ArrierePlan
import com.quavolix.app.arriereplan.Issue
import com.quavolix.app.arriereplan.Travail
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.internal.MessageBarre
import com.quavolix.app.epgcore.internal.ancienGuideRange
import com.quavolix.app.epgcore.internal.chainesPretes
import com.quavolix.app.epgcore.internal.guideVide
import com.quavolix.app.epgcore.internal.rangerAncienGuide
import com.quavolix.app.messages.Erreurs

/**
 * Preparation counts as running exactly while the synchronizer's activeThread is non-null.
 */
fun guideEnPreparation(manager: EpgManager): Boolean = manager.synchronizer.activeThread != null

fun messageBarre(manager: EpgManager): MessageBarre? = manager.synchronizer.messageBarre

fun chainesPretes(manager: EpgManager, profile: ConnectionProfile) =
    manager.store.chainesPretes(manager.catalogStore.providerKey(profile))

fun candidatsEnCours(manager: EpgManager) = manager.synchronizer.candidatsEnCours

// Le rangement en fond de l’ancien guide est-il en cours ?
fun ancienGuideEnRangement(manager: EpgManager): Boolean = manager.synchronizer.rangementAncien

// Range l’ancien guide en fond, à son tour, sauf s’il est déjà rangé ou en train de l’être.
fun rangerAncienGuideEnFond(manager: EpgManager) {
    // Nothing new starts while rangementAncien is set or once ancienGuideRange reports the old
    // guide as tidied.
    if (manager.synchronizer.rangementAncien || manager.synchronizer.ancienGuideRange()) return // déjà en cours, ou déjà rangé
    manager.enFond {
        val travail = Travail.RANGEMENT_ANCIEN_GUIDE
        // Waits for its turn before working; lotFini below is reached on success and on failure
        // alike.
        ArrierePlan.attendreSonTour(travail)
        // The { false } predicate never asks the tidy to stop early.
        val resultat = runCatching { manager.synchronizer.rangerAncienGuide { false } }
            .onFailure { Erreurs.noter("epgcore", "ranger l'ancien guide", it) }
        ArrierePlan.lotFini(travail, 0L, if (resultat.isSuccess) Issue.FINI else Issue.ECHEC)
    }
}

// Le guide rangé du fournisseur est-il vide ?
fun guideVideDansLeRangement(manager: EpgManager, profile: ConnectionProfile): Boolean =
    manager.store.guideVide(manager.catalogStore.providerKey(profile))

fun logosEnCours(manager: EpgManager): Boolean = manager.synchronizer.logosEnCours

/**
 * A single slot: each call replaces the previously installed action.
 */
fun surLotEcrit(manager: EpgManager, action: () -> Unit) { manager.synchronizer.apresLotGuide = action }
