/*
 * Wraps the shared cadence module and the controls journal for the moteur 2 player so that neither
 * can break playback. The constructor tries to open the journal and to build CadenceCommune, and
 * each failure is logged through Erreurs and leaves its field null. Every later call runs only
 * when its object exists, and any Throwable is turned into a Failure that is logged under
 * "moteur2" and swallowed. Callers therefore get null or nothing instead of an exception.
 * avantOuverture is the one call that is not guarded this way.
 */
package com.quavolix.app.moteur2;

import android.content.Context;

import androidx.media3.exoplayer.ExoPlayer;

import com.quavolix.app.lecturecommune.cadence.CadenceCommune;
import com.quavolix.app.lecturecommune.controles.JournalControles;
import com.quavolix.app.messages.Erreurs;
import com.quavolix.app.moteur.ControlesLofa;

import java.util.Objects;

import unnamed.CadenceCallback;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import unnamed.Failure;
import unnamed.MeasureFunction;
import unnamed.Result;
import kotlin.Unit;

/** Branche le module de cadence commun sur le lecteur du moteur 2. */
public final class CadenceMoteur2 {
    private final JournalControles journal;
    private final CadenceCommune cadence;

    public CadenceMoteur2(Context context,
                          ExoPlayer lecteur,
                          Function0 estEnDirect) {
        Object resultatJournal;
        try {
            resultatJournal = ControlesLofa.INSTANCE.journal(context.getApplicationContext());
        } catch (Throwable e) {
            resultatJournal = new Failure(e);
        }
        Throwable erreurJournal = Result.exceptionOrNull(resultatJournal);
        if (erreurJournal != null) {
            Erreurs.INSTANCE.noter("moteur2", "ouvrir le journal des contr\u00f4les", erreurJournal);
        }
        // A Failure becomes null here, so journal holds either a working journal or null, never
        // the wrapper.
        journal = (JournalControles) (resultatJournal instanceof Failure ? null : resultatJournal);
        Object resultatCadence;
        try {
            // Any throw from this constructor, including the requireNonNull on the application
            // context, is caught below; the callback receives this instance while it is still
            // being built.
            resultatCadence = new CadenceCommune(
                    Objects.requireNonNull(context.getApplicationContext()), lecteur,
                    estEnDirect,
                    (Function1) new CadenceCallback(this, (byte) 13),
                    new MeasureFunction((byte) 22),
                    new MeasureFunction((byte) 23)
            );
        } catch (Throwable e) {
            resultatCadence = new Failure(e);
        }
        Throwable erreurCadence = Result.exceptionOrNull(resultatCadence);
        if (erreurCadence != null) {
            Erreurs.INSTANCE.noter("moteur2", "brancher le module cadence", erreurCadence);
        }
        cadence = (CadenceCommune) (resultatCadence instanceof Failure ? null : resultatCadence);
    }

    /**
     * Always false, because estPrioritaire returns a constant; accesEstSuspendu below behaves the
     * same way.
     */
    public static boolean accesEstPrioritaire() {
        return estPrioritaire();
    }

    public static boolean accesEstSuspendu() {
        return estSuspendu();
    }

    /**
     * Static entry point that reaches the private alerter of the given instance.
     */
    public static Unit accesAlerterDepuis(CadenceMoteur2 moteur, String message) {
        return alerterDepuis(moteur, message);
    }

    private static final Unit alerterDepuis(CadenceMoteur2 moteur, String message) {
        // A null message throws NullPointerException here, before alerter's catch can absorb it.
        message.getClass();
        moteur.alerter(message);
        return Unit.INSTANCE;
    }

    private static final boolean estPrioritaire() {
        return false;
    }

    private static final boolean estSuspendu() {
        return false;
    }

