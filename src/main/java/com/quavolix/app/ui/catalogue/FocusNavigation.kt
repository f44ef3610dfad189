/*
 * Remembers, per zone of a catalogue page ("MENU_RETURN", "CONTENT", "DETAILS"), which view last
 * held focus and at which indexes, and the place to come back to when the full-screen player
 * closes.
 */
package com.quavolix.app.ui.catalogue

import android.view.View

class FocusNavigation {

    /** Une place : la vue, la ligne (film, série, chaîne) et, pour les séries, l'épisode. */
    class Anchor(val zone: String, val view: View?, val primaryIndex: Int, val secondaryIndex: Int)

    private val places = HashMap<String, Anchor>()
    private var retourLecteur: Anchor? = null

    fun remember(zone: String, view: View, primaryIndex: Int, secondaryIndex: Int = -1) {
        places[zone] = Anchor(zone, view, primaryIndex, secondaryIndex)
    }

    fun last(zone: String): Anchor? = places[zone]

    fun capturePlayerReturn(zone: String, view: View?, primaryIndex: Int, secondaryIndex: Int = -1) {
        retourLecteur = Anchor(zone, view, primaryIndex, secondaryIndex)
        if (view != null) remember(zone, view, primaryIndex, secondaryIndex)
    }

    fun playerReturn(): Anchor? = retourLecteur

    /** Redonne le focus à la vue d'avant la lecture si elle est encore affichée ; faux sinon. */
    fun restorePlayerView(): Boolean {
        val vue = retourLecteur?.view ?: return false
        if (!vue.isAttachedToWindow || !vue.isShown || !vue.isEnabled) return false
        return vue.requestFocus()
    }

    fun clearPlayerReturn() {
        retourLecteur = null
    }
}
