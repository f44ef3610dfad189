/*
 * Chooses the Cast receiver ID and holds the message namespace. renseigne accepts a value only if,
 * once trimmed, it is exactly eight ASCII letters or digits. recepteur returns the trimmed
 * APPLICATION when it passes and STANDARD otherwise.
 */
package com.quavolix.app.cast

/**
 * L'identifiant du récepteur Cast visé : l'App ID [APPLICATION] s'il est renseigné, sinon le
 * récepteur standard de Google ([STANDARD]).
 */
object CastIdentifiant {
    const val STANDARD = "CC1AD845"  // récepteur standard de Google

    /** Espace de noms des messages échangés avec le récepteur. */
    const val CANAL = "urn:x-cast:be.sowedo.tvzapeo"

    /** App ID du récepteur maison, vide par défaut. */
    const val APPLICATION = ""

    fun renseigne(valeur: String = APPLICATION): Boolean =
        valeur.trim().matches(Regex("[A-Za-z0-9]{8}"))

    /** L'identifiant du récepteur à cibler. */
    fun recepteur(): String =
        if (renseigne()) APPLICATION.trim() else STANDARD

    /** Veut-on le récepteur standard (aucun App ID maison renseigné) ? */
    fun standard(): Boolean = !renseigne()
}
