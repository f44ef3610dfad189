/*
 * Stall detector, polled with a clock and the current position. ouvrir() resets it for a new item,
 * and the event methods record a first image, a media with no image track, a decoder error or a
 * seek. lectureAttendue arms or disarms the timers. verifier() returns the first matching Cause in
 * this order: decoder error, no first image, frozen position. A frozen position counts as
 * SAUT_BLOQUE while a seek has not moved 300 ms past its target. REFUS_DU_SON is never returned by
 * verifier.
 */
package com.quavolix.app.vod.player;

/**
 * Surveillance de la lecture : pas de première image, position figée, saut qui ne repart pas
 * ou erreur du décodeur. L'horloge ne tourne que pendant que la lecture est attendue.
 */
public final class SurveillanceTunnel {
    public static final long PREMIERE_IMAGE_MS = 10_000;
    public static final long FIGEE_MS = 6_000;
    /** Avance sur la position du saut au-delà de laquelle le saut est considéré reparti. */
    public static final long REPART_MS = 300;

    public enum Cause {
        PAS_D_IMAGE("pas de première image après 10 s"),
        POSITION_FIGEE("position figée 6 s"),
        SAUT_BLOQUE("un saut qui ne repart pas"),
        ERREUR_DECODEUR("erreur du décodeur"),
        REFUS_DU_SON("son refusé par la TV");

        private final String texte;

        Cause(String texte) { this.texte = texte; }

        public final String getTexte() { return texte; }
    }

    /**
     * -1 means the clock is not armed; while it is, verifier reports only a decoder error.
     */
    private long pretDepuisMs = -1;
    private boolean premiereImage;
    private long positionVue = -1;
    private long changementDepuisMs = -1;
    private long positionDuSaut;
    private boolean sautEnAttente;
    private boolean erreur;

    public final void ouvrir() {
        pretDepuisMs = -1;
        premiereImage = false;
        positionVue = -1;
        changementDepuisMs = -1;
        sautEnAttente = false;
        erreur = false;
    }

    /** Première image affichée (ou média sans image) : seule la position est alors surveillée. */
    public final void imageAffichee() {
        premiereImage = true;
    }

    public final void sansPisteImage() {
        premiereImage = true;
    }

    public final void erreurDecodeur() {
        erreur = true;
    }

    /** L'entrée en lecture attendue arme l'horloge ; hors lecture attendue, les deux horloges
     *  sont remises à zéro. */
    public final void lectureAttendue(long maintenantMs, boolean attendue) {
        if (!attendue) {
            // Disarming both clocks keeps pauses from counting toward the 10 s and 6 s limits; the
            // next arming starts from zero.
            pretDepuisMs = -1;
            changementDepuisMs = -1;
        } else if (pretDepuisMs < 0) {
            pretDepuisMs = maintenantMs;
        }
    }

    public final void saut(long maintenantMs, long cible) {
        sautEnAttente = true;
        positionDuSaut = cible;
        // positionVue is set to the target so that landing on the target itself isn't counted as
        // movement.
        positionVue = cible;
        changementDepuisMs = pretDepuisMs < 0 ? -1 : maintenantMs;
    }

    /** La cause du blocage, ou null si la lecture avance encore. */
    public final Cause verifier(long maintenantMs, long position) {
        if (erreur) return Cause.ERREUR_DECODEUR;
        if (pretDepuisMs < 0) return null;
        // For example, armed at 1,000 ms with no image yet, a check at 11,000 ms returns
        // PAS_D_IMAGE.
        if (!premiereImage && maintenantMs - pretDepuisMs >= PREMIERE_IMAGE_MS) return Cause.PAS_D_IMAGE;
        if (position != positionVue) {
            positionVue = position;
            changementDepuisMs = maintenantMs;
            // The seek counts as resumed only once the position reaches the target plus 300: a
            // seek to 60,000 needs 60,300.
            if (sautEnAttente && position >= positionDuSaut + REPART_MS) sautEnAttente = false;
            return null;
        }
        // The first check after arming starts the frozen-position timer.
        if (changementDepuisMs < 0) changementDepuisMs = maintenantMs;
        // For example, a position stuck since 20,000 ms is reported at 26,000 ms.
        if (maintenantMs - changementDepuisMs >= FIGEE_MS)
            return sautEnAttente ? Cause.SAUT_BLOQUE : Cause.POSITION_FIGEE;
        return null;
    }
}
