/*
 * Runs a per-view animation that ticks only while allowed, under the shared EtatDessin. verifier
 * attaches the relance listener and then registers the loop (demarrer) when permise is true, or
 * unregisters it (arreter) otherwise. battement rechecks permission on every call and invokes
 * the image callback once a step has passed since the last frame. quitter detaches the listener
 * and stops the loop. The tourne and ecoute flags keep registration and listening from being done
 * twice.
 */
package com.quavolix.app.dessin;

import android.os.SystemClock;
import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Boucle d'animation qui obéit à {@link EtatDessin} et s'efface d'elle-même.
 *
 * Cette boucle n'est jamais autonome : elle écoute {@link EtatDessin} et ne
 * tourne que tant que la vue est attachée, visible et autorisée à animer.
 */
public final class AnimationReglee {
    private final View vue;
    public final String nom;
    private final Function0 pasVoulu;
    private final Function0 decor;
    private final Function0 image;
    private boolean tourne;
    private boolean ecoute;
    private long derniereImageMs;

    /**
     * One Runnable instance is kept, so the same object goes to ecouter and later to oublier.
     */
    private final Runnable relance = () -> verifier();

    public AnimationReglee(
            View vue,
            String nom,
            Function0 pasVoulu,
            Function0 decor,
            Function0 image) {
        this.vue = vue;
        this.nom = nom;
        this.pasVoulu = pasVoulu;
        this.decor = decor;
        this.image = image;
    }

    private void arreter() {
        if (!tourne) return;
        tourne = false;
        EtatDessin.INSTANCE.retirer$app(this);
    }

    private void demarrer() {
        if (tourne) return;
        tourne = true;
        // Resetting to 0 makes the first beat after a start draw at once, since the elapsed time
        // is then the whole uptime.
        derniereImageMs = 0L;
        EtatDessin.INSTANCE.inscrire$app(this);
    }

    private boolean permise() {
        boolean visible = vue.isAttachedToWindow()
                && vue.getWindowVisibility() == View.VISIBLE
                && vue.isShown();
        // Decor animations need both visibility and EtatDessin.decorPermis. The others need only
        // visibility, checked through RegleAnimations.peutAnimerAttente.
        return (Boolean) decor.invoke()
                ? visible && EtatDessin.INSTANCE.decorPermis()
                : RegleAnimations.INSTANCE.peutAnimerAttente(visible);
    }

    public void battement() {
        if (!tourne) return;
        // Permission is rechecked on every beat, so a view that becomes hidden stops itself
        // without waiting for a relance.
        if (!permise()) {
            arreter();
            return;
        }
        long maintenant = SystemClock.uptimeMillis();
        // MARGE_MS lets a slightly early beat still draw; e.g. with a 66 ms step, a beat at 59 ms
        // is skipped and one at 60 ms draws.
        if (maintenant - derniereImageMs >= pas() - RegleAnimations.MARGE_MS) {
            derniereImageMs = maintenant;
            image.invoke();
        }
    }

    public boolean getActive() { return tourne; }

    public String getNom() { return nom; }

    /**
     * Decor loops let EtatDessin.pas adjust the requested step, while others use it as is.
     * pasVoulu is read on every call, so the step can change while the loop runs.
     */
    public long pas() {
        return (Boolean) decor.invoke()
                ? EtatDessin.INSTANCE.pas(((Number) pasVoulu.invoke()).longValue())
                : ((Number) pasVoulu.invoke()).longValue();
    }

    public void quitter() {
        if (ecoute) {
            EtatDessin.INSTANCE.oublier(relance);
            ecoute = false;
        }
        arreter();
    }

    public void verifier() {
        // A detached view stops listening as well as running, so only another verifier call can
        // restart it.
        if (!vue.isAttachedToWindow()) {
            quitter();
            return;
        }
        if (!ecoute) {
            EtatDessin.INSTANCE.ecouter(relance);
            ecoute = true;
        }
        if (permise()) {
            demarrer();
        } else {
            arreter();
        }
    }
}
