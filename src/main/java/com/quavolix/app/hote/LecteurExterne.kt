/*
 * Handles external players launched by quavoLix. fermerLecteursExternes asks AutreLecteur whether
 * one can no longer be closed. If so, demanderFermetureLecteur logs it and either shows a dialog
 * at once or first checks the account with the provider on the worker thread, then decides on the
 * UI thread. Closing the launched players is attempted afterwards in every case. Each call to
 * AutreLecteur or the provider sits in runCatching with failures sent to Erreurs.noter, so no
 * failure stops the sequence.
 */
package com.quavolix.app.hote

import android.os.Build
import com.quavolix.app.MainActivity
import com.quavolix.app.autrelecteur.AutreLecteur
import com.quavolix.app.autrelecteur.FermetureLecteurExterne
import com.quavolix.app.connection.ConnectionType
import com.quavolix.app.i18n.Tr
import com.quavolix.app.messages.ActivityLog
import com.quavolix.app.messages.Erreurs
import com.quavolix.app.tv.live.LiveAccountCheck
import com.quavolix.app.ui.common.DialogButtons

/**
 * quavoLix ne peut pas fermer le lecteur externe : on le note au journal,
 * puis on interroge le fournisseur ou on prévient directement la personne
 * pour qu'elle le ferme.
 */
private fun MainActivity.demanderFermetureLecteur(source: String) {
    // Read once into a local, so the worker lambda checks the same profile that was tested here.
    val profil = activeProfile
    // Seule une source Xtream avec une limite de connexions peut être interrogée.
    val limiteCetteSource = profil?.takeIf { it.type == ConnectionType.XTREAM }
        ?.maxConnections?.let { it > 0 } ?: false
    // The decision is always IMPOSSIBLE here, so the only varying input is limiteCetteSource:
    // false for a non-Xtream profile, for no limit, or for a limit of 0.
    val suite = FermetureLecteurExterne.suite(
        FermetureLecteurExterne.Decision.IMPOSSIBLE, limiteCetteSource
    )
    val raison = if (suite == FermetureLecteurExterne.Suite.INTERROGER_LE_FOURNISSEUR) {
        Tr.t("Le fournisseur est interrogé.")
    } else {
        Tr.t("La personne est prévenue.")
    }
    // The log records the SDK level, the player source and which follow-up was chosen.
    activityLog.record(
        ActivityLog.Event.AUTRE_LECTEUR,
        Tr.f(
            "Android %1\$d : quavoLix ne peut plus fermer le lecteur externe (%2\$s). %3\$s",
            Build.VERSION.SDK_INT, source, raison
        )
    )
    // Without a profile there is nothing to ask the provider, so the dialog opens directly with
    // the plain wording.
    if (suite == FermetureLecteurExterne.Suite.DEMANDER_A_LA_PERSONNE || profil == null) {
        montrerFermetureLecteur(source, aSignale = false)
        return
    }
    // Le fournisseur dit, hors du fil principal, si l'abonnement est pris
    // ailleurs ; la suite se décide ensuite sur le fil principal.
    worker.execute {
        val verdict = runCatching { LiveAccountCheck.check(profil) }
        val err = verdict.exceptionOrNull()
        if (err != null) Erreurs.noter("autrelecteur", "demander au fournisseur si l’abonnement est pris", err)
        // Busy gives true, Ok or Refused give false, and a failed check or any other verdict gives
        // null, which suiteApresQuestion receives as unknown.
        val aSignale = when (verdict.getOrNull()) {
            is LiveAccountCheck.Verdict.Busy -> true
            is LiveAccountCheck.Verdict.Ok,
            is LiveAccountCheck.Verdict.Refused -> false
            else -> null
        }
        // The dialog must be built on the UI thread, and it is skipped if the activity is
        // finishing by the time the answer returns.
        runOnUiThread {
            if (!isFinishing && FermetureLecteurExterne.suiteApresQuestion(aSignale) ==
                FermetureLecteurExterne.Suite.DEMANDER_A_LA_PERSONNE
            ) {
                // null is treated like false, so only a Busy verdict adds the subscription
                // sentence.
                montrerFermetureLecteur(source, aSignale = aSignale == true)
            }
        }
    }
}

/**
 * Ferme les lecteurs externes lancés par quavoLix. Si le système ne permet
 * plus de fermer l'un d'eux, on demande à la personne de le faire.
 */
internal fun MainActivity.fermerLecteursExternes() {
    val source = runCatching { AutreLecteur.fermetureImpossible() }
        .onFailure { e -> Erreurs.noter("autrelecteur", "savoir si le lecteur externe peut être fermé", e) }
        .getOrNull()
    // The dialog flow starts before closing, and the close below runs whether or not a source was
    // found or the check failed.
    source?.let { demanderFermetureLecteur(it) }
    runCatching { AutreLecteur.fermerLecteursLances(this) }
        .onFailure { e -> Erreurs.noter("autrelecteur", "fermer les lecteurs externes", e) }
}

private fun MainActivity.montrerFermetureLecteur(source: String, aSignale: Boolean) {
    val texte = if (aSignale) {
        Tr.f(
            "Votre abonnement est déjà utilisé ailleurs. Fermez %1\$s avant de continuer.",
            source
        )
    } else {
        Tr.f("Fermez %1\$s avant de continuer.", source)
    }
    // The OK button has no listener and only dismisses the dialog.
    DialogButtons.builder(this)
        .setMessage(texte)
        .setPositiveButton("OK", null)
        .show()
}
