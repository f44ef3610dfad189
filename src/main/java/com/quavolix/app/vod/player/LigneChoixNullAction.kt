/*
 * Default choice-row action: a function that always returns null.
 */
package com.quavolix.app.vod.player

// Action par défaut d'une ligne de choix : ne renvoie rien.
internal object LigneChoixNullAction : () -> Nothing? {
    override fun invoke(): Nothing? = null
}
