/*
 * Classifies HTTP status codes as refusals and decides what follows one: stop, or a single retry
 * after a computed wait. retryAfterMs turns a Retry-After header into a delay. suite then combines
 * the refusal flag, the elapsed time, the attempts made and that delay into a Suite. The result is
 * either the shared Arreter instance or an UnEssai carrying its wait.
 */
package com.quavolix.app.surveillance;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;

import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.NumberParser;
import unnamed.SetOps;
import unnamed.StringUtils;

/**
 * Les codes HTTP de refus et la règle de relance qui s'y applique : au plus
 * une relance, en tenant compte de l'en-tête Retry-After, puis l'arrêt.
 */
public final class RegleRefus {

    public static final RegleRefus INSTANCE = new RegleRefus();

    private RegleRefus() {
    }

    public static final long ATTENTE_MS = 15_000L;

    public static final long FENETRE_MS = 30_000L;

    public static final long RETRY_AFTER_MAX_MS = 120_000L;

    private static final Set<Integer> CODES = SetOps.setOf(new Integer[]{
            403, 429, 456, 458, 503, 509});

    public static final boolean estRefus(Integer code) {
        return code != null && CODES.contains(code);
    }

    public static final Set<Integer> getCODES() {
        return CODES;
    }

    /** Délai demandé par un en-tête Retry-After (secondes ou date HTTP), ou null. */
    public static final Long retryAfterMs(String entete, long maintenantMs) {
        Long attente = null;
        String texte;
        if (entete != null) {
            texte = StringUtils.trim(entete).toString();
        } else {
            texte = null;
        }
        if (texte == null) {
            texte = "";
        }
        // A null, empty or blank header gives null rather than zero.
        if (texte.length() == 0) {
            return null;
        }
        // A plain number is read as seconds, so "120" gives 120000; a negative number gives null
        // and is not tried as a date.
        Number secondes = NumberParser.toLongOrNull(10, texte);
        if (secondes != null) {
            long valeur = secondes.longValue();
            if (valeur < 0L) {
                return null;
            }
            return valeur * 1000L;
        }
        try {
            // Otherwise the header is read as an RFC 1123 date in English; a date already past
            // gives 0, and one that cannot be parsed leaves the result null.
            attente = Math.max(0L,
                    ZonedDateTime.parse(texte, DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.ENGLISH)).toInstant()
                    .toEpochMilli() - maintenantMs);
        } catch (Exception e) {
            // date illisible : aucun délai
        }
        return attente;
    }

    public static final Suite suite(boolean refus, Long ecouleMs, int essais, Long retryAfterMs) {
        if (!refus) {
            return Suite.Arreter.INSTANCE;
        }
        // A retry is considered only when the elapsed time is known and at most 30 s; a null or
        // longer elapsed time stops.
        if (ecouleMs != null && ecouleMs <= FENETRE_MS) {
            if (essais >= 1) {
                return Suite.Arreter.INSTANCE;
            }
            if (retryAfterMs != null && retryAfterMs > RETRY_AFTER_MAX_MS) {
                return Suite.Arreter.INSTANCE;
            }
            // The wait is never under 15 s: a Retry-After of 20000 gives 20000, one of 5000 or
            // none gives 15000.
            return new Suite.UnEssai(Math.max(ATTENTE_MS, retryAfterMs != null ? retryAfterMs.longValue() : 0L));
        }
        return Suite.Arreter.INSTANCE;
    }

    public abstract static class Suite {
        /**
         * Only the subclasses nested here can reach the private constructor, and they pass null
         * through this overload.
         */
        public Suite(DefaultConstructorMarker marqueur) {
            this();
        }

        private Suite() {
        }

        public static final class Arreter extends Suite {
            public static final Suite.Arreter INSTANCE = new Suite.Arreter();

            private Arreter() {
                super(null);
            }
        }

        public static final class UnEssai extends Suite {
            private final long attenteMs;

            public UnEssai(long attenteMs) {
                super(null);
                this.attenteMs = attenteMs;
            }

            public final long getAttenteMs() {
                return attenteMs;
            }
        }
    }
}
