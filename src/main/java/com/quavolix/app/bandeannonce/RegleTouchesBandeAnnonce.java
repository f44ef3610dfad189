/*
 * Stateless mapping from a remote key to a trailer action, exposed through a singleton. action
 * takes a flag saying whether players are still alive: without them only OK starts playback.
 * gardee then tells the caller whether the trailer consumes the key or lets it through.
 */
package com.quavolix.app.bandeannonce;

import unnamed.ErreurImpossible;

/**
 * Les touches de la bande, en fonctions pures :
 *
 * <ul>
 *   <li>Sans lecture en cours : seul OK fait quelque chose (lancer la lecture) ; le reste rend la
 *       main.</li>
 *   <li>Pendant la lecture : OK met en pause ou reprend, GAUCHE recule, DROITE avance, RETOUR
 *       arrête, HAUT et BAS arrêtent puis laissent passer le déplacement.</li>
 * </ul>
 */
public final class RegleTouchesBandeAnnonce {

    /** Ce que la télécommande fait de la bande. */
    public enum Action {
        /** Démarrer la lecture. */
        LECTURE,
        /** Pause/reprise. */
        PAUSE_REPRISE,
        /** Reculer. */
        RECULER,
        /** Avancer. */
        AVANCER,
        /** Arrêter. */
        ARRET,
        /** Arrêter, puis laisser passer le déplacement. */
        ARRET_ET_DEPLACER,
        /** Rien : rendre la main. */
        RIEN
    }

    public enum Touche {
        OK, GAUCHE, DROITE, RETOUR, HAUT, BAS, AUTRE
    }

    /** Durée d'un saut, en secondes. */
    public static final int SAUT_S = 10;

    public static final RegleTouchesBandeAnnonce INSTANCE = new RegleTouchesBandeAnnonce();

    private RegleTouchesBandeAnnonce() {}

    public Action action(Touche touche, boolean lecteursEncoreVivants) {
        if (!lecteursEncoreVivants) {
            // With no living player, every key except OK returns RIEN, so it is not kept.
            return touche == Touche.OK ? Action.LECTURE : Action.RIEN;
        }

        switch (touche) {
            case OK:
                return Action.PAUSE_REPRISE;
            case GAUCHE:
                return Action.RECULER;
            case DROITE:
                return Action.AVANCER;
            case RETOUR:
                return Action.ARRET;
            case HAUT:
            case BAS:
                return Action.ARRET_ET_DEPLACER;
            case AUTRE:
                return Action.RIEN;
            // Every current Touche constant has its own case, so this branch runs only if Touche
            // gains a constant. It then calls ErreurImpossible.throwNoBranch() and returns null.
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    /** La bande garde-t-elle la touche pour elle ? */
    public boolean gardee(Action action) {
        // LECTURE and ARRET are kept. ARRET_ET_DEPLACER is not kept, so focus can still move up or
        // down after the stop.
        return (action == Action.RIEN || action == Action.ARRET_ET_DEPLACER) ? false : true;
    }
}
