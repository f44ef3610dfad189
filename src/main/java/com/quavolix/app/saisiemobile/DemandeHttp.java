/*
 * Holds an HTTP request's method, target and body in final fields. The body array is kept and
 * returned as the same reference, without copying.
 */
package com.quavolix.app.saisiemobile;

/**
 * Demande HTTP : méthode, cible et corps.
 */
public final class DemandeHttp {
    private final String methode;
    private final String cible;
    private final byte[] corps;

    public DemandeHttp(final String methode, final String cible, final byte[] corps) {
        this.methode = methode;
        this.cible = cible;
        this.corps = corps;
    }

    public String getMethode() {
        return methode;
    }

    public String getCible() {
        return cible;
    }

    public byte[] getCorps() {
        return corps;
    }
}
