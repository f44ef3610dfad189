/*
 * Turns one remote-control key, the zone that holds focus and a few screen flags into a single
 * Action value, with no side effects; the caller carries the action out. action tests in a fixed
 * priority: keys left to the TV, the two modal zones, back, digits and channel, play/pause, a
 * hidden panel, then the navigation of each zone. boutonVoisin turns a BoutonVoisin step into a
 * button index that stays within the row.
 */
package com.quavolix.app.ui.marvin.tv

/**
 * Les réflexes de la télécommande, pour la lecture intégrée de Marvin en TV, rendus en pur.
 */
object RegleTouchesTv {
    /**
     * VOLUME and AUTRE return Laisser before any zone is looked at, so no zone can capture them.
     */
    enum class Touche { HAUT, BAS, GAUCHE, DROITE, OK, RETOUR, CHAINE_PLUS_MOINS, CHIFFRE, VOLUME, LECTURE_PAUSE, MENU, AUTRE_MEDIA, AUTRE }
    /**
     * COMMENT_FAIRE and ABONNEMENT_OCCUPE are tested before back and play/pause, so while either
     * holds focus it decides every key except VOLUME and AUTRE.
     */
    enum class Zone { BANDE, BANDEAU, BOUTONS, FLECHE, ABONNEMENT_OCCUPE, COMMENT_FAIRE, DEFINITION }

    /**
     * The objects carry no data; the sens values built by action are always -1 or 1, and droite is
     * true for a move to the right.
     */
    sealed class Action {
        object Laisser : Action()
        object Montrer : Action()
        object Cacher : Action()
        object Basculer : Action()
        object Activer : Action()
        object Quitter : Action()
        object Pause : Action()
        object OuvrirListes : Action()
        object VersBande : Action()
        object VersBoutons : Action()
        object VersFleche : Action()
        object VersBandeau : Action()
        object VersDefinition : Action()
        object HautDeListe : Action()
        object ChoisirDefinition : Action()
        object FermerExplication : Action()
        object BasculerAffichage : Action()
        object Ignorer : Action()
        data class Parcourir(val sens: Int) : Action()
        data class ChangerListe(val sens: Int) : Action()
        data class BoutonVoisin(val sens: Int) : Action()
        data class BoutonDuTri(val droite: Boolean) : Action()
    }

