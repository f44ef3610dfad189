/*
 * Watches the preview frame's attach state and, instead of acting inside the callback, posts an
 * AttachTask built from this listener and the preview to the preview's main-looper handler. The
 * byte argument marks attach (1) or detach (0). attacher and detacher are static entry points that
 * run accrocher or decrocher and log any throwable under "tv" instead of letting it escape.
 */
package com.quavolix.app.ui.tv;

import android.view.View;

import com.quavolix.app.messages.Erreurs;

import unnamed.AttachTask;
import unnamed.Failure;
import unnamed.Result;
import kotlin.Unit;

public final class EcouteAttacheApercu implements View.OnAttachStateChangeListener {
    final ApercuFlottant apercu;

    public static void detacher(EcouteAttacheApercu ecoute, ApercuFlottant apercu) {
        detacherApercu(ecoute, apercu);
    }

    public static void attacher(EcouteAttacheApercu ecoute, ApercuFlottant apercu) {
        attacherApercu(ecoute, apercu);
    }

    private static final void attacherApercu(EcouteAttacheApercu ecoute, ApercuFlottant apercu) {
        Object resultat;
        try {
            apercu.accrocher();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("tv", "poser la vidéo de l'aperçu", erreur);
        }
    }

    private static final void detacherApercu(EcouteAttacheApercu ecoute, ApercuFlottant apercu) {
        Object resultat;
        try {
            apercu.decrocher();
            resultat = Unit.INSTANCE;
        } catch (Throwable e) {
            resultat = new Failure(e);
        }
        Throwable erreur = Result.exceptionOrNull(resultat);
        if (erreur != null) {
            Erreurs.INSTANCE.noter("tv", "retirer la vidéo de l'aperçu", erreur);
        }
    }

    public EcouteAttacheApercu(ApercuFlottant apercu) {
        this.apercu = apercu;
    }

    @Override
    public void onViewAttachedToWindow(View vue) {
        // getClass serves only as a null check on the callback argument.
        vue.getClass();
        // Posting defers accrocher until the current attach dispatch finishes; accrocher checks
        // attachment again when it runs.
        apercu.main.post(new AttachTask(this, apercu, (byte) 1));
    }

    @Override
    public void onViewDetachedFromWindow(View vue) {
        vue.getClass();
        apercu.main.post(new AttachTask(this, apercu, (byte) 0));
    }
}
