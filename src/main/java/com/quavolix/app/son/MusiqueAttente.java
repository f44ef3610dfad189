/*
 * Plays a looping raw resource as background music while at least one named screen asks for it.
 * `demarrer` and `arreter` record screens in a `RegleMusiqueAttente`; the first screen leads to
 * `preparer`, which takes audio focus and prepares a `MediaPlayer` asynchronously, then
 * `pretALire` starts it with a fade-in. Fades run through the `pas` Runnable, reposted every
 * PAS_MS on the main Handler and sharing the static state (`lecteur`, `fondu`, `volume`,
 * `debutFonduMs`). When the last screen leaves, a fade-out ends in `libererLecteur`, which
 * releases the player and returns focus; `pause`, focus loss and `couperPourVideo` reach the same
 * release or pause paths.
 */
package com.quavolix.app.son;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quavolix.app.R;
import com.quavolix.app.messages.Erreurs;

import unnamed.EqualsUtil;

/**
 * La musique d'attente, jouée en fond tant qu'au moins un écran la demande.
 *
 * Elle monte doucement quand elle démarre et redescend doucement quand le dernier écran
 * s'en va ; le volume est réglé à la main, pas à pas, par des `Runnable` postés sur le
 * fil principal.
 */
public final class MusiqueAttente {

    /**
     * These screen keys are only ever compared as set members, so any other string passed to
     * `demarrer` and `arreter` behaves the same way.
     */
    public static final String GUIDE = "guide";
    public static final String ARMOIRES = "armoires";
    public static final String MENAGE = "menage";

    public static final MusiqueAttente INSTANCE = new MusiqueAttente();

    /**
     * The application context saved by the last `demarrer` or `reprendre`. While it is null,
     * `audio()` returns null and `preparer` does nothing.
     */
    private static Context appli;
    /**
     * A single listener object, so the pre-API-26 `abandonAudioFocus` call receives the same
     * instance that was registered.
     */
    private static final AudioManager.OnAudioFocusChangeListener ecouteFocus = focus -> traiterFocus(focus);

    // Ce qu'on a obtenu du système : une AudioFocusRequest dès l'API 26, l'écouteur avant.
    private static Object demandeFocus;

    private static final RegleMusiqueAttente regle = new RegleMusiqueAttente();

    private static MediaPlayer lecteur;
    /**
     * Set once the current `lecteur` has finished `prepareAsync`. `start` and `pause` are only
     * called on a player for which this is true.
     */
    private static boolean pret;
    private static boolean enPause;
    /**
     * The level last applied by a fade, between 0 and VOLUME. `monter` reads it to resume a
     * fade-in from where the sound already is.
     */
    private static float volume;

    public enum Fondu {AUCUN, MONTEE, DESCENTE}

