/*
 * An immutable bundle of colors shared by the search views: texte for active labels, gris for
 * waiting dots and labels, accent for the spinner, plus the clair flag.
 */
package com.quavolix.app.ui.recherche;

public final class Teintes {

    private final int texte;
    private final int gris;
    private final int accent;
    private final boolean clair;

    public final boolean getClair() {
        return clair;
    }

    public final int getTexte() {
        return texte;
    }

    public final int getGris() {
        return gris;
    }

    public final int getAccent() {
        return accent;
    }

    public Teintes(final int texte, final int gris, final int accent, final boolean clair) {
        this.texte = texte;
        this.gris = gris;
        this.accent = accent;
        this.clair = clair;
    }
}
