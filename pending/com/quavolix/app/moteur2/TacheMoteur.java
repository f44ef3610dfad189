/*
 * Runnable that runs one engine job for a chain; the constructor used sets genre, and genre 0
 * calls MoteurDirect2.executerTache while any other value calls executerTacheChaine.
 */
package com.quavolix.app.moteur2;

/** Une tâche du moteur pour une chaîne ; le genre choisit laquelle. */
public final class TacheMoteur implements Runnable
{
    public final MoteurDirect2 moteur;
    public final MoteurDirect2.Chaine chaine;
    public final byte genre;

    @Override
    public final void run()
    {
        switch(genre)
        {
        case 0:
            MoteurDirect2.executerTache(chaine, moteur);
            return;

        default:
            MoteurDirect2.executerTacheChaine(chaine, moteur);
            return;
        }
    }

    public TacheMoteur(MoteurDirect2.Chaine chaine, MoteurDirect2 moteur)
    {
        // Argument order alone picks the job: (chaine, moteur) gives genre 1, and (moteur, chaine)
        // gives genre 0.
        genre = 1;
        this.chaine = chaine;
        this.moteur = moteur;
    }

    public TacheMoteur(MoteurDirect2 moteur, MoteurDirect2.Chaine chaine)
    {
        genre = 0;
        this.moteur = moteur;
        this.chaine = chaine;
    }
}
