/*
 * Builds each playback engine as a MoteurDirect2 and returns it through the MoteurLecture
 * interface; the guide preview variant differs only by forcing the third argument to false.
 */
package com.quavolix.app.moteur

import android.content.Context

import com.quavolix.app.moteur2.MoteurDirect2

/**
 * # Fabrique du moteur
 *
 * Crée le moteur de lecture utilisé par l'application.
 */
object FabriqueMoteur {

    /**
     * The third argument defaults to true and is passed through unchanged.
     */
    fun creer(
        context: Context,
        rapports: MoteurLecture.Rapports,
        connectionPoolActif: Boolean = true,
    ): MoteurLecture = MoteurDirect2(context, rapports,
        connectionPoolActif,
    )

    /**
     * Le même moteur, le troisième paramètre à `false`, pour l'aperçu du guide.
     */
    fun creerApercuGuide(
        context: Context,
        rapports: MoteurLecture.Rapports,
    ): MoteurLecture = MoteurDirect2(context, rapports,
        false,
    )
}
