/*
 * Channel zapping through a list: sens turns a remote key into a step (+1 for the next channel, -1
 * for the previous one), and pas moves from a row by that step. At either end of the list the
 * first press only warns (Avertir); a second press in the same direction goes round to the other
 * end.
 */
package com.quavolix.app.zapping

import android.view.KeyEvent

/** Le zapping d'une liste de chaînes, avec avertissement en bout de liste. */
class Zapping {
    sealed class Pas {
        /** Bout de liste atteint : [finDeListe] vrai en fin de liste, faux au début. */
        data class Avertir(val finDeListe: Boolean) : Pas()

        /** Aller à la ligne [index]. */
        data class Aller(val index: Int) : Pas()
    }

    /** Bout de liste déjà signalé (+1 fin, -1 début), 0 sinon. */
    private var averti = 0

    fun pas(depart: Int, sens: Int, taille: Int): Pas? {
        if (taille <= 0 || sens == 0) return null
        val cible = depart + sens
        if (cible in 0 until taille) {
            averti = 0
            return Pas.Aller(cible)
        }
        val bout = if (cible >= taille) 1 else -1
        if (averti == bout) {
            averti = 0
            return Pas.Aller(if (bout > 0) 0 else taille - 1)
        }
        averti = bout
        return Pas.Avertir(bout > 0)
    }

    companion object {
        /**
         * Le pas d'une touche : CH+, Page ▲ et Suivant vont à la chaîne suivante, CH-, Page ▼ et
         * Précédent à la précédente ; ▲ et ▼ en font autant quand [fleches] est vrai (barre cachée).
         */
        fun sens(keyCode: Int, fleches: Boolean): Int? = when (keyCode) {
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_MEDIA_NEXT -> 1
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS -> -1
            KeyEvent.KEYCODE_DPAD_UP -> if (fleches) 1 else null
            KeyEvent.KEYCODE_DPAD_DOWN -> if (fleches) -1 else null
            else -> null
        }
    }
}
