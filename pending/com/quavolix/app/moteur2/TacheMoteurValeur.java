/*
 * Function0 whose invoke returns a value that MoteurDirect2 computes for one chain; the genre
 * given to the constructor picks which computation runs.
 */
package com.quavolix.app.moteur2;

import kotlin.jvm.functions.Function0;

/** Une tâche du moteur qui rend une valeur pour une chaîne ; le genre choisit laquelle. */
public final class TacheMoteurValeur implements Function0 {
    public final byte genre;
    public final MoteurDirect2 moteur;
    public final MoteurDirect2.Chaine chaine;

    @Override
    public final Object invoke()
    {
        // Genres 0 and 1 map to valeurTache and valeurTacheChaine; every other value falls through
        // to valeurTacheParDefaut.
        switch(genre)
        {
        case 0:
            return MoteurDirect2.valeurTache(chaine, moteur);

        case 1:
            return MoteurDirect2.valeurTacheChaine(chaine, moteur);
        }
        return MoteurDirect2.valeurTacheParDefaut(chaine, moteur);
    }

    public TacheMoteurValeur(MoteurDirect2 moteur, MoteurDirect2.Chaine chaine, byte genre)
    {
        this.genre = genre;
        this.moteur = moteur;
        this.chaine = chaine;
    }
}
