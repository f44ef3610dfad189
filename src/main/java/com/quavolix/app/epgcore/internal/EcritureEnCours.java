/*
 * Groups the writer, the reader and the offset measurement used by one guide write, all fixed at
 * construction. It also holds a couverture value that starts at 0 and changes only through
 * setCouverture.
 */
package com.quavolix.app.epgcore.internal;

/**
 * Etat d'une ecriture de guide en cours.
 */
public final class EcritureEnCours {
    private final ImportBrut ecrivain;
    private final LectureBrute lecture;
    private final MesureDecalage mesure;
    private long couverture;

    public EcritureEnCours(ImportBrut ecrivain, LectureBrute lecture,
            MesureDecalage mesure) {
        this.ecrivain = ecrivain;
        this.lecture = lecture;
        this.mesure = mesure;
    }

    public final ImportBrut getEcrivain() {
        return this.ecrivain;
    }

    public final LectureBrute getLecture() {
        return this.lecture;
    }

    public final MesureDecalage getMesure() {
        return this.mesure;
    }

    public final long getCouverture() {
        return this.couverture;
    }

    public final void setCouverture(long couverture) {
        this.couverture = couverture;
    }
}
