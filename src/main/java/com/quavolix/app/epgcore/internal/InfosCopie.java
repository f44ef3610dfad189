/*
 * An immutable holder for the encoding, ETag and Last-Modified-style values kept with a copy on
 * disk; any of them may be null.
 */
package com.quavolix.app.epgcore.internal;

/** Les entêtes retenus pour la copie sur disque. */
public final class InfosCopie {
	public InfosCopie(String encodage, String etag, String modifie) {
		this.encodage = encodage;
		this.etag = etag;
		this.modifie = modifie;
	}

    public final String getEncodage() {
        return encodage;
    }

    public final String getEtag() {
        return etag;
    }

    public final String getModifie() {
        return modifie;
    }

    private final String encodage;

    private final String etag;

    private final String modifie;
}
