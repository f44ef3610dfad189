/*
 * Decides what RETOUR does once no panel and no page has consumed it, using only the stack size
 * and the top page's rubrique when that page is a root. Retour is a closed set of three
 * singletons, so callers compare the answer against each INSTANCE.
 */
package com.quavolix.app.telephone.cadre;

import kotlin.enums.EnumEntries;
import unnamed.EnumEntriesFactory;

// =============================================================
// RegleNavigation (classe)
// =============================================================
//
// [FORME]
//   Enum fermé `Rubrique` à 5 valeurs (ACCUEIL, TV, FILMS,
//   SERIES, PLUS).
//   Fonction publique retour(taillePile, rubrique) : Retour
//     - taillePile > 1       → Precedente
//     - rubrique == ACCUEIL  → Sortie
//     - sinon                → Accueil
//
// [CONTENU]
//   Logique de bouton RETOUR d'Android. Sans état ; prend la taille
//   de pile courante et la rubrique de la page en haut, sort un
//   résultat parmi Precedente / Accueil / Sortie. La sortie
//   elle-même reste au cadre.
//
// [UTILISATION]
//   CadreTelephone.retour() quand ni panneau ni page ne consomment
//   le RETOUR.
// =============================================================
public final class RegleNavigation {
    public static final RegleNavigation INSTANCE;

    public final Retour retour(int taillePile, Rubrique rubrique) {
        // Examples: retour(3, null) gives Precedente, retour(1, ACCUEIL) gives Sortie, and
        // retour(1, TV) or retour(0, null) gives Accueil.
        if (taillePile > 1) {
            return Retour.Precedente.INSTANCE;
        }
        // A null rubrique, given for a non-root page or an empty pile, never leads to Sortie.
        if (rubrique == Rubrique.ACCUEIL) {
            return Retour.Sortie.INSTANCE;
        }
        return Retour.Accueil.INSTANCE;
    }

    private RegleNavigation() {
        super();
    }

    static {
        INSTANCE = new RegleNavigation();
    }

    public static enum Rubrique {
        ACCUEIL,
        TV,
        FILMS,
        SERIES,
        PLUS;

        /**
         * Lists the five values in declaration order, once for the whole class.
         */
        private static final EnumEntries ENTRIES = EnumEntriesFactory.enumEntries(values());

        public static EnumEntries getEntries() {
            return ENTRIES;
        }
    }

    public abstract static class Retour {
        /**
         * The private constructor means only the three nested classes can extend Retour.
         */
        private Retour() {
        }

        public static final class Accueil extends Retour {
            public static final Retour.Accueil INSTANCE = new Retour.Accueil();

            private Accueil() {
                super();
            }
        }

        public static final class Precedente extends Retour {
            public static final Retour.Precedente INSTANCE = new Retour.Precedente();

            private Precedente() {
                super();
            }
        }

        public static final class Sortie extends Retour {
            public static final Retour.Sortie INSTANCE = new Retour.Sortie();

            private Sortie() {
                super();
            }
        }
    }
}
