/*
 * Builds a FenetreCrayon on the sheet's target and opens it, for either a series or a film sheet.
 * It passes a bound reference to the sheet's enFond and an action that reloads the sheet unless
 * the caller supplies another.
 */
package com.quavolix.app.fiche

import android.app.Activity
import com.quavolix.app.connection.ConnectionProfile

// Ouvre la fenêtre du crayon sur la cible de la fiche ; ne fait rien si la fiche n'a pas de cible.
// Par défaut, l'action recharge la fiche.
object CrayonFiche {

    fun serie(host: Activity, profil: ConnectionProfile, donnees: DonneesFicheSerie,
              sansCache: Boolean = false, action: () -> Unit = { donnees.recharger() }) {
        // When cibleCrayon() gives null, the call returns before any window is built.
        val cible = donnees.cibleCrayon() ?: return
        FenetreCrayon(host, profil, cible, donnees::enFond, sansCache, action).ouvrir()
    }

    fun film(host: Activity, profil: ConnectionProfile, donnees: DonneesFicheFilm,
             sansCache: Boolean = false, action: () -> Unit = { donnees.recharger() }) {
        // Same early return as the series path.
        val cible = donnees.cibleCrayon() ?: return
        FenetreCrayon(host, profil, cible, donnees::enFond, sansCache, action).ouvrir()
    }
}
