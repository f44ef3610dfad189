/*
 * OK_LONG lights the same OK key as OK in Telecommande.
 */
package com.quavolix.app.aide;

/** Les touches reconnues. */
public enum Touche {
    HAUT, BAS, GAUCHE, DROITE, OK, OK_LONG, RETOUR, CH_PLUS, CH_MOINS, VOL_PLUS, VOL_MOINS
}
