/*
 * Decides how live TV is reopened. origine works out where the request came from, plan turns that
 * into a Plan that holds a display code (APERCU or PLEIN_ECRAN), and pleinEcran later reads such a
 * code back as a full-screen flag. Any other integer passed to pleinEcran leaves the caller's
 * default in place.
 */
package com.quavolix.app.hote

/**
 * Que faire quand on rouvre le direct TV : d'où vient la demande et dans quel affichage rouvrir.
 */
object RegleRouvrirDirect {

    /** Demande d'affichage en aperçu. */
    const val APERCU = -3

    /** Demande d'affichage en plein écran. */
    const val PLEIN_ECRAN = -2

    /** D'où vient la demande de rouvrir le direct TV. */
    enum class Origine {
        AUCUNE,
        LISTE_OU_GUIDE,
        MARVIN,
    }

    /** Une demande Marvin l'emporte sur une liste ou un guide. */
    fun origine(marvinChargePendant: Boolean, interfaceFondEnCours: Boolean): Origine = when {
        // Marvin is checked first, so it wins when both flags are true.
        marvinChargePendant -> Origine.MARVIN
        interfaceFondEnCours -> Origine.LISTE_OU_GUIDE
        else -> Origine.AUCUNE
    }

    /** Plein écran si demandé ou si l'origine est Marvin, aperçu sinon. */
    fun plan(marvinChargePendant: Boolean, origine: Origine): Plan = Plan(
        depuisOrigine = origine == Origine.LISTE_OU_GUIDE,
        demande = if (marvinChargePendant || origine == Origine.MARVIN) PLEIN_ECRAN else APERCU,
    )

    /** Une demande explicite fixe l'affichage ; sinon la valeur par défaut est gardée. */
    fun pleinEcran(ratioRemisePourDefaut: Int, retourSurPasserel: Boolean): Boolean = when (ratioRemisePourDefaut) {
        // Only the two negative codes force a choice; any other value, such as 0, returns
        // retourSurPasserel unchanged.
        APERCU -> false
        PLEIN_ECRAN -> true
        else -> retourSurPasserel
    }

    /**
     * depuisOrigine is true only for LISTE_OU_GUIDE, and demande always holds APERCU or
     * PLEIN_ECRAN.
     */
    data class Plan(val depuisOrigine: Boolean, val demande: Int)
}
