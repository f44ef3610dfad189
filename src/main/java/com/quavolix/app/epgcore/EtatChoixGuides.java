/*
 * Models the state of guide choosing as three cases: waiting, ready, or no guide file. Subclasses
 * reach the private no-argument constructor through the public marker constructor by passing null.
 * Attente and SansFichier are singletons, so they can be compared by identity. Pret carries the
 * list of cases and a three-valued provider flag that is true, false or null.
 */
package com.quavolix.app.epgcore;

import com.quavolix.app.epgcore.internal.ChoixPaysGuides;

import java.util.List;

import kotlin.jvm.internal.DefaultConstructorMarker;

/// L'état du choix des guides : en attente, prêt (les cases et l'avis du
/// fournisseur) ou sans fichier.
public abstract class EtatChoixGuides {
    public EtatChoixGuides(DefaultConstructorMarker marker) {
        this();
    }

    private EtatChoixGuides() {
    }

    public static final class Attente extends EtatChoixGuides {
        public static final Attente INSTANCE = new Attente();

        private Attente() {
            super(null);
        }
    }

    /// Les cases proposées ; `fournisseur` peut être `null`.
    public static final class Pret extends EtatChoixGuides {
        private final List<ChoixPaysGuides.Case> cases;
        private final Boolean fournisseur;

        public Pret(List<ChoixPaysGuides.Case> cases, Boolean fournisseur) {
            // The list is stored as given, without a copy.
            super(null);
            this.cases = cases;
            this.fournisseur = fournisseur;
        }

        public final List<ChoixPaysGuides.Case> getCases() {
            return this.cases;
        }

        public final Boolean getFournisseur() {
            return this.fournisseur;
        }
    }

    /// Aucun fichier de guide.
    public static final class SansFichier extends EtatChoixGuides {
        public static final SansFichier INSTANCE = new SansFichier();

        private SansFichier() {
            super(null);
        }
    }
}
