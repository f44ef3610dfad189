/*
 * Hosts the magazine guide as a page container. A GestureDetector watches every touch passed down
 * to the children without consuming it. A fling that is long enough and mostly horizontal calls
 * the replaceable surGlisser callback with a direction. tourner plays a short Y-axis rotation and
 * fade to mark the page change, cancelling any turn still running.
 */
package com.quavolix.app.guidemagazine;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import kotlin.jvm.functions.Function1;
import unnamed.ActionCallbackAdapter;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.Unit;

/**
 * Le guide magazine comme un livre qu'on feuillette : un balayage horizontal
 * appelle surGlisser avec le sens (1 vers la suivante, -1 vers la précédente),
 * et tourner anime le changement de page par une courte rotation.
 */
public final class LivreMagazine extends FrameLayout {
    /** Part de la largeur qu'il faut balayer pour changer de page. */
    @Deprecated public static final float GLISSER_MIN = 1f / 6f;

    // Durée de l'animation de page, en millisecondes.
    @Deprecated public static final long TOURNER_MS = 300L;

    private final GestureDetector geste;
    private Function1 surGlisser;

    public LivreMagazine(Context contexte) {
        super(contexte);
        surGlisser = new ActionCallbackAdapter((byte) 2);
        if (contexte == null) throw new NullPointerException("contexte");
        // A horizontal fling is accepted only if it covers at least a sixth of the width and its
        // horizontal distance is at least 1.5 times its vertical distance.
        this.geste = new GestureDetector(contexte, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (e2 == null) throw new NullPointerException("e2");
                // Without a down event there is no start point to measure from, so the fling is
                // ignored.
                if (e1 == null) return false;
                float dx = e2.getX() - e1.getX();
                float dy = e2.getY() - e1.getY();
                // Worked case: width 1200 sets a 200 px minimum. With dx −300 and dy 150, 300 ≥
                // 200 and 300 ≥ 225, so surGlisser receives 1. A leftward swipe gives 1 and a
                // rightward one gives −1.
                if (Math.abs(dx) < getWidth() * LivreMagazine.GLISSER_MIN) return false;
                if (Math.abs(dx) < Math.abs(dy) * 1.5f) return false;
                getSurGlisser().invoke(dx < 0f ? 1 : -1);
                return true;
            }
        });
    }

    public final Function1 getSurGlisser() {
        return surGlisser;
    }

    public final void setSurGlisser(Function1 action) {
        if (action == null) throw new NullPointerException("action");
        this.surGlisser = action;
    }

    /** Feuillette vers la chaîne d'à côté : un tour court dans le sens voulu. */
    public final void tourner(int sens) {
        // Cancelling first lets a quick second turn restart from the tilted state instead of
        // fighting the animation still in progress.
        animate().cancel();
        // Caméra à huit largeurs de vue pour une perspective douce.
        setCameraDistance(getWidth() * 8f + 1f);
        // Forward turns start tilted −8°, backward turns +8°; both ease back to 0° and full
        // opacity over TOURNER_MS.
        setRotationY(sens > 0 ? -8f : 8f);
        setAlpha(0.6f);
        animate().rotationY(0f).alpha(1f).setDuration(TOURNER_MS).start();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev == null) throw new NullPointerException("ev");
        // Le détecteur écoute sans consommer : l'événement suit son cours normal.
        geste.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marqueur) {
            this();
        }

        private Companion() {}
    }

    private static final Companion Companion = new Companion(null);

    /**
     * Public entry point to the default swipe reaction; it ignores sens and returns Unit.INSTANCE.
     */
    public static Unit glisserParDefaut(int sens) {
        return defaultSurGlisser(sens);
    }

    // Réaction par défaut au balayage : rien.
    private static Unit defaultSurGlisser(int it) {
        return Unit.INSTANCE;
    }
}
