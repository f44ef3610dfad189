/*
 * Decides whether a background copy of an Xtream provider's guide may run and is due, and then
 * runs it. The three functions share one timestamp per provider in epgManager.store.statePrefs,
 * keyed by cleEssai. copieDuJourAutorisee reads it as the last attempt.
 * copierGuideFournisseurEnArrierePlan writes it once a probe ends without being stopped, and
 * erases it again when a copy fails during the calm period after a fiche. The copy path probes the
 * provider first and copies only when a guide exists. It stops early whenever the caller, playback
 * or that calm period asks.
 */
package com.quavolix.app.hote

import android.os.SystemClock
import com.quavolix.app.MainActivity
import com.quavolix.app.connection.ConnectionProfile
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.epgcore.GuideDuFournisseur
import com.quavolix.app.epgcore.copieGuideAReprendre
import com.quavolix.app.epgcore.guideDuDemarrage
import com.quavolix.app.epgcore.guideFournisseurEnAttente
import com.quavolix.app.epgcore.noterFournisseurSansGuide
import com.quavolix.app.epgcore.sonderGuideFournisseur
import com.quavolix.app.epgcore.texteTelechargementFournisseur
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.messagesclient.SuiviFournisseur
import com.quavolix.app.playback.ProviderNetworkGate

/**
 * Cap for one background copy: 10 × 60,000 ms = 600,000 ms, or ten minutes, handed to
 * guideDuDemarrage.
 */
private const val COPIE_FOND_MAX_MS = 10 * 60_000L

private fun cleEssai(cle: String): String = "copie_fond_essai|" + cle

fun MainActivity.copieDuJourAutorisee(profile: ConnectionProfile): Boolean {
    // A missing or non-positive value becomes null, meaning no attempt is on record for this
    // provider.
    val dernier = epgManager.store.statePrefs.getLong(cleEssai(catalogStore.providerKey(profile)), 0L).takeIf { it > 0L }
    val g = ProviderNetworkGate
    return RegleCopieGuideFond.autorisee(true, g.isPlaybackReserved(), dernier, System.currentTimeMillis(), g.calmeApresFiche())
}

fun MainActivity.copieDuJourDue(profile: ConnectionProfile): Boolean =
    profile.type == ConnectionType.XTREAM && runCatching {
        val intervalle = settingsStore.epgRefreshInterval()
        val delta = RegleCopieGuideFond.ageMax(intervalle.maxAgeMillis)
        epgManager.providerNeedsRefresh(profile, delta) &&
            !epgManager.guideFournisseurEnAttente(profile) &&
            !epgManager.copieGuideAReprendre(profile) &&
            !epgManager.providerGuideEnPause(profile)
    }.onFailure { intentionnel -> Erreurs.noter("epg", "savoir si le guide du fournisseur est à recopier", intentionnel) }
        .getOrDefault(false)

fun MainActivity.copierGuideFournisseurEnArrierePlan(profile: ConnectionProfile, ef: () -> Boolean): Boolean {
    // Vrai quand la copie doit s'arrêter : appelant qui renonce, lecture qui réserve le réseau, ou calme après une fiche.
    val fond = {
        val g = ProviderNetworkGate
        !ef() || g.isPlaybackReserved() || g.calmeApresFiche()
    }
    // A probe that throws is logged and handled like a provider that does not answer.
    val guide = runCatching { epgManager.sonderGuideFournisseur(profile, fond) }
        .onFailure { Erreurs.noter("epg", "vérifier le guide du fournisseur en arrière-plan", it) }
        .getOrDefault(GuideDuFournisseur.NE_REPOND_PAS)
    // Checked before the attempt is stored, so a probe cut short leaves the previous timestamp in
    // place.
    if (fond()) return false
    val cle = cleEssai(catalogStore.providerKey(profile))
    // Written before the outcome is known, so no-guide and no-answer results also count as an
    // attempt.
    epgManager.store.statePrefs.edit().putLong(cle, System.currentTimeMillis()).apply()
    when (guide) {
        GuideDuFournisseur.SANS_GUIDE -> {
            val nouveauRetard = epgManager.noterFournisseurSansGuide(profile)
            SuiviFournisseur.guideSansReponse()
            activityLog.record(
                ActivityLog.Event.EPG_OK,
                "Vérification du guide du fournisseur (arrière-plan) : pas de guide pour l'instant, " +
                    "aucune copie" + if (nouveauRetard) " ; nouvel essai dans une semaine" else "",
            )
            return false
        }
        GuideDuFournisseur.NE_REPOND_PAS -> {
            SuiviFournisseur.guideSansReponse()
            activityLog.record(
                ActivityLog.Event.GUIDE_BILAN,
                "Vérification du guide du fournisseur (arrière-plan) : pas de réponse ; nouvel essai dans 2 h au plus tôt",
            )
            return false
        }
        GuideDuFournisseur.AVEC_GUIDE -> Unit
    }
    SuiviFournisseur.guideRepondu()
    val depart = SystemClock.elapsedRealtime()
    val copie = runCatching {
        epgManager.guideDuDemarrage(profile, false, COPIE_FOND_MAX_MS, { _ -> }, fond)
    }.onFailure { Erreurs.noter("epg", "copier le guide du fournisseur en arrière-plan", it) }.getOrDefault(false)
    // A failed copy during the calm period is not counted: the timestamp is removed so the copy
    // can be allowed again, and nothing is logged.
    if (!copie && ProviderNetworkGate.calmeApresFiche()) {
        epgManager.store.statePrefs.edit().remove(cle).apply()
        return false
    }
    // Whole seconds, truncated: 95,400 ms gives 95 s.
    val duree = (SystemClock.elapsedRealtime() - depart) / 1000
    activityLog.record(
        if (copie) ActivityLog.Event.EPG_OK else ActivityLog.Event.GUIDE_BILAN,
        (if (copie) "Guide du fournisseur copié en arrière-plan : " else "Copie du guide du fournisseur en arrière-plan arrêtée (gardée pour plus tard) : ") +
            epgManager.texteTelechargementFournisseur + " · $duree s",
    )
    return copie
}
