/*
 * Immutable value for one history row: its rule type, the stored history entry, title, optional
 * image, playback position, duration and watched flag. getCle derives a text key from the type and
 * the entry's identifiers.
 */
package com.quavolix.app.ui.marvin.historique;

import com.quavolix.app.history.HistoryStore;

/** Une ligne de l'historique. */
public final class LigneHisto {
    private final RegleHistorique.Type type;
    private final HistoryStore.Entry entree;
    private final String titre;
    private final String image;
    private final long positionMs;
    private final long dureeMs;
    private final boolean vu;

    public LigneHisto(RegleHistorique.Type type, HistoryStore.Entry entree, String titre, String image, long positionMs, long dureeMs, boolean vu) {
        // type, entree and titre are required because getClass throws NullPointerException on
        // null; image is not checked and may be null.
        type.getClass();
        entree.getClass();
        titre.getClass();
        this.type = type;
        this.entree = entree;
        this.titre = titre;
        this.image = image;
        this.positionMs = positionMs;
        this.dureeMs = dureeMs;
        this.vu = vu;
    }

    /**
     * Joins type name, entry id and provider key with colons, using an empty last part when the
     * provider key is null, e.g. type T, id 42 and no provider key give "T:42:". A null id becomes
     * the text null through string concatenation.
     */
    public final String getCle() {
        String nom = this.type.name();
        String id = this.entree.getId();
        String providerKey = this.entree.getProviderKey();
        return nom + ":" + id + ":" + (providerKey != null ? providerKey : "");
    }

    public final long getDureeMs() {
        return this.dureeMs;
    }

    public final HistoryStore.Entry getEntree() {
        return this.entree;
    }

    public final String getImage() {
        return this.image;
    }

    public final long getPositionMs() {
        return this.positionMs;
    }

    public final String getTitre() {
        return this.titre;
    }

    public final RegleHistorique.Type getType() {
        return this.type;
    }

    public final boolean getVu() {
        return this.vu;
    }
}
