/*
 * Holds the platform-independent rules for the dark-screen mode. They decide which action a remote
 * key triggers, how far the reminder text moves on each appearance, and how long the texts wait
 * and stay. EcranEteintCouche maps Android key codes to Touche and asks action what to do. It uses
 * decalageOled and the delays to place and time its text.
 */
package com.quavolix.app.confort;

import unnamed.ErreurImpossible;
import unnamed.EnumEntriesFactory;
import kotlin.enums.EnumEntries;

/**
 * Éteindre l'écran sans éteindre le son : ce que fait une touche quand l'écran est noir, et où se
 * place le texte qui le rappelle.
 *
 * Indépendance de plateforme : pas un octet d'Android. L'activité, la fenêtre et la minuterie sont
 * ailleurs.
 */
public final class EcranEteint {
    public static final EcranEteint INSTANCE = new EcranEteint();

    private EcranEteint() {}

    /** La touche de la télécommande, ramenée aux seules touches qui comptent ici. */
    public enum Touche {
        VOLUME_OU_MUET, CHAINE_PLUS, CHAINE_MOINS, RETOUR, AUTRE;

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }

    /** Ce que l'app décide de faire. */
    public enum Action {
        /** L'app s'abstient, la touche passe à la suite. */
        IGNORER,
        /** La touche rallume l'écran. */
        RALLUMER,
        /** La chaîne change, l'écran reste noir. */
        ZAPPER_PLUS,
        ZAPPER_MOINS;

        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }

    /**
     * Le décalage qu'on donne au texte à son {@code n}-ème apparition : {@code 0}, {@code 6},
     * {@code 12}, {@code 6}, {@code 0}, {@code -6}, {@code -12}, {@code -6}, en boucle, pour ne pas
     * marquer un écran OLED.
     */
    public int decalageOled(int n) {
        // floorMod keeps the index in 0..7 even for negative n: n = -1 gives 7 and so -6, and n =
        // 10 gives 2 and so 12. A counter that wraps past Integer.MAX_VALUE still lands in the
        // cycle.
        switch (Math.floorMod(n, 8)) {
            case 0:
                return 0;
            case 1:
                return 6;
            case 2:
                return 12;
            case 3:
                return 6;
            case 4:
                return 0;
            case 5:
                return -6;
            case 6:
                return -12;
            default:
                return -6;
        }
    }

    /**
     * {@code zappable} dit si la chaîne peut changer sans rallumer l'écran. Le volume garde son
     * comportement habituel ; écran allumé, rien n'est intercepté.
     */
    public Action action(boolean eteint, Touche touche, boolean zappable) {
        // With the screen lit, every key is ignored, whatever the other arguments.
        if (!eteint) return Action.IGNORER;
        switch (touche) {
            case VOLUME_OU_MUET:
                return Action.IGNORER;
            case CHAINE_PLUS:
                // When zapping is not possible, channel keys relight the screen instead of being
                // ignored.
                return zappable ? Action.ZAPPER_PLUS : Action.RALLUMER;
            case CHAINE_MOINS:
                return zappable ? Action.ZAPPER_MOINS : Action.RALLUMER;
            case RETOUR:
            case AUTRE:
                return Action.RALLUMER;
            default:
                // Every Touche has a case; the null return follows lever.
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }

    /** Attente avant que le texte n'apparaisse sur l'écran noir. */
    public static final long DELAI_TEXTE_MS = 3000L;
    /** Durée d'affichage du texte. */
    public static final long DUREE_TEXTE_MS = 5000L;
    /** Durée d'affichage du nom de la nouvelle chaîne après un changement. */
    public static final long DUREE_NOUVELLE_CHAINE_MS = 1000L;
}
