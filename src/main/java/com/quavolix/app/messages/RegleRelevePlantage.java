/*
 * Text and timing rules for a crash report: which version to name, the context line, and whether
 * two timestamps belong to the same crash.
 */
package com.quavolix.app.messages;

/**
 * LA RÈGLE « RELEVÉ DE PLANTAGE » — les chiffres et les mots, sans Android.
 */
public final class RegleRelevePlantage {

    public static final RegleRelevePlantage INSTANCE = new RegleRelevePlantage();

    private RegleRelevePlantage() {
    }

    /** Écart sous lequel deux heures désignent le même plantage. */
    public static final long ECART_MS = 15_000L;

    /**
     * La version notée, ou la mention de la mise à jour si le plantage l'a précédée.
     */
    public final String version(long plantageMs, long majMs, String notee, String nomMaj) {
        // A majMs of 0 or less means no update is known, so the noted version is kept. A crash at
        // 1 000 with an update at 5 000 names the pre-update version instead.
        return (majMs > 0 && plantageMs < majMs)
                ? "version d'avant la mise à jour du " + nomMaj
                : notee;
    }

    /**
     * @param native_ la mémoire native, en Mo
     */
    public final String contexte(String version, long native_, String ouCetait) {
        // A null location is shown as "inconnues" rather than the word null.
        String ou = ouCetait != null ? ouCetait : "inconnues";
        return "Version au plantage : " + version + " · mémoire native " + native_
                + " Mo · page et action en cours : " + ou;
    }

    /**
     * Vrai si les deux heures, la première connue, sont à moins de [ECART_MS] l'une de l'autre.
     */
    public final boolean memePlantage(long aLInstant, long suivant) {
        // A first time of 0 or less always gives false. Otherwise the gap is compared in either
        // direction: 10 000 and 24 999 match, but 10 000 and 25 000 do not.
        return aLInstant > 0 && Math.abs(aLInstant - suivant) < ECART_MS;
    }
}
