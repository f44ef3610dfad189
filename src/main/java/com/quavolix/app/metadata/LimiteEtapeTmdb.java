/*
 * Time budget for one TMDB step. The constructor reads the start time from the given clock and
 * registers two callbacks with the client, one for encore and one for resteMs. This lets the
 * client ask before each request whether to go on and how long remains. encore and getDepassee
 * leave the decision to RegleEtapeTmdb. close freezes the end time, so later calls to getDepassee
 * measure the step as it finished rather than the current clock.
 */
package com.quavolix.app.metadata;

import com.quavolix.app.maintenance.RegleEtapeTmdb;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Le budget de temps d'une étape TMDB : le client ([TmdbClient.limiter]) ne lance ses requêtes
 * que tant que [encore] est vrai.
 *
 * @param voulue Indique si l'étape doit encore s'exécuter.
 * @param maxMs  Le budget en millisecondes imparti à l'étape.
 * @param horlogeMs L'horloge, en millisecondes.
 */
public final class LimiteEtapeTmdb implements AutoCloseable {

    private final Function0 voulue;
    private final Function0 horlogeMs;
    private final long maxMs;
    private final long debutMs;

    /**
     * Null until close; once set, getDepassee uses it instead of the clock.
     */
    private volatile Long finMs;

    public LimiteEtapeTmdb(final TmdbClient client, final Function0 voulue, final long maxMs,
                           final Function0 horlogeMs) {
        this.voulue = voulue;
        this.maxMs = maxMs;
        this.horlogeMs = horlogeMs;
        // The start is read before the callbacks are handed to the client, so they can never run
        // against an unset start.
        this.debutMs = ((Number) horlogeMs.invoke()).longValue();
        client.limiter(new EncoreReference(this), new ResteMsReference(this));
    }

    /** Horloge par défaut : le temps monotone du système, en millisecondes. */
    public static long maintenantMs() {
        return System.nanoTime() / 1000000L;
    }

    /**
     * @return vrai si l'étape peut continuer, selon [RegleEtapeTmdb.continuer].
     */
    public final boolean encore() {
        return RegleEtapeTmdb.INSTANCE.continuer((Boolean) voulue.invoke(), debutMs,
                ((Number) horlogeMs.invoke()).longValue(), maxMs);
    }

    /** @return vrai si le budget est dépassé, mesuré jusqu'à [close] si elle a eu lieu. */
    public final boolean getDepassee() {
        Long fin = finMs;
        return RegleEtapeTmdb.INSTANCE.depassee(debutMs,
                fin != null ? fin.longValue() : ((Number) horlogeMs.invoke()).longValue(), maxMs);
    }

    /** @return le temps restant du budget en millisecondes, 0 s'il est épuisé. */
    public final long resteMs() {
        // The elapsed time is taken from the budget and a negative result is clamped to 0, e.g.
        // maxMs 20000, start 1000 and now 25000 give -4000, returned as 0.
        long reste = maxMs - (((Number) horlogeMs.invoke()).longValue() - debutMs);
        if (reste < 0L) {
            return 0L;
        }
        return reste;
    }

    /** Fige l'heure de fin, une seule fois. */
    @Override
    public void close() {
        if (finMs == null) {
            // Only the first close records a time; later calls leave the frozen end unchanged.
            finMs = (Long) horlogeMs.invoke();
        }
    }

    /** Valeurs par défaut : budget de 20 s (bit 4) et horloge du système (bit 8). */
    public LimiteEtapeTmdb(final TmdbClient client, final Function0 voulue, final long maxMs,
                           final Function0 horlogeMs, final int defauts, final DefaultConstructorMarker marqueur) {
        // Bit 4 of defauts replaces maxMs with 20000 and bit 8 replaces the clock with
        // maintenantMs, whatever values were passed, e.g. defauts 12 applies both.
        this(client, voulue, (defauts & 4) != 0 ? 20000L : maxMs,
                (defauts & 8) != 0 ? LimiteEtapeTmdb::maintenantMs : horlogeMs);
    }
}