    /** La réaction à une touche, selon l'endroit où se trouve le pouce. */
    fun action(
        touche: Touche,
        zone: Zone,
        panneauVisible: Boolean,
        ongletAbonnements: Boolean,
        enLecture: Boolean,
        flecheVisible: Boolean = false,
        boutonsEnBas: Boolean = false,
        triLibreAvecBouton: Boolean = false,
    ): Action {
        // Le volume et les touches inconnues appartiennent au téléviseur.
        if (touche == Touche.VOLUME || touche == Touche.AUTRE) return Action.Laisser
        // Explication affichée : OK et retour la ferment, le reste est ignoré.
        if (zone == Zone.COMMENT_FAIRE) {
            return when (touche) {
                Touche.OK, Touche.RETOUR -> Action.FermerExplication
                else -> Action.Ignorer
            }
        }
        // Abonnement occupé : gauche et droite choisissent un bouton, OK l'active, retour quitte.
        if (zone == Zone.ABONNEMENT_OCCUPE) {
            // In this zone back quits directly, whatever the panel and playback flags are.
            return when (touche) {
                Touche.GAUCHE -> Action.BoutonVoisin(-1)
                Touche.DROITE -> Action.BoutonVoisin(1)
                Touche.OK -> Action.Activer
                Touche.RETOUR -> Action.Quitter
                else -> Action.Ignorer
            }
        }
        // Retour : depuis les menus du panneau, revient à la bande ; sinon cache le panneau en lecture, ou quitte.
        if (touche == Touche.RETOUR && (zone == Zone.BOUTONS || zone == Zone.BANDEAU || zone == Zone.FLECHE || zone == Zone.DEFINITION) && panneauVisible) return Action.VersBande
        // Hiding needs both a visible panel and playback; RETOUR in BANDE with the panel visible
        // but nothing playing reaches Quitter.
        if (touche == Touche.RETOUR && panneauVisible && enLecture) return Action.Cacher
        if (touche == Touche.RETOUR) return Action.Quitter
        // Les chiffres sont laissés au système ; chaîne +/- seulement en lecture.
        if (touche == Touche.CHIFFRE) return Action.Laisser
        // Outside playback the channel keys are swallowed rather than passed to the system.
        if (touche == Touche.CHAINE_PLUS_MOINS) return if (enLecture) Action.Laisser else Action.Ignorer
        // Lecture/pause met en pause quelle que soit la zone.
        if (touche == Touche.LECTURE_PAUSE) return Action.Pause
        // Panneau caché : toute autre touche le montre.
        if (!panneauVisible) return Action.Montrer
        // Dans le bandeau : gauche droite choisissent la liste, OK les ouvre.
        if (zone == Zone.BANDEAU) return when (touche) {
            Touche.GAUCHE -> Action.ChangerListe(-1)
            Touche.DROITE -> Action.ChangerListe(1)
            Touche.OK -> Action.OuvrirListes
            Touche.BAS -> Action.VersDefinition
            else -> Action.Montrer
        }
        // Bouton du tri : gauche et droite le déplacent selon le tri libre, OK bascule l'affichage
        // ou choisit la définition ; bas mène à la bande, haut au bandeau.
        if (zone == Zone.DEFINITION) return when (touche) {
            // triLibreAvecBouton decides which side can move the sort button: when it is true only
            // GAUCHE gives BoutonDuTri(false), and when it is false only DROITE gives
            // BoutonDuTri(true); the other side just shows the panel.
            Touche.GAUCHE -> if (triLibreAvecBouton) Action.BoutonDuTri(false) else Action.Montrer
            Touche.DROITE ->
                if (triLibreAvecBouton) Action.Montrer
                else Action.BoutonDuTri(true)
            Touche.OK -> if (triLibreAvecBouton) Action.BasculerAffichage else Action.ChoisirDefinition
            Touche.BAS -> Action.VersBande
            Touche.HAUT -> Action.VersBandeau
            else -> Action.Montrer
        }
        // Flèche : gauche, haut et bas ramènent à la bande, OK remonte en haut de la liste.
        if (zone == Zone.FLECHE) return when (touche) {
            Touche.GAUCHE, Touche.BAS, Touche.HAUT -> Action.VersBande
            Touche.OK -> Action.HautDeListe
            else -> Action.Montrer
        }
        // Boutons du bas : gauche et droite choisissent, OK active le bouton choisi.
        if (zone == Zone.BOUTONS) return when (touche) {
            Touche.GAUCHE -> Action.BoutonVoisin(-1)
            // When boutonsEnBas is true, right leaves the row for the strip instead of stepping to
            // the next button.
            Touche.DROITE -> if (boutonsEnBas) Action.VersBande else Action.BoutonVoisin(1)
            Touche.OK -> Action.Activer
            Touche.BAS, Touche.HAUT -> Action.VersBande
            else -> Action.Montrer
        }
        // Bande : gauche mène aux boutons, droite à la flèche si elle est visible,
        // haut et bas parcourent la liste.
        if (zone == Zone.BANDE) return when (touche) {
            Touche.GAUCHE -> Action.VersBoutons
            Touche.DROITE -> if (flecheVisible) Action.VersFleche else Action.Montrer
            // On the subscriptions tab OK moves focus to the buttons; on any other tab it gives
            // Basculer.
            Touche.OK -> if (ongletAbonnements) Action.VersBoutons else Action.Basculer
            Touche.BAS -> Action.Parcourir(1)
            Touche.HAUT -> Action.Parcourir(-1)
            else -> Action.Montrer
        }
        // Every Zone value returns in one of the branches above, so this line only gives the
        // function a result on every path.
        return Action.Montrer
    }

    /** Le voisin horizontal d'un bouton, borné au rang. */
    fun boutonVoisin(index: Int, delta: Int, count: Int): Int {
        // An empty row has no valid index, so -1 is returned.
        if (count <= 0) return -1
        // The index is clamped, not wrapped: index 2, delta 1, count 3 gives 3, clamped to 2;
        // index 0 with delta -1 stays at 0.
        return (index + delta).coerceIn(0, count - 1)
    }
}
