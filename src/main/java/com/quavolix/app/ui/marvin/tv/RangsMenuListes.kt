package com.quavolix.app.ui.marvin.tv

/** Les rangs du menu des listes : le rang 0 est la définition, les rangs

 *  suivants sont les listes de chaînes, dans l’ordre. */

object RangsMenuListes {

    /** Une case du menu. */
    sealed class Choix {

        /** Le rang 0 : la définition. */

        object Definition : Choix()

        /** Une liste de chaînes, index à partir de 0. */

        data class Liste(val index: Int) : Choix()

    }

    /** Le Choix d’un rang : 0 est la définition ; un rang au-delà de la
    *  dernière liste se replie sur celle-ci. */
    fun choix(rang: Int, listesIptv: Int): Choix =

        if (rang == 0) Choix.Definition

        else Choix.Liste((rang - 1).coerceAtMost(listesIptv - 1))

    /** Le rang d’une liste dans le menu (la définition occupe le rang 0). */
    fun rangDeLaListe(listeX: Int): Int = listeX + 1

}
