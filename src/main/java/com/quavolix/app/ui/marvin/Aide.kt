/*
 * Pairs a Touche key with its help text.
 */
package com.quavolix.app.ui.marvin

data class Aide(val touche: Touche, val texte: String)
