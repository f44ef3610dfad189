/*
 * Bundles what a buffering session needs: the starting URL, time offsets, a state object, and
 * callbacks for URLs, logging, player activity, the relative clock, tracing and the player's
 * reserve. Nothing changes after construction. The long constructor fills omitted trailing
 * arguments according to bits of masque.
 */
package com.quavolix.app.lofareplay;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class ContexteTampon {

    private final String urlInitiale;

    private final long decalageInitialMs;

    private final Long finRelativeMs;

    private final Function1 urlPour;

    private final Function1 journal;

    private final Function0 lecteurActif;

    /**
     * Null when omitted, so callers must check it before invoking it.
     */
    private final Function0 maintenantRelatifMs;

    private final Function1 trace;

    /**
     * When omitted, each context gets a fresh EtatTampon, so two contexts share state only if the
     * caller passes the same instance.
     */
    private final EtatTampon etat;

    private final long sautInitialMs;

    private final Function0 reserveLecteurMs;

    // Valeurs par défaut : pas d'horloge relative, trace muette, état neuf,
    // pas de saut initial, réserve du lecteur nulle.
    public ContexteTampon(String urlInitiale, long decalageInitialMs, Long finRelativeMs, Function1 urlPour,
            Function1 journal, Function0 lecteurActif, Function0 maintenantRelatifMs, Function1 trace,
            EtatTampon etat, long sautInitialMs, Function0 reserveLecteurMs, int masque,
            DefaultConstructorMarker marqueur) {
        // Bits 0x40 to 0x400 cover the seventh to the eleventh arguments in order; the first six
        // must always be given.
        this(urlInitiale, decalageInitialMs, finRelativeMs, urlPour, journal, lecteurActif,
                (masque & 0x40) != 0 ? null : maintenantRelatifMs,
                (masque & 0x80) != 0 ? (Function1<String, Unit>) ContexteTampon::traceMuette : trace,
                (masque & 0x100) != 0 ? new EtatTampon() : etat,
                (masque & 0x200) != 0 ? 0L : sautInitialMs,
                (masque & 0x400) != 0 ? (Function0<Long>) ContexteTampon::reserveNulle : reserveLecteurMs);
    }

    private static final Unit _init_$lambda$0(String s) {
        return Unit.INSTANCE;
    }

    private static final long _init_$lambda$1() {
        return 0L;
    }

    /**
     * Default for reserveLecteurMs: always 0 ms, whatever the player holds.
     */
    public static long reserveNulle() {
        return _init_$lambda$1();
    }

    /**
     * Default trace: the message is discarded.
     */
    public static Unit traceMuette(String s) {
        return _init_$lambda$0(s);
    }

    public final long getDecalageInitialMs() {
        return decalageInitialMs;
    }

    public final EtatTampon getEtat() {
        return etat;
    }

    public final Long getFinRelativeMs() {
        return finRelativeMs;
    }

    public final Function1<String, Unit> getJournal() {
        return journal;
    }

    public final Function0<Boolean> getLecteurActif() {
        return lecteurActif;
    }

    public final Function0<Long> getMaintenantRelatifMs() {
        return maintenantRelatifMs;
    }

    public final Function0<Long> getReserveLecteurMs() {
        return reserveLecteurMs;
    }

    public final long getSautInitialMs() {
        return sautInitialMs;
    }

    public final Function1<String, Unit> getTrace() {
        return trace;
    }

    public final String getUrlInitiale() {
        return urlInitiale;
    }

    public final Function1<Long, String> getUrlPour() {
        return urlPour;
    }

    public ContexteTampon(String urlInitiale, long decalageInitialMs, Long finRelativeMs, Function1 urlPour,
            Function1 journal, Function0 lecteurActif, Function0 maintenantRelatifMs, Function1 trace,
            EtatTampon etat, long sautInitialMs, Function0 reserveLecteurMs) {
        this.urlInitiale = urlInitiale;
        this.decalageInitialMs = decalageInitialMs;
        this.finRelativeMs = finRelativeMs;
        this.urlPour = urlPour;
        this.journal = journal;
        this.lecteurActif = lecteurActif;
        this.maintenantRelatifMs = maintenantRelatifMs;
        this.trace = trace;
        this.etat = etat;
        this.sautInitialMs = sautInitialMs;
        this.reserveLecteurMs = reserveLecteurMs;
    }
}
