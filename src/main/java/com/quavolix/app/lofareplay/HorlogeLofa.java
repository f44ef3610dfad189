/*
 * Clock for Lofa replay playback: position and tampon add base to the player's positions after
 * subtracting recalage, and PositionLofa combines them with figeeMs so that a jump in progress
 * shows its target. sauter clamps the target into the window, freezes on it, records the press in
 * SerieSauts and restarts a delayed task on the main looper. That task reopens through rouvrir
 * only once the series is closed, so a burst of presses ends in a single reopen. degeler puts back
 * the -1 sentinel.
 */
package com.quavolix.app.lofareplay;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayerImpl;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quavolix.app.vod.player.Horloge;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import unnamed.DefaultClickAction;
import unnamed.GenreLabelMapper;

/**
 * Horloge du lecteur pendant un replay Lofa : base + position recalée du lecteur.
 * Pendant un saut, la position est figée sur la cible jusqu'à la réouverture.
 */
public final class HorlogeLofa implements Horloge {

    /** Écart tampon − position au-delà duquel le tampon est jugé absurde (voir [Companion.tamponSain]). */
    public static final long RESERVE_ABSURDE_MS = 240_000L;
    public static final Companion Companion = new Companion(null);

    private Function0 ouvertureSansImage = new DefaultClickAction((byte) 19);
    private final Function0 fenetre;
    private final Function1 rouvrir;

    private final Function0 maintenant;
    private final Player player;

    /** Décalage à retirer d'une position du lecteur. */
    private final Function1 recalage;

    /**
     * Volatile; set through setBase and read on every position or tampon call.
     */
    private volatile long base;

    /** Position en cours de saut, ou [-1L] si aucun saut n'est en vol. */
    private volatile long figeeMs = -1L;

    private final SerieSauts serie = new SerieSauts(false, 1, null);
    private final Handler attente = new Handler(Looper.getMainLooper());
    /** Rouvre sur la cible une fois la série d'appuis fermée. */
    private final Runnable ouvrirApresAppuis = new Runnable() {
        @Override
        public void run() {
            // The count is taken before aOuvrir and used in the log line.
            int appuis = HorlogeLofa.this.serie.appuis();
            Long cible = HorlogeLofa.this.serie.aOuvrir(SystemClock.elapsedRealtime());
            if (cible == null) {
                // La série court encore : on réessaie plus tard.
                if (appuis > 0) HorlogeLofa.this.attente.postDelayed(this, 50L /* ms */);
                return;
            }
            JournalReplay.INSTANCE.ligne(SautsGroupes.INSTANCE.ligne(appuis, cible));
            HorlogeLofa.this.rouvrir.invoke(cible);
        }
    };


    public HorlogeLofa(Player player, Function0 fenetre, Function0 maintenant, Function1 recalage, Function1 rouvrir) {
        this.player = player;
        this.fenetre = fenetre;
        this.maintenant = maintenant;
        this.recalage = recalage;
        this.rouvrir = rouvrir;
    }

    public HorlogeLofa(Player player, Function0 fenetre, Function0 maintenant, Function1 recalage, Function1 rouvrir,
            int masque, DefaultConstructorMarker marqueur) {
        // Bit 8 of masque substitutes a default recalage object for the one passed in.
        this(player, fenetre, maintenant, (masque & 8) != 0 ? new GenreLabelMapper((byte) 29) : recalage, rouvrir);
    }

    /** Recalage par défaut : aucun décalage. */
    private static long recalageNul(long positionMs) {
        return 0L;
    }

    public static long recalageParDefaut(long positionMs) {
        return recalageNul(positionMs);
    }

    public static boolean ouvertureSansImageParDefaut() {
        return jamaisSansImage();
    }

    /** Valeur par défaut de [ouvertureSansImage]. */
    private static boolean jamaisSansImage() {
        return false;
    }

    @Override
    public long duree() {
        FenetreLofa w = (FenetreLofa) fenetre.invoke();
        // No window yields 0, which also makes peutSauter false.
        return w == null ? 0L : w.dureeVisibleMs(((Number) maintenant.invoke()).longValue());
    }

    public final void degeler() {
        figeeMs = -1L;
    }

    @Override
    public long position() {
        ExoPlayerImpl p = (ExoPlayerImpl) player;
        // recalage is invoked with the raw player position, and its result is subtracted before
        // PositionLofa combines the value with base and figeeMs.
        return PositionLofa.INSTANCE.position(base, p.getCurrentPosition() - ((Number) recalage.invoke(p.getCurrentPosition())).longValue(), figeeMs);
    }

    /** Pose la position figée pendant la reconstruction du lecteur. */
    public final void figer(long cibleMs) {
        // Negative targets become 0, so a frozen value can never equal the -1 sentinel that means
        // no freeze.
        this.figeeMs = Math.max(0L, cibleMs);
    }

    /** Fige seulement si aucun saut n'est déjà en vol. */
    public final void figerSiLibre(long cibleMs) {
        if (figeeMs < 0L) {
            figer(cibleMs);
        }
    }

    public final long getBase() {
        return base;
    }

    public final void setBase(long base) {
        this.base = base;
    }

    public final Function0 getOuvertureSansImage() {
        return ouvertureSansImage;
    }

    public final void setOuvertureSansImage(Function0 ouvertureSansImage) {
        this.ouvertureSansImage = ouvertureSansImage;
    }

    /**
     * Fige un saut sur la cible ramenée dans la fenêtre, puis reporte la réouverture
     * jusqu'à la fin de la série d'appuis.
     */
    @Override
    public void sauter(long cibleMs) {
        FenetreLofa w = (FenetreLofa) fenetre.invoke();
        // Without a window the press is ignored: no freeze, no series entry and no reopen.
        if (w == null) return;

        // The target is brought into the valid range of the window at the current time before
        // anything uses it.
        cibleMs = w.cibleValideMs(cibleMs, ((Number) maintenant.invoke()).longValue());

        figer(cibleMs);
        long absurde = serie.appui(
            SystemClock.elapsedRealtime(),
            cibleMs,
            (Boolean) ouvertureSansImage.invoke()
        );
        // Cancelling before posting leaves at most one pending task, so each press restarts the
        // wait and quick presses lead to a single pending reopen.
        attente.removeCallbacks(ouvrirApresAppuis);
        attente.postDelayed(ouvrirApresAppuis, absurde);
    }

    @Override
    public boolean peutSauter() {
        return duree() > 0L;
    }

    @Override
    public long tampon() {
        ExoPlayerImpl p = (ExoPlayerImpl) player;
        return PositionLofa.INSTANCE.tampon(base,
                p.getCurrentPosition() - ((Number) this.recalage.invoke(p.getCurrentPosition())).longValue(),
                p.getBufferedPosition() - ((Number) this.recalage.invoke(p.getBufferedPosition())).longValue(),
                this.figeeMs);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }

        private Companion() {
        }

        /** Garde [offsetMs] si [suivantMs] le dépasse de plus de [RESERVE_ABSURDE_MS]. */
        public final long tamponSain(long offsetMs, long suivantMs) {
            // Example: offset 10000 and suivant 300000 differ by 290000 > 240000, so 10000 is
            // kept; with suivant 100000, or a gap of exactly 240000, suivant is returned.
            if (suivantMs - offsetMs > RESERVE_ABSURDE_MS) {
                return offsetMs;
            }
            return suivantMs;
        }
    }
}
