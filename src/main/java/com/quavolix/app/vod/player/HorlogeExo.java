/*
 * Answers each Horloge query from whatever player the lecteur supplier returns at that moment, so
 * a player swapped between calls is picked up without rebuilding the clock. A seek first runs
 * surSaut and only then calls seekTo.
 */
package com.quavolix.app.vod.player;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ExoPlayerImpl;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Unit;

/**
 * L'horloge adossée à une lecture réelle (Exo).
 *
 * <p>Le lecteur courant est demandé à chaque appel.
 */
public final class HorlogeExo implements Horloge {
    private final Function0 lecteur;
    private final Function0 surSaut;

    /**
     * Valeurs par défaut : sans {@code surSaut} (bit 2 du masque), rien n'est prévenu des sauts.
     */
    public HorlogeExo(Function0 lecteur, Function0 surSaut, int masque,
                      DefaultConstructorMarker defaultArgsMarker) {
        // When bit 2 of masque is set, the surSaut passed in is ignored and replaced by a no-op
        // that returns Unit.INSTANCE.
        this(lecteur, (masque & 2) != 0 ? () -> doNothing() : surSaut);
    }

    /**
     * @param surSaut prévenu d'un saut avant qu'il n'ait lieu.
     */
    public HorlogeExo(Function0 lecteur, Function0 surSaut) {
        lecteur.getClass();
        surSaut.getClass();
        this.lecteur = lecteur;
        this.surSaut = surSaut;
    }

    @Override
    public long duree() {
        return ((ExoPlayerImpl) getPlayer()).getDuration();
    }

    @Override
    public long position() {
        return ((ExoPlayerImpl) getPlayer()).getCurrentPosition();
    }

    @Override
    public long tampon() {
        return ((ExoPlayerImpl) getPlayer()).getBufferedPosition();
    }

    @Override
    public boolean peutSauter() {
        // Refuses seeking when the duration is zero or negative, even if the player reports the
        // stream as seekable.
        return ((ExoPlayerImpl) getPlayer()).isCurrentMediaItemSeekable()
                && ((ExoPlayerImpl) getPlayer()).getDuration() > 0L;
    }

    @Override
    public void sauter(long instant) {
        // The listener runs before seekTo, so it still sees the position from before the jump.
        surSaut.invoke();
        ((ExoPlayerImpl) getPlayer()).seekTo(instant);
    }

    private ExoPlayer getPlayer() {
        // Asks the supplier again on every call; callers cast the result to ExoPlayerImpl.
        return (ExoPlayer) this.lecteur.invoke();
    }

    private static Unit doNothing() {
        return Unit.INSTANCE;
    }
}
