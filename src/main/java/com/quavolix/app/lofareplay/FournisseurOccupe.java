/*
 * Unchecked IllegalStateException with the fixed message "Fournisseur occupé".
 */
package com.quavolix.app.lofareplay;

public final class FournisseurOccupe extends IllegalStateException {
    public FournisseurOccupe() {
        super("Fournisseur occupé");
    }
}
