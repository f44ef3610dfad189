/*
 * A channel's guide state is either linked by a source, chosen by a source, or free.
 */
package com.quavolix.app.epgcore

/**
 * État du guide d'une chaîne.
 */
sealed class GuideEtat {
    /** Guide relié par [par]. */
    data class Reliee(val par: String) : GuideEtat()

    /** Guide choisi par [par]. */
    data class Choisie(val par: String) : GuideEtat()
    object Libre : GuideEtat()
}
