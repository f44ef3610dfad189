/*
 * Two checks for catalog saving: a regenerate-until value of zero marks the first fill, and any
 * other value, negative included, does not.
 */
package com.quavolix.app.catalog;

import unnamed.StringUtils;

public final class RegleEnregistrementCatalogue {

    public static final RegleEnregistrementCatalogue INSTANCE = new RegleEnregistrementCatalogue();

    private RegleEnregistrementCatalogue() {
    }

    /** Premier remplissage tant que la valeur vaut 0. */
    public boolean premierRemplissage(long aRegenererJusqua) {
        return aRegenererJusqua == 0L;
    }

    /** Vrai si la clé distante est renseignée. */
    public boolean verifiableSansReecrire(String remoteKey) {
        // A null key is never verifiable. Otherwise the answer is the negation of StringUtils.isBlank.
        return remoteKey != null && !StringUtils.isBlank(remoteKey);
    }
}
