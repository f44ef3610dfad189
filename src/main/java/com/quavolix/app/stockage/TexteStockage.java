/*
 * Builds the storage report text from a MesureStockage.Resultat and formats byte counts as
 * translated Ko, Mo or Go strings. messages hands the parts, the tables, the translated labels and
 * the free-space line to TableauStockage.ligneComplete. It also passes taille, wrapped in a
 * TailleReference, so the table formats its own sizes the same way.
 */
package com.quavolix.app.stockage;

import com.quavolix.app.i18n.Tr;

import unnamed.ErreurImpossible;

public final class TexteStockage {

    public static final TexteStockage INSTANCE = new TexteStockage();

    private TexteStockage() {
    }

    public static final String messages(MesureStockage.Resultat resultat) {
        return TableauStockage.INSTANCE.ligneComplete(
                resultat.getParties(),
                resultat.getTables(),
                Tr.INSTANCE.t("Total"),
                Tr.INSTANCE.t("Dans la base :"),
                Tr.INSTANCE.f("Place libre dans la base : %1$s", taille(resultat.getLibreDansBase())),
                new TailleReference(INSTANCE)
        );
    }

    /**
     * TableauStockage.taille picks the unit and the value; only the label is chosen here, and each
     * label goes through Tr.f with a positional %1$s so a translation may place the number
     * anywhere.
     */
    public static final String taille(long octets) {
        TableauStockage.Taille t = TableauStockage.INSTANCE.taille(octets);
        Tr tr;
        TableauStockage.Unite unite;
        unite = t.getUnite();
        switch (unite) {
            case KO:
                tr = Tr.INSTANCE;
                return tr.f("%1$s Ko", t.getValeur());
            case MO:
                tr = Tr.INSTANCE;
                return tr.f("%1$s Mo", t.getValeur());
            case GO:
                tr = Tr.INSTANCE;
                return tr.f("%1$s Go", t.getValeur());
            default:
                ErreurImpossible.throwNoBranch();
                return null;
        }
    }
}