    /**
     * Tells the `pas` Runnable which curve to follow. `debutFonduMs` is that fade's
     * elapsedRealtime origin, and `departDescente` is the level the fade-out starts from.
     */
    private static Fondu fondu = Fondu.AUCUN;
    private static long debutFonduMs;
    private static float departDescente;
    /**
     * Fade steps and focus-loss handling are posted here, so they run on the main thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    // Un pas du fondu, relancé toutes les PAS_MS tant qu'un fondu est en cours.
    private static final Runnable pas = new Runnable() {

        @Override
        public void run() {
            MediaPlayer attente = lecteur;
            if (attente == null) return;
            // Measured with `elapsedRealtime`, so changes to the wall clock cannot make the curve
            // jump.
            long t = SystemClock.elapsedRealtime() - debutFonduMs;
            switch (fondu) {
                case MONTEE: {
                    volume = RegleMusiqueAttente.Companion.montee(t);
                    // At t = 1500 the volume is 0.01. From t = 3000 on it stays at VOLUME (0.02)
                    // and the fade ends after this step.
                    if (t >= RegleMusiqueAttente.MONTEE_MS) fondu = Fondu.AUCUN;
                    break;
                }
                case DESCENTE: {
                    volume = RegleMusiqueAttente.Companion.descente(departDescente, t);
                    // Once DESCENTE_MS has passed, the player is released instead of being set to
                    // zero. The return then skips `setVolume` on the released player.
                    if (t >= RegleMusiqueAttente.DESCENTE_MS) {
                        INSTANCE.libererLecteur();
                        return;
                    }
                    break;
                }
                case AUCUN:
                    return;
            }
            try {
                attente.setVolume(volume, volume);
            } catch (Throwable throwable) {
                Erreurs.INSTANCE.noter("son", "régler le volume de la musique", throwable);
            }
            // The step reposts itself only while a fade is active. After the last fade-in step
            // `fondu` is AUCUN, and the loop stops.
            if (fondu != Fondu.AUCUN) main.postDelayed(pas, RegleMusiqueAttente.PAS_MS);
        }
    };

    private MusiqueAttente() {
    }

    private static AudioManager audio() {
        Object service = null;
        if (appli != null) {
            service = appli.getSystemService(Context.AUDIO_SERVICE);
        }
        return service instanceof AudioManager ? (AudioManager) service : null;
    }

    /**
     * With no player yet, `preparer` creates one and `pretALire` will start it. A player still
     * preparing is left alone for the same reason. A prepared player, for example after a pause or
     * during a fade-out, must get focus again before it restarts with a fresh fade-in.
     */
    private static void lancer() {
        MediaPlayer attente = lecteur;
        if (attente == null) {
            preparer();
        } else {
            if (!pret) return;

            // Without focus the player is dropped entirely, and a later call has to build a new
            // one.
            if (!demanderFocus()) {
                libererLecteur();
                return;
            }
            try {
                if (!attente.isPlaying()) attente.start();
            } catch (Throwable throwable) {
                Erreurs.INSTANCE.noter("son", "relancer la musique", throwable);
            }
            monter();
        }
    }

    /**
     * Le fondu qui monte vers le niveau juste.
     */
    private static void monter() {
        main.removeCallbacks(pas);
        fondu = Fondu.MONTEE;
        // Si on remonte depuis le milieu d'une descente, on démarre déjà là où on en est,
        // au lieu de casser le son vers le bas pour le repartir.
        debutFonduMs = SystemClock.elapsedRealtime() - (long) (volume / RegleMusiqueAttente.VOLUME * (float) RegleMusiqueAttente.MONTEE_MS);
        main.post(pas);
    }