    /**
     * Writes the message to the journal under the "L5" tag. With no journal the call does nothing,
     * and null is not a Failure, so nothing is logged.
     */
    private final void alerter(String message) {
        Object resultat;
        try {
            JournalControles local = this.journal;
            if (local != null) {
                local.alerte("L5", message);
                resultat = Unit.INSTANCE;
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("moteur2", "\u00e9crire une alerte de cadence", erreur);
        }
    }

    /**
     * This guard pattern is shared by the methods below: with no cadence module the result is
     * null, which exceptionOrNull ignores, so only real throws reach Erreurs.
     */
    public final void controler(long positionMs, boolean surEcran) {
        Object resultat;
        try {
            CadenceCommune local = this.cadence;
            if (local != null) {
                local.controler(positionMs, surEcran);
                resultat = Unit.INSTANCE;
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("moteur2", "cadence : contr\u00f4le", erreur);
        }
    }

    public final void premiereImage() {
        Object resultat;
        try {
            CadenceCommune local = this.cadence;
            if (local != null) {
                local.premiereImage();
                resultat = Unit.INSTANCE;
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("moteur2", "cadence : premi\u00e8re image", erreur);
        }
    }

    public final void nouvelleChaine(String source, long positionMs) {
        Object resultat;
        try {
            CadenceCommune local = this.cadence;
            if (local != null) {
                local.nouvelleChaine(source, positionMs);
                resultat = Unit.INSTANCE;
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("moteur2", "cadence : nouvelle cha\u00eene", erreur);
        }
    }

    /** Sans module de cadence, l'action s'exécute directement. */
    public final void avantOuverture(Function0 applique) {
        // There is no try/catch here, so any throw from applique or from the module's
        // avantOuverture reaches the caller.
        CadenceCommune local = cadence;
        if (local == null) { applique.invoke(); return; }
        local.avantOuverture(applique);
    }

    public final String bilan() {
        Object resultat;
        try {
            CadenceCommune local = this.cadence;
            if (local != null) {
                String texte = local.texteCadence();
                String annonce = local.ligneAnnonce();
                // Example: texte "A" with annonce "B" gives "cadence A · B", and a null annonce
                // gives just "cadence A".
                resultat = "cadence " + texte + (annonce != null ? " · " + annonce : "");
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("moteur2", "cadence : bilan", erreur);
        }
        // Returns null both when there is no module and when building the text threw.
        return (String) (resultat instanceof Failure ? null : resultat);
    }

    public final Float hzEcran() {
        Object resultat;
        try {
            CadenceCommune local = this.cadence;
            if (local != null) {
                resultat = local.hzEcran();
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("moteur2", "cadence : fr\u00e9quence de l'\u00e9cran", erreur);
        }
        // Null when the module is absent or when the call threw.
        return (Float) (resultat instanceof Failure ? null : resultat);
    }

    /**
     * Releases the module in two steps, rendre then liberer, each in its own try, so a failure in
     * rendre is logged and liberer still runs.
     */
    public final void fermer() {
        // fait starts as Unit and is reused as the second step's result: it stays Unit on success,
        // becomes null with no module, and becomes a Failure if liberer throws.
        Object fait = Unit.INSTANCE;
        Object resultat;
        try {
            CadenceCommune local = this.cadence;
            if (local != null) {
                local.rendre();
                resultat = fait;
            } else {
                resultat = null;
            }
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("moteur2", "cadence : rendre l'\u00e9cran", erreur);
        }
        try {
            CadenceCommune local = this.cadence;
            if (local != null) {
                local.liberer();
            } else {
                fait = null;
            }
        } catch (Throwable e) {
            fait = new Failure(e);
        }
        Throwable erreurLiberer = Result.exceptionOrNull(fait);
        if (erreurLiberer != null) {
            Erreurs.INSTANCE.noter("moteur2", "cadence : lib\u00e9rer", erreurLiberer);
        }
    }

    /**
     * True only if the cadence module was built in the constructor; fermer does not clear the
     * field, so the value stays true after closing.
     */
    public final boolean getGere() { return cadence != null; }
}
