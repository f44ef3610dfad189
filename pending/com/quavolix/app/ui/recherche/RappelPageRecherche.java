/*
 * Forwards a value to one of two PageRechercheLoupe static handlers, carrying the page and its
 * Trouvailles along.
 */
package com.quavolix.app.ui.recherche;

import com.quavolix.app.recherche.Personne;

import java.util.Map;

import kotlin.jvm.functions.Function1;

public final class RappelPageRecherche implements Function1 {

    // 0 : application d'une table reçue, sinon : choix d'une personne.
    public final byte sorte;
    public final PageRechercheLoupe.Trouvailles trouvailles;
    public final PageRechercheLoupe page;

    /**
     * Argument order picks the kind: trouvailles first gives 1, a person choice, while page first
     * gives 0, applying a received table.
     */
    public RappelPageRecherche(PageRechercheLoupe.Trouvailles trouvailles, PageRechercheLoupe page) {
        sorte = 1;
        this.trouvailles = trouvailles;
        this.page = page;
    }

    @Override
    public final Object invoke(Object valeur) {
        switch (sorte) {
            case 0:
                // The value must be a Map here and a Personne below; any other type fails the
                // cast.
                return PageRechercheLoupe.applyCorrections(page, trouvailles, (Map) valeur);
            default:
                return PageRechercheLoupe.personEntry(trouvailles, page, (Personne) valeur);
        }
    }

    public RappelPageRecherche(PageRechercheLoupe page, PageRechercheLoupe.Trouvailles trouvailles) {
        sorte = 0;
        this.page = page;
        this.trouvailles = trouvailles;
    }
}
