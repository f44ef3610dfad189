/*
 * Wraps the synchronizer and store of an EpgManager for the provider's own guide. The wrapped
 * operations are: checking whether a provider fetch is pending, running a guarded provider-only
 * refresh in a chosen phase, probing whether the provider has a guide, resuming a partial copy,
 * recording a no-guide status and deleting subscription files. Functions taking a profile turn it
 * into a subscription name through nommerAbonnementGuide, or into a provider key through
 * catalogStore.providerKey. The overloads without a profile ask the synchronizer without naming a
 * subscription.
 */
package com.quavolix.app.epgcore

import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.epgcore.internal.GuideFournisseurDiffere
import com.quavolix.app.epgcore.internal.PhaseGuide
import com.quavolix.app.epgcore.internal.RegleGuideFournisseur
import com.quavolix.app.epgcore.internal.copiePartielle
import com.quavolix.app.epgcore.internal.detailFournisseurVide
import com.quavolix.app.epgcore.internal.effacerFichiersAbonnement
import com.quavolix.app.epgcore.internal.guideFournisseurEnAttente
import com.quavolix.app.epgcore.internal.nommerAbonnementGuide
import com.quavolix.app.epgcore.internal.reprendreCopieGuide
import com.quavolix.app.epgcore.internal.sonderGuideFournisseur

/**
 * Narrows the pending check to the subscription name derived from this profile.
 */
fun EpgManager.guideFournisseurEnAttente(profile: ConnectionProfile): Boolean =
    this.synchronizer.guideFournisseurEnAttente(this.synchronizer.nommerAbonnementGuide(profile))

fun EpgManager.guideFournisseurEnAttente(): Boolean =
    this.synchronizer.guideFournisseurEnAttente()

fun lireGuideFournisseurGarde(
    manager: EpgManager,
    profile: ConnectionProfile,
    action: () -> Boolean,
    callback: (String) -> Unit = { },
): Boolean {
    // Clearing lastTimings before the refresh keeps timings left by an earlier run from being read
    // as this run's.
    manager.synchronizer.lastTimings = ""
    // 24 h de garde, 10 min pour la lecture.
    return manager.synchronizer.refreshProviderOnly(profile, true, 86400000L, 600000L, callback, action, PhaseGuide.LIRE)
}

val EpgManager.texteTelechargementFournisseur: String get() = synchronizer.texteTelechargementFournisseur

/**
 * Uses the same guard as lireGuideFournisseurGarde, but the caller sets the read delay and
 * phaseDuDemarrage picks the phase from premierLancement. Unlike lireGuideFournisseurGarde, it
 * leaves lastTimings untouched.
 */
fun EpgManager.guideDuDemarrage(
    profile: ConnectionProfile,
    premierLancement: Boolean,
    delaiLectureMs: Long,
    callback: (String) -> Unit,
    action: () -> Boolean,
): Boolean = this.synchronizer.refreshProviderOnly(
    profile, true, 86400000L, delaiLectureMs, callback, action,
    GuideFournisseurDiffere.INSTANCE.phaseDuDemarrage(premierLancement),
)

/** Répond : le fournisseur du profil a-t-il un guide exploitable ? */
fun EpgManager.sonderGuideFournisseur(
    profile: ConnectionProfile,
    action: () -> Boolean,
    counter: (Int, Int) -> Unit = { _, _ -> },
): GuideDuFournisseur = when (this.synchronizer.sonderGuideFournisseur(profile, action, counter)) {
    // The when is an expression with no else branch, so every Issue value must be mapped here for
    // the code to compile.
    RegleGuideFournisseur.Issue.AVEC_GUIDE -> GuideDuFournisseur.AVEC_GUIDE
    RegleGuideFournisseur.Issue.SANS_GUIDE -> GuideDuFournisseur.SANS_GUIDE
    RegleGuideFournisseur.Issue.NE_REPOND_PAS -> GuideDuFournisseur.NE_REPOND_PAS
}

/**
 * True exactly when copiePartielle finds a partial copy under this profile's subscription name.
 */
fun EpgManager.copieGuideAReprendre(profile: ConnectionProfile): Boolean =
    this.synchronizer.copiePartielle(this.synchronizer.nommerAbonnementGuide(profile)) != null

/** Reprend la copie partielle d’un guide du fournisseur. */
fun reprendreCopieGuide(manager: EpgManager, profile: ConnectionProfile, action: () -> Boolean): Boolean {
    manager.synchronizer.lastTimings = ""
    // Timings and phases are reset before the resumed copy starts, so it reports as a fresh run.
    manager.synchronizer.nouvellesPhases()
    return manager.synchronizer.reprendreCopieGuide(profile, action)
}

/**
 * Asks for a partial copy without naming a subscription.
 */
fun EpgManager.copieGuideAReprendre(): Boolean =
    this.synchronizer.copiePartielle() != null

/** Mémorise le vrai état de téléchargement du guide du fournisseur. */
fun EpgManager.noterFournisseurSansGuide(profile: ConnectionProfile): Boolean {
    val cleFournisseur = this.catalogStore.providerKey(profile)
    val detail = this.store.detailFournisseurVide(cleFournisseur)
    // The ERROR status is written whatever the detail says.
    this.store.setStatus(cleFournisseur, "PROVIDER_DIRECT_0358", "ERROR", detail)
    // Returns true only when the detail is exactly the no-guide text; any other detail returns
    // false, though it is still stored.
    return detail == "Pas de guide chez ce fournisseur"
}

/** Efface les fichiers de guide de l’abonnement. */
fun effacerFichiersGuideAbonnement(manager: EpgManager, profile: ConnectionProfile) {
    manager.synchronizer.effacerFichiersAbonnement(profile)
}
