/*
 * The remote keys the help bar can draw.
 */
package com.quavolix.app.ui.marvin

/** Touches de la télécommande montrées par la barre d'aide. */
enum class Touche {
    OK,
    RETOUR,
    GAUCHE,
    DROITE,
    HAUT,
    BAS,
    GAUCHE_DROITE,
    HAUT_BAS,
    CROIX,
    CHAINE_PLUS_MOINS,
    CHIFFRE,
}
