/*
 * Turns an Xtream user_info auth flag and status text into an accept or refuse decision, with the
 * refusal message translated here.
 */
package com.quavolix.app.connection

import com.quavolix.app.i18n.Tr
import java.util.Locale

/**
 * Decide si une reponse Xtream (auth, status) autorise la connexion au fournisseur.
 * Les messages de refus sont produits ici.
 */
object XtreamAccountStatus {
    sealed class Decision {
        object Accepted : Decision()
        data class Refused(val message: String) : Decision()
    }

    fun evaluate(auth: Int, status: String?): Decision {
        val normalized = status.orEmpty().trim().lowercase(Locale.ROOT)
        // A blocking status refuses even when auth is 1; matching ignores case and surrounding
        // spaces, so " Banned" is refused.
        BLOCKING[normalized]?.let { return Decision.Refused(Tr.t(it)) }
        // Otherwise, auth equal to 1 or the status "active" is enough; auth 0 with an empty status
        // is refused.
        if (auth != 1 && normalized != "active") {
            return Decision.Refused(Tr.t("Connexion refus\u00e9e par le fournisseur"))
        }
        return Decision.Accepted
    }

    private val BLOCKING = mapOf(
        "banned" to "Compte bloqu\u00e9 par le fournisseur", "disabled" to "Compte d\u00e9sactiv\u00e9 par le fournisseur",
        "suspended" to "Compte suspendu par le fournisseur", "expired" to "Abonnement expir\u00e9 chez le fournisseur",
        "inactive" to "Compte inactif chez le fournisseur"
    )
}