    private static boolean demanderFocus() {
        AudioManager am;
        // A stored request or listener means focus is already held, so it is not requested twice.
        if (demandeFocus != null) return true;
        am = audio();
        if (am == null) return false;
        int apiSdk = Build.VERSION.SDK_INT;
        if (apiSdk >= Build.VERSION_CODES.O) {
            // Asks for transient focus that lets the current holder keep playing at a lowered
            // level. Focus changes are delivered on the main handler.
            AudioFocusRequest demande = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                    .build()
                    )
                    .setOnAudioFocusChangeListener(ecouteFocus, main)
                    .build();

            int intValue;
            try {
                intValue = am.requestAudioFocus(demande);
            } catch (Throwable throwable) {
                Erreurs.INSTANCE.noter("son", "demander le son au système", throwable);
                intValue = 0;
            }
            // 1 is AUDIOFOCUS_REQUEST_GRANTED. Any other answer, or an exception, stores nothing,
            // so `rendreFocus` has nothing to give back.
            if (intValue == 1) {
                demandeFocus = demande;
            }
            return intValue == 1;
        } else {
            int intValue2;
            try {
                intValue2 = am.requestAudioFocus(
                        ecouteFocus, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                );
            } catch (Throwable throwable) {
                Erreurs.INSTANCE.noter("son", "demander le son au système", throwable);
                intValue2 = 0;
            }
            if (intValue2 == 1) {
                // Before API 26 the listener itself marks that focus is held, and `rendreFocus`
                // abandons focus through it.
                demandeFocus = ecouteFocus;
            }
            return intValue2 == 1;
        }
    }

    /**
     * Only permanent or transient losses matter, and both release the player instead of pausing
     * it. Other focus changes are ignored. The screens stay recorded, so `reprendre` will rebuild
     * the player if any remain.
     */
    private static void traiterFocus(int focus) {
        if (focus == AudioManager.AUDIOFOCUS_LOSS
                || focus == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // Le son est pris par un autre : on libère le lecteur, sur le fil principal.
            main.post(() -> INSTANCE.libererLecteur());
        }
    }

    /**
     * Rend le son au système, si on l'avait obtenu.
     */
    private static void rendreFocus() {
        Object focus = demandeFocus;
        if (focus != null) {
            // Cleared before the system call, so a failing abandon still leaves the state marked
            // as not holding focus.
            demandeFocus = null;
            AudioManager am = audio();
            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (focus instanceof AudioFocusRequest)) {
                    try {
                        am.abandonAudioFocusRequest((AudioFocusRequest) focus);
                    } catch (Throwable throwable) {
                        Erreurs.INSTANCE.noter("son", "rendre le son au système", throwable);
                    }
                } else {
                    try {
                        am.abandonAudioFocus(ecouteFocus);
                    } catch (Throwable throwable) {
                        Erreurs.INSTANCE.noter("son", "rendre le son au système", throwable);
                    }
                }
            }
        }
    }

    /**
     * Arrête tout fondu, libère le lecteur et rend le son au système.
     */
    private static void libererLecteur() {
        // The pending step is removed and `lecteur` is nulled before `release`. A step or error
        // callback that fires later then finds no current player and does nothing.
        main.removeCallbacks(pas);
        fondu = Fondu.AUCUN;
        MediaPlayer attente = lecteur;
        lecteur = null;
        pret = false;
        volume = 0f;
        if (attente != null) {
            try {
                attente.release();
            } catch (Throwable throwable) {
                Erreurs.INSTANCE.noter("son", "libérer le lecteur de la musique", throwable);
            }
        }
        rendreFocus();
    }


    private static void preparer() {
        Context contexte;
        contexte = appli;
        // Focus is taken before any player exists. Without a context or without focus, nothing is
        // created and `lecteur` stays null.
        if (contexte == null || !demanderFocus()) {
            return;
        }

        MediaPlayer attente = new MediaPlayer();
        lecteur = attente;
        pret = false;
        volume = 0f;

        Throwable throwable = null;
        try {
            attente.setAudioAttributes(
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
            );

            AssetFileDescriptor fd = contexte.getResources().openRawResourceFd(R.raw.zapeo_attente);
            if (fd == null) throw new IllegalStateException("fichier");
            // The descriptor is closed by try-with-resources as soon as `setDataSource` returns,
            // since the player only reads it during that call.
            try (AssetFileDescriptor fichier = fd) {
                attente.setDataSource(fichier.getFileDescriptor(), fichier.getStartOffset(), fichier.getLength());
            }
            attente.setLooping(true);
            // The player starts silent, and the fade in `monter` raises the level from there.
            attente.setVolume(0f, 0f);
            attente.setOnPreparedListener(joueur -> pretALire(joueur));
            attente.setOnErrorListener((joueur, quoi, extra) -> {
                // Errors from a player that has already been replaced or released are ignored, so
                // they cannot tear down the current one.
                if (joueur == lecteur) {
                    Erreurs.INSTANCE.noter("son", "lire la musique d'attente", new IllegalStateException("lecteur"));
                    libererLecteur();
                }
                return true; // erreur traitée ici : OnCompletion ne sera pas appelé
            });
            // Returns at once. Playback begins only when `pretALire` is called on completion.
            attente.prepareAsync();
        } catch (Throwable erreur) {
            throwable = erreur;
        }

        if (throwable != null) {
            Erreurs.INSTANCE.noter("son", "préparer la musique d'attente", throwable);
        }
        if (throwable != null) {
            // Any setup failure releases the half-built player and returns the focus taken above.
            libererLecteur();
        }
    }

    /**
     * Le lecteur est prêt : on joue, si un écran l'attend encore.
     */
    private static void pretALire(MediaPlayer joueur) {
        // A callback from a player that has since been released or replaced is ignored.
        if (joueur == lecteur) {
            // Marked ready even if playback does not start now, so a later `lancer` can start this
            // same player directly.
            pret = true;
            // Ne démarrer que si l'appli n'est pas en pause et qu'un écran la demande encore.
            if (!enPause && regle.unEcranAffiche()) {
                // Focus may have been returned by a pause during preparation.
                if (!demanderFocus()) {
                    libererLecteur();
                    return;
                }
                try {
                    joueur.start();
                } catch (Throwable throwable) {
                    Erreurs.INSTANCE.noter("son", "démarrer la musique", throwable);
                }
                monter();
            }
        }
    }

    public static void arreter(String ecran) {
        // `getClass()` throws NullPointerException for a null screen name.
        ecran.getClass();
        // Only the last screen leaving starts the fade-out. Removing an unknown screen, or one
        // that is not the last, changes nothing audible.
        if (regle.fermer(ecran)) {
            descendre();
        }
    }


    /**
     * Coupe net, sans fondu, pour laisser le son à une vidéo. Peut être appelée depuis
     * n'importe quel fil : le travail se fait sur le fil principal.
     */
    public void couperPourVideo() {
        // Already on the main thread, the cut happens immediately. Otherwise it is posted, so all
        // state changes stay on one thread.
        if (EqualsUtil.areEqual(Looper.myLooper(), Looper.getMainLooper())) {
            couperMaintenant();
        } else {
            main.post(() -> INSTANCE.couperMaintenant());
        }
    }

    private void couperMaintenant() {
        // The screens are forgotten as well, so `reprendre` will not bring the music back until a
        // screen calls `demarrer` again.
        regle.vider();
        libererLecteur();
    }

    /**
     * Le dernier écran repart : on GLISSE vers le zero, et c'est seulement là que le lecteur s'en va.
     */
    private static void descendre() {
        if (lecteur == null) return;
        if (!pret || enPause) {
            // pas encore en route, ou couchée : rien à baisser, rien qui chante
            libererLecteur();
            return;
        }
        main.removeCallbacks(pas);
        fondu = Fondu.DESCENTE;
        // The fade-out starts from the current level, even during a fade-in. For example, from
        // 0.01 it goes down to 0 over 800 ms.
        departDescente = volume;
        debutFonduMs = SystemClock.elapsedRealtime();
        main.post(pas);
    }

    /**
     * Un écran demande la musique : on la lance s'il est le premier, ou si elle était en train de descendre.
     */
    public static void demarrer(Context ctx, String ecran) {
        ctx.getClass();
        ecran.getClass();
        appli = ctx.getApplicationContext();
        // The screen is recorded before the pause check, so a screen opened during a pause is
        // counted when `reprendre` comes.
        boolean estOuvert = regle.ouvrir(ecran);
        if (enPause) return;
        // A screen that is not the first relaunches the music only to cancel a fade-out in
        // progress. `monter` then continues upward from the current volume.
        if (estOuvert || fondu == Fondu.DESCENTE) lancer();
    }

    /**
     * Sort de la pause : on relance, si un écran est encore là pour l'entendre.
     */
    public static void reprendre(Context contexte) {
        contexte.getClass();
        appli = contexte.getApplicationContext();
        enPause = false;
        // With no screen left, resuming leaves the music off.
        if (regle.unEcranAffiche()) lancer();
    }

    /**
     * Met la musique en pause et rend le son au système.
     */
    public static void pause() {
        enPause = true;
        if (fondu == Fondu.DESCENTE) {
            // une coupure en pleine descente : on n'ira pas baisser ce qui ne chantera plus
            libererLecteur();
            return;
        }
        MediaPlayer attente = lecteur;
        if (attente == null) return;
        // Stops a fade-in where it is. `volume` keeps its value, so the fade-in after `reprendre`
        // continues from that level.
        main.removeCallbacks(pas);
        fondu = Fondu.AUCUN;
        if (pret) {
            try {
                if (attente.isPlaying()) attente.pause();
            } catch (Throwable throwable) {
                Erreurs.INSTANCE.noter("son", "mettre la musique en pause", throwable);
            }
        }
        // The paused player is kept and only focus is returned. `reprendre` asks for focus again
        // through `lancer`.
        rendreFocus();
    }

    /**
     * Oublie tous les écrans et libère le lecteur.
     */
    public static void liberer() {
        // Clearing the screens first means nothing restarts on `reprendre` until a new `demarrer`.
        regle.vider();
        libererLecteur();
    }
}
